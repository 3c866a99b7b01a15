package com.melnevik.smart.data;

import java.io.Serializable;

/**
 * One action of a scene, on the device whose index is deviceId. For most devices timeoutCmdId
 * holds the action id (from the type catalogue), nodeId the node and timeout the seconds; for an
 * air-conditioner remote (type 133) keyId is 2 and nodeId the learned key (its mask bit).
 */
public class SceneAction implements Serializable {

	private static final long serialVersionUID = 1L;

	public int deviceId;
	public int nodeId;
	public int keyId;
	public int timeout;
	public int timeoutCmdId;

	public SceneAction(int deviceId, int nodeId, int keyId, int timeout, int timeoutCmdId) {
		this.deviceId = deviceId;
		this.nodeId = nodeId;
		this.keyId = keyId;
		this.timeout = timeout;
		this.timeoutCmdId = timeoutCmdId;
	}

	@Override
	public String toString() {
		return "[" + deviceId + "," + nodeId + "," + keyId + "," + timeout + "," + timeoutCmdId + "]";
	}
}

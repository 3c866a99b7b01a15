package com.melnevik.smart.data;

/**
 * A stored IP-camera account (SqlCameraAccouts): its P2P id and type, name, password, last
 * snapshot file, online state (0/1) and last stream type.
 */
public class CameraAccount {

	public String camera_name;
	public String p2p_uid;
	public int p2p_type;
	public String password;
	public String latestScreen_fileName;
	public int online;
	public int lastStreamTyp;

	public CameraAccount() {
	}
}

package com.melnevik.smart.data;

import org.json.JSONArray;

/**
 * An if-then rule of a host: when a zone reports an action (ifType 1) or a timer fires (ifType
 * 2), run a device action (thenType 1) or a scene (thenType 2). timerFlag holds weekday bits;
 * activeTimeJsonArray the time windows in which a zone rule is active, or null for none.
 */
public class Ifthen {

	public int index;
	public String name = "";
	public int ifType = 1;
	public int ifSensorId;
	public int ifData;
	public int thenType = 1;
	public int thenDevId;
	public int thenDevNodeId;
	public int thenCmdId;
	public int thenTimeout;
	public int thenTimeoutCmdId;
	public int timerFlag;
	public int timerHour;
	public int timerMinute;
	public int enable = 1;
	public JSONArray activeTimeJsonArray;

	public Ifthen() {
	}

	/** Copies every field into target. */
	public void cloneTo(Ifthen target) {
		target.index = index;
		target.name = name;
		target.ifType = ifType;
		target.ifSensorId = ifSensorId;
		target.ifData = ifData;
		target.thenType = thenType;
		target.thenDevId = thenDevId;
		target.thenDevNodeId = thenDevNodeId;
		target.thenCmdId = thenCmdId;
		target.thenTimeout = thenTimeout;
		target.thenTimeoutCmdId = thenTimeoutCmdId;
		target.timerFlag = timerFlag;
		target.timerHour = timerHour;
		target.timerMinute = timerMinute;
		target.enable = enable;
		target.activeTimeJsonArray = activeTimeJsonArray;
	}

	@Override
	public String toString() {
		return "Ifthen index=" + index + " name=" + name + " if=" + ifType + "/" + ifSensorId + "/" + ifData
				+ " then=" + thenType + "/" + thenDevId + "/" + thenDevNodeId + "/" + thenCmdId
				+ " timeout=" + thenTimeout + "/" + thenTimeoutCmdId
				+ " timer=" + timerFlag + " " + timerHour + ":" + timerMinute
				+ " enable=" + enable + " activeTime=" + activeTimeJsonArray;
	}
}

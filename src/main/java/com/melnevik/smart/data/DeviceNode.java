package com.melnevik.smart.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One alarm host bound to the user, as the device-list file names it, with the status and
 * settings read from it (see {@link AlarmCenterParam}).
 */
public class DeviceNode {

	private String guid;
	private String deviceName;
	private String online = "0";
	private boolean admin;
	private String relation = "";
	private final AlarmCenterParam alarmCenterParam = new AlarmCenterParam();
	private final List<FamilyMemberNode> members = new ArrayList<FamilyMemberNode>();

	public DeviceNode() {
	}

	public String getGUID() {
		return guid;
	}

	public void setGUID(String guid) {
		this.guid = guid;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	/** "1" online, "0" offline. */
	public String getOnline() {
		return online;
	}

	public void setOnline(String online) {
		this.online = online;
	}

	public boolean isOnline() {
		return !"0".equals(online);
	}

	/** Whether the user administers this host. */
	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	/** The user's label for this host, e.g. "Dad". */
	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public AlarmCenterParam getAlarmCenterParam() {
		return alarmCenterParam;
	}

	/** The users bound to this host, as the device-list file names them. */
	public List<FamilyMemberNode> getMembers() {
		return members;
	}

	@Override
	public String toString() {
		return "DeviceNode guid=" + guid + " name=" + deviceName + " online=" + online
				+ " admin=" + admin + " relation=" + relation;
	}
}

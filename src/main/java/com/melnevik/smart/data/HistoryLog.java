package com.melnevik.smart.data;

/**
 * One event of a host's history (an item of the 169 page, the values of notification 208):
 * type, param1..3 (resv1..3), the zone name, the time in seconds since 1970 and the extra text.
 */
public class HistoryLog {

	public int type;
	public int param1;
	public int param2;
	public int param3;
	public String sensorName;
	public long timeSince1970;
	public String resStr;

	public HistoryLog() {
	}
}

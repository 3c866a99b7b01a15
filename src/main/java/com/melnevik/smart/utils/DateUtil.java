package com.melnevik.smart.utils;

/**
 * Static date helpers.
 */
public class DateUtil {

	/** A time-zone offset in minutes as text, e.g. 330 gives "GMT+05:30", -300 gives "GMT-05:00". */
	public static String getTimeZoneStr(int minutes) {
		String sign = minutes < 0 ? "-" : "+";
		int abs = Math.abs(minutes);
		int h = abs / 60;
		int m = abs % 60;
		return "GMT" + sign + (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
	}
}

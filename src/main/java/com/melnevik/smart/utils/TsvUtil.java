package com.melnevik.smart.utils;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.MyAppContext;

/**
 * Static text helpers: the name filter, times of day and weekday flags.
 */
public class TsvUtil {

	/** Weekday names in bit order: bit 0 = Sunday ... bit 6 = Saturday. */
	private static final int[] DAY_NAMES = {
			R.string.sun, R.string.mon, R.string.tue, R.string.wed, R.string.thu, R.string.fri,
			R.string.sat
	};

	/**
	 * Removes the special characters from a name: keeps letters and digits of any script,
	 * spaces, '_' and '-'. Callers reject a name that this changes.
	 */
	public static String StringFilter(String str) {
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Time of day as "HH:mm", e.g. (8, 5) gives "08:05". */
	public static String transSecondToTimeStr(int hour, int minute) {
		return twoDigits(hour) + ":" + twoDigits(minute);
	}

	private static String twoDigits(int n) {
		return n < 10 && n >= 0 ? "0" + n : String.valueOf(n);
	}

	/**
	 * The weekdays of a flag, bit 0 = Sunday ... bit 6 = Saturday (bit 7, the enable bit of
	 * active times, is ignored): e.g. "Mon Wed Fri", or "Every day" for all seven; "" for none.
	 */
	public static String getStringFromDateFlag(int flag) {
		MyAppContext ctx = MyAppContext.getInstance();
		if ((flag & 0x7F) == 0x7F) {
			return ctx.getString(R.string.core_everyday);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			if ((flag & (1 << i)) != 0) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(ctx.getString(DAY_NAMES[i]));
			}
		}
		return sb.toString();
	}
}

package com.melnevik.smart.xmlparser;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Reads and builds the host settings (commands 106 / 107) and the auto-arm timers (115 / 109).
 * <p>
 * Settings, reply to 106 and body of 107, in this order:
 * {@code [cmd,[ringTime, callInRingTime, timezone, language, volume, messageVol, alarmVolume,
 * gsmVol, armDelay, alarmDelay]]}: ringTime, callInRingTime, armDelay and alarmDelay in seconds,
 * timezone in minutes (signed), language 1..24, the four volumes 0..2. The answer to 107 is
 * {@code [107,[]]}.
 * <p>
 * Auto-arm timers, reply to 115 and body of 109: {@code [cmd,[[flag,h1,m1,h2,m2], ...]]}, one
 * entry per timer: flag = weekday bits 0-6 plus 0x80 when the timer is on, h1:m1 the arm time,
 * h2:m2 the disarm time (the entry shape of JsonParserIfthenList.buildActiveTime). The answer to
 * 109 is {@code [109,[]]}.
 */
public class JsonParserCenterConfig {

	public JsonParserCenterConfig() {
	}

	/** Parses the answer to 106. Throws when the text is not a complete reply. */
	public AlarmCenterConfig getConfig(String reply) throws Exception {
		JSONArray values = new JSONArray(reply).getJSONArray(1);
		AlarmCenterConfig config = new AlarmCenterConfig();
		config.setringTime(values.getInt(0));
		config.setCallInRingTime(values.getInt(1));
		config.setTimezone(values.getInt(2));
		config.setLanguage(values.getInt(3));
		config.setvolume(values.getInt(4));
		config.setMessageVolume(values.getInt(5));
		config.setAlarmVolume(values.getInt(6));
		config.setGsmVol(values.getInt(7));
		config.setArmDelay(values.getInt(8));
		config.setAlarmDelay(values.getInt(9));
		return config;
	}

	/** Builds the body of 107 (JSON, despite the name). */
	public static String buildConfigXml(int cmdid, AlarmCenterConfig config) {
		JSONArray threejson = new JSONArray();
		threejson.put(cmdid);
		JSONArray subjson = new JSONArray();
		subjson.put(config.getringTime());
		subjson.put(config.getCallInRingTime());
		subjson.put(config.getTimezone());
		subjson.put(config.getLanguage());
		subjson.put(config.getvolume());
		subjson.put(config.getMessageVol());
		subjson.put(config.getAlarmVolume());
		subjson.put(config.getGsmVol());
		subjson.put(config.getArmDelay());
		subjson.put(config.getAlarmDelay());
		threejson.put(subjson);
		return threejson.toString();
	}

	/** Parses the answer to 115 into timers with times in minutes. */
	public List<AlarmCenterConfig.Timeralm> getAutoArm(String reply) throws Exception {
		JSONArray entries = new JSONArray(reply).getJSONArray(1);
		List<AlarmCenterConfig.Timeralm> timers = new ArrayList<AlarmCenterConfig.Timeralm>();
		for (int i = 0; i < entries.length(); i++) {
			JSONArray entry = entries.getJSONArray(i);
			AlarmCenterConfig.Timeralm timer = new AlarmCenterConfig.Timeralm();
			timer.flag = entry.getInt(0);
			timer.time1 = entry.getInt(1) * 60 + entry.getInt(2);
			timer.time2 = entry.getInt(3) * 60 + entry.getInt(4);
			timers.add(timer);
		}
		return timers;
	}

	/** Builds the body of 109 from timers with times in minutes. */
	public static String buildAutoArm(int cmdid, List<AlarmCenterConfig.Timeralm> timers) {
		JSONArray threejson = new JSONArray();
		threejson.put(cmdid);
		JSONArray subjson = new JSONArray();
		for (AlarmCenterConfig.Timeralm timer : timers) {
			JSONArray entry = new JSONArray();
			entry.put(timer.flag);
			entry.put(timer.time1 / 60);
			entry.put(timer.time1 % 60);
			entry.put(timer.time2 / 60);
			entry.put(timer.time2 % 60);
			subjson.put(entry);
		}
		threejson.put(subjson);
		return threejson.toString();
	}

	public static void log(String text) {
		Log.i("xml", text);
	}
}

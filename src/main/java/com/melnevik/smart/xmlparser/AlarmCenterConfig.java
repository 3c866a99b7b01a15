package com.melnevik.smart.xmlparser;

import com.melnevik.jianshuzhineng.R;

import java.io.Serializable;

/**
 * The host's settings as command 106 reads them and command 107 writes them back (see
 * {@link JsonParserCenterConfig}). Times are in seconds, the time zone in minutes, volumes are
 * 0 mute, 1 low, 2 loud, and language is the 1-based position in the host's voice list.
 */
public class AlarmCenterConfig implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/** Voice names in the host's language order: language n is entry n-1. */
	private static final int[] LANGUAGE_NAMES = {
			R.string.english_female, R.string.english_male,
			R.string.chinese_female, R.string.chinese_male,
			R.string.german_female, R.string.german_male,
			R.string.spanish_female, R.string.spanish_male,
			R.string.dutch_female, R.string.dutch_male,
			R.string.sweden_female, R.string.sweden_male,
			R.string.franch_female, R.string.franch_male,
			R.string.turkey_female, R.string.turkey_male,
			R.string.russia_female, R.string.russia_male,
			R.string.italiano_female, R.string.italiano_male,
			R.string.portuguese_female, R.string.portuguese_male,
			R.string.thai_female, R.string.thai_male };

	/**
	 * One time window: flag bits 0-6 are the weekdays and bit 0x80 turns the window on; time1 and
	 * time2 are the start and end in minutes since midnight.
	 */
	public static class Timeralm implements Serializable {
		private static final long serialVersionUID = 1L;
		public int flag;
		public int time1;
		public int time2;

		public Timeralm() {
		}

		@Override
		public String toString() {
			return "[" + flag + "," + time1 + "," + time2 + "]";
		}
	}

	private int ringTime = 180;
	private int callInRingTime = 20;
	private int timezone = 0;
	private int language = 1;
	private int volume = 2;
	private int messageVol = 2;
	private int alarmVolume = 2;
	private int gsmVol = 2;
	private int armDelay = 30;
	private int alarmDelay = 30;

	public AlarmCenterConfig() {
	}

	/** Siren time in seconds. */
	public int getringTime() {
		return ringTime;
	}

	public void setringTime(int ringTime) {
		this.ringTime = ringTime;
	}

	/** Rings before the host answers an incoming call, in seconds. */
	public int getCallInRingTime() {
		return callInRingTime;
	}

	public void setCallInRingTime(int callInRingTime) {
		this.callInRingTime = callInRingTime;
	}

	/** Offset from UTC in minutes, e.g. -330 or 480. */
	public int getTimezone() {
		return timezone;
	}

	public void setTimezone(int timezone) {
		this.timezone = timezone;
	}

	/** 1-based voice language, as command 210 sets it. */
	public int getLanguage() {
		return language;
	}

	public void setLanguage(int language) {
		this.language = language;
	}

	/** The string id of the current voice language, or 0 when it is out of range. */
	public int getLanguageStrResId() {
		if (language < 1 || language > LANGUAGE_NAMES.length)
			return 0;
		return LANGUAGE_NAMES[language - 1];
	}

	/** Voice prompt volume. */
	public int getvolume() {
		return volume;
	}

	public void setvolume(int volume) {
		this.volume = volume;
	}

	/** Voice message volume. */
	public int getMessageVol() {
		return messageVol;
	}

	public void setMessageVolume(int messageVol) {
		this.messageVol = messageVol;
	}

	/** Siren volume. */
	public int getAlarmVolume() {
		return alarmVolume;
	}

	public void setAlarmVolume(int alarmVolume) {
		this.alarmVolume = alarmVolume;
	}

	/** Speech volume of a GSM call. */
	public int getGsmVol() {
		return gsmVol;
	}

	public void setGsmVol(int gsmVol) {
		this.gsmVol = gsmVol;
	}

	/** Exit delay after arming, in seconds. */
	public int getArmDelay() {
		return armDelay;
	}

	public void setArmDelay(int armDelay) {
		this.armDelay = armDelay;
	}

	/** Entry delay before a delayed zone raises the alarm, in seconds. */
	public int getAlarmDelay() {
		return alarmDelay;
	}

	public void setAlarmDelay(int alarmDelay) {
		this.alarmDelay = alarmDelay;
	}

	/** A field-by-field copy (all fields are ints). */
	@Override
	public AlarmCenterConfig clone() {
		try {
			return (AlarmCenterConfig) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public String toString() {
		return "ringTime=" + ringTime + " callInRingTime=" + callInRingTime
				+ " timezone=" + timezone + " language=" + language
				+ " volume=" + volume + " messageVol=" + messageVol
				+ " alarmVolume=" + alarmVolume + " gsmVol=" + gsmVol
				+ " armDelay=" + armDelay + " alarmDelay=" + alarmDelay;
	}
}

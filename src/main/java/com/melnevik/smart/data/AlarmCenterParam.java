package com.melnevik.smart.data;

import com.melnevik.smart.xmlparser.AlarmCenterConfig;

/**
 * What the app has read from one host: its status (command 100) and its settings (command 106),
 * with flags saying whether each has been read since the last {@link #resetData()}.
 */
public class AlarmCenterParam {

	private int hostStatus;
	private boolean getHostStatusSuc;
	private String hostNum;
	private String mcuVersion;
	private String wifiVersion;
	private String productName;
	private int rfFormat;
	private AlarmCenterConfig hostConfig;
	private boolean getConfigSuc;

	/** Forgets status and settings, so both are read from the host again. */
	public void resetData() {
		hostStatus = 0;
		getHostStatusSuc = false;
		hostNum = null;
		mcuVersion = null;
		wifiVersion = null;
		productName = null;
		rfFormat = 0;
		hostConfig = null;
		getConfigSuc = false;
	}

	/** Arm state: 1 away arm, 2 stay arm, 3 disarm (0 = not read yet). */
	public int getHostStatus() {
		return hostStatus;
	}

	public void setHostStatus(int hostStatus) {
		this.hostStatus = hostStatus;
	}

	public boolean isGetHostStatusSuc() {
		return getHostStatusSuc;
	}

	public void setGetHostStatusSuc(boolean getHostStatusSuc) {
		this.getHostStatusSuc = getHostStatusSuc;
	}

	public void setHostNum(String hostNum) {
		this.hostNum = hostNum;
	}

	public String getMcuVersion() {
		return mcuVersion;
	}

	public void setMcuVersion(String mcuVersion) {
		this.mcuVersion = mcuVersion;
	}

	public String getWifiVersion() {
		return wifiVersion;
	}

	public void setWifiVersion(String wifiVersion) {
		this.wifiVersion = wifiVersion;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	/** The radio bit mask, see {@link DeviceCap}. */
	public int getRFFormat() {
		return rfFormat;
	}

	public void setRFFormat(int rfFormat) {
		this.rfFormat = rfFormat;
	}

	public void setHostConfig(AlarmCenterConfig hostConfig) {
		this.hostConfig = hostConfig;
	}

	public void setGetConfigSuc(boolean getConfigSuc) {
		this.getConfigSuc = getConfigSuc;
	}
}

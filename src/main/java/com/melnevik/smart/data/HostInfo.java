package com.melnevik.smart.data;

/**
 * A row of HostDatabase: a host's number and password, its relay status, and the product name
 * and radio format it reported to command 100.
 */
public class HostInfo {

	private String deviceId;
	private String number;
	private String password;
	private int relayStatus;
	private String product_type;
	private int rf_type;

	public HostInfo(String deviceId, String hostNumber, String password, int relayStatus) {
		this.deviceId = deviceId;
		this.number = hostNumber;
		this.password = password;
		this.relayStatus = relayStatus;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getNumber() {
		return number;
	}

	public String getPassword() {
		return password;
	}

	public int getRelayStatus() {
		return relayStatus;
	}

	/** The product name, e.g. "TSV018". */
	public String getProduct_type() {
		return product_type;
	}

	public void setProduct_type(String product_type) {
		this.product_type = product_type;
	}

	/** The radio bit mask, see {@link DeviceCap}. */
	public int getRf_type() {
		return rf_type;
	}

	public void setRf_type(int rf_type) {
		this.rf_type = rf_type;
	}
}

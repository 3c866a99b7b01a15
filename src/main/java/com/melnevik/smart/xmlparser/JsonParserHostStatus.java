package com.melnevik.smart.xmlparser;

import org.json.JSONArray;

/**
 * Reads the host's answer to command 100 (host status).
 * <p>
 * Reply shape: {@code [100,[status, hostNumber, mcuVersion, wifiVersion, productName, rfFormat]]}
 * <ul>
 * <li>status: int, the arm state: 1 away arm, 2 stay arm, 3 disarm (the states of command 101
 * and of notification 170 subtype 1);</li>
 * <li>hostNumber, mcuVersion, wifiVersion: text (numbers are read as text too);</li>
 * <li>productName: text, e.g. "TSV018" (see HostDatabase.PRODUCT_*);</li>
 * <li>rfFormat: int, the radio bit mask that {@link com.melnevik.smart.data.DeviceCap} reads.</li>
 * </ul>
 * Example: {@code [100,[3,"1","1.0.2","2.1.0","TSV018",5]]}
 */
public class JsonParserHostStatus {

	private String hostNumber;
	private String mcuVersion;
	private String wifiVersion;
	private String productName;
	private int rfFormat;

	public JsonParserHostStatus() {
	}

	/**
	 * Parses the reply, keeps the other values for the getters and returns the arm state. Throws
	 * when the text is not a complete reply.
	 */
	public int getHostStatus(String reply) throws Exception {
		JSONArray values = new JSONArray(reply).getJSONArray(1);
		int status = values.getInt(0);
		hostNumber = values.getString(1);
		mcuVersion = values.getString(2);
		wifiVersion = values.getString(3);
		productName = values.getString(4);
		rfFormat = values.getInt(5);
		return status;
	}

	public String getHostNumber() {
		return hostNumber;
	}

	public String getMcuVersion() {
		return mcuVersion;
	}

	public String getWifiVersion() {
		return wifiVersion;
	}

	public String getProductName() {
		return productName;
	}

	public int getRFFormat() {
		return rfFormat;
	}
}

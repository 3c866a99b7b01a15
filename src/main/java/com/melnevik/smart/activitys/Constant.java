package com.melnevik.smart.activitys;

/**
 * Constants of the cloud connection and of the local files.
 */
public class Constant {

	/** Cloud server address given to clientJNI.TSV_C_Login (the stand-in ignores it). */
	public static final String SERVER_ADDR = "127.0.0.1";

	/** Cloud server port given to clientJNI.TSV_C_Login. */
	public static final int SERVER_PORT = 8000;

	/**
	 * Folder of the device-list file, ending in a separator; callers append "devicelist.xml".
	 * It lies in the app's files dir, so MyAppContext.onCreate sets it (and creates the folder)
	 * before any activity or service runs.
	 */
	public static String DEVICELIST_FILEPATH = null;

	/**
	 * The host's address on its own access point (direct mode) and the address of the LAN probe
	 * broadcast; the system properties "direct.host" and "probe.addr" point them elsewhere (the
	 * test runs point them at this machine).
	 */
	public static final String DIRECT_HOST_ADDR = System.getProperty("direct.host", "10.10.10.250");
	public static final String PROBE_ADDR = System.getProperty("probe.addr", "255.255.255.255");
}

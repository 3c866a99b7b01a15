/*
 * Stand-in for the LAN client library (com.tsvclient.ipc.WifiIpc), which sends a command to the
 * host's address on the local network. The library and a host can't be had here, so this plain
 * stand-in passes the command to the in-memory stand-in host, with no network.
 */
package com.tsvclient.ipc;

import tsvClient.pkg.StandinHost;

/**
 * Plain stand-in for the LAN client: the same stand-in host as the cloud stand-in answers,
 * synchronously.
 */
public class WifiIpc {

	/** The host's protocol version, which the app sets from the probe answer; not read here. */
	public static String VERSION;

	/**
	 * Returns the host's reply to the command, or "fail" when the host gives none. ip and port
	 * are not used: the one stand-in host answers.
	 */
	public static String TSV_C_SendXmlCommand(String ip, int port, int cmdId, int cmdIdx,
			String text) {
		String reply = StandinHost.getInstance().answer(cmdId, text);
		return reply == null ? "fail" : reply;
	}
}

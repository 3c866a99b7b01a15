package com.melnevik.smart.data;

/**
 * The SIA receiver centre settings of a host (commands 211 / 212, see JsonParserSiaParam):
 * centre address and port, account, receiver and prefix, AES key and whether it is used,
 * whether reporting is on, the event flags and the heartbeat interval in seconds.
 */
public class SiaParam {

	public String CSR_IP_Addr = "";
	public int CSR_port;
	public String account = "";
	public String receiver = "";
	public String prefix = "";
	public String aeskey = "";
	public boolean enableEncryption;
	public boolean enable;
	public String eventFlag = "";
	public int heart = 60;

	public SiaParam() {
	}
}

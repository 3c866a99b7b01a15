package com.melnevik.smart.data;

/**
 * The radios of a host, from the RF format it reports (command 100, probe field 13): bit 0x01
 * 433 MHz, 0x02 868 MHz, 0x04 2.4 GHz.
 */
public class DeviceCap {

	private static final int RF_868 = 0x02;
	private static final int RF_2DOT4G = 0x04;

	private final int rfType;

	public DeviceCap(int rfType) {
		this.rfType = rfType;
	}

	public boolean has2DOT4G() {
		return (rfType & RF_2DOT4G) != 0;
	}

	public boolean has868() {
		return (rfType & RF_868) != 0;
	}
}

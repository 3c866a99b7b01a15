package com.melnevik.smart.data;

/**
 * One type/subtype entry of the device-type catalogue ({@link DeviceTypeList}): the record
 * values a new zone or device of that kind gets. node is its number of nodes (channels).
 */
public class DeviceAttr {

	public int type;
	public int subtype;
	public int baudrate;
	public int protocol;
	public int interfaceReserv;
	public int node;
	public int rx;
	public int tx;
	public String priv = "";

	public DeviceAttr() {
	}
}

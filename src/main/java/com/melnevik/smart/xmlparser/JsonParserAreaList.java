package com.melnevik.smart.xmlparser;

import com.melnevik.smart.data.DeviceSensor;

import org.json.JSONArray;

/**
 * Builds the zone (sensor) commands: 102 zone page, 103 set a zone, 156 add a zone, 131 delete a
 * zone. A zone goes out in the device record layout of JsonParserPeripheralList.buildAddDeviceJson:
 * {@code [cmd,[name,index,RoomID,type,subType,timeout,userFlag,baudrate,protocol,reserv,node,rx,tx,priv]]}
 * (priv carries the password of a fingerprint lock, type 15). The zone page answer has the
 * device-list shape and is read by JsonParserPeripheralList.parserPeripheralList.
 */
public class JsonParserAreaList {

	/** {@code [cmd,[start,end]]}, 1-based and inclusive. */
	public static String buildAskArea(int cmdid, int startNumber, int endNumber) {
		JSONArray threejson = new JSONArray();
		threejson.put(cmdid);
		JSONArray subjson = new JSONArray();
		subjson.put(startNumber);
		subjson.put(endNumber);
		threejson.put(subjson);
		return threejson.toString();
	}

	/** A new zone; its index is 0 until the host gives one. */
	public static String buildAddSingleArea(int cmdid, DeviceSensor sensor) {
		return buildArea(cmdid, sensor);
	}

	/** Changes the zone sensor.index. */
	public static String buildSingleArea(int cmdid, DeviceSensor sensor) {
		return buildArea(cmdid, sensor);
	}

	/** {@code [cmd,[zoneNumber]]}. */
	public static String buildDeleteArea(int cmdid, int zoneNumber) {
		JSONArray threejson = new JSONArray();
		threejson.put(cmdid);
		JSONArray subjson = new JSONArray();
		subjson.put(zoneNumber);
		threejson.put(subjson);
		return threejson.toString();
	}

	private static String buildArea(int cmdid, DeviceSensor sensor) {
		JSONArray threejson = new JSONArray();
		threejson.put(cmdid);
		JSONArray subjson = new JSONArray();
		subjson.put(sensor.name);
		subjson.put(sensor.index);
		subjson.put(sensor.RoomID);
		subjson.put(sensor.type);
		subjson.put(sensor.subType);
		subjson.put(sensor.timeout);
		subjson.put(sensor.userFlag);
		subjson.put(sensor.baudrate);
		subjson.put(sensor.protocol);
		subjson.put(sensor.reserv);
		subjson.put(sensor.node);
		subjson.put(sensor.rx);
		subjson.put(sensor.tx);
		subjson.put(sensor.priv);
		threejson.put(subjson);
		return threejson.toString();
	}
}

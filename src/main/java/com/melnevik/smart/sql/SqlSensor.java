package com.melnevik.smart.sql;

import android.content.Context;

import com.melnevik.smart.data.DeviceSensor;

import java.util.List;

/**
 * The zones (sensors) of each host, cached per user in tables of their own with the shape of
 * SqlPeripheral: rows split by host GUID (deviceId), keyed by the zone number (ID), in the order
 * of the list on screen. userflag also holds the zone's line status; priv holds e.g. a keypad
 * password.
 */
public class SqlSensor extends SqlPeripheral {

	public SqlSensor(Context context, String userId) {
		super(userId, "tsensor");
	}

	/** The host's zones in the order they were stored; empty, never null. */
	public List<DeviceSensor> getSensors(String deviceId) {
		return getPeripherals(deviceId);
	}

	/** Replaces all zones of the host with the list, in its order. */
	public void resetSensors(List<DeviceSensor> devlist, String deviceId) {
		resetPeripherals(devlist, deviceId);
	}

	/** Rewrites the stored zone with the same number, in place. */
	public void updateSensor(DeviceSensor dev, String deviceId) {
		updatePeripheral(dev, deviceId);
	}

	/** Removes the stored zone with the same number. */
	public void deleteSensor(DeviceSensor dev, String deviceId) {
		deletePeripheral(dev, deviceId);
	}
}

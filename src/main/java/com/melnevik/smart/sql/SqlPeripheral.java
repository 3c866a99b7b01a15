package com.melnevik.smart.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melnevik.smart.data.DeviceSensor;

import java.util.List;

/**
 * The peripherals (controlled devices and infrared remotes) of each host, cached per user in a
 * HostTable keyed by the device number. It keeps the learned keys (mask) and their private data
 * (priv).
 */
public class SqlPeripheral extends HostTable<DeviceSensor> {

	public SqlPeripheral(Context context, String userId) {
		this(userId, "tperipheral");
	}

	/** For tables of the same shape under another name prefix (SqlSensor). */
	protected SqlPeripheral(String userId, String prefix) {
		super(userId, prefix);
	}

	@Override
	protected String columns() {
		return "name, roomid, type, subtype, timeout, userflag, baudrate, protocol, reserv, node, rx, tx,"
				+ " mask, priv";
	}

	@Override
	protected int indexOf(DeviceSensor dev) {
		return dev.index;
	}

	@Override
	protected ContentValues toValues(DeviceSensor dev) {
		ContentValues cv = new ContentValues();
		cv.put("name", dev.name);
		cv.put("roomid", dev.RoomID);
		cv.put("type", dev.type);
		cv.put("subtype", dev.subType);
		cv.put("timeout", dev.timeout);
		cv.put("userflag", dev.userFlag);
		cv.put("baudrate", dev.baudrate);
		cv.put("protocol", dev.protocol);
		cv.put("reserv", dev.reserv);
		cv.put("node", dev.node);
		cv.put("rx", dev.rx);
		cv.put("tx", dev.tx);
		cv.put("mask", dev.mask);
		cv.put("priv", dev.priv);
		return cv;
	}

	@Override
	protected DeviceSensor fromCursor(Cursor c) {
		DeviceSensor dev = new DeviceSensor();
		dev.index = c.getInt(c.getColumnIndex("ID"));
		dev.name = c.getString(c.getColumnIndex("name"));
		dev.RoomID = c.getInt(c.getColumnIndex("roomid"));
		dev.type = c.getInt(c.getColumnIndex("type"));
		dev.subType = c.getInt(c.getColumnIndex("subtype"));
		dev.timeout = c.getInt(c.getColumnIndex("timeout"));
		dev.userFlag = c.getInt(c.getColumnIndex("userflag"));
		dev.baudrate = c.getInt(c.getColumnIndex("baudrate"));
		dev.protocol = c.getInt(c.getColumnIndex("protocol"));
		dev.reserv = c.getInt(c.getColumnIndex("reserv"));
		dev.node = c.getInt(c.getColumnIndex("node"));
		dev.rx = c.getInt(c.getColumnIndex("rx"));
		dev.tx = c.getInt(c.getColumnIndex("tx"));
		dev.mask = c.getInt(c.getColumnIndex("mask"));
		String priv = c.getString(c.getColumnIndex("priv"));
		dev.priv = priv == null ? "" : priv;
		return dev;
	}

	/** The host's peripherals in the order they were stored; a new mutable list, never null. */
	public List<DeviceSensor> getPeripherals(String deviceId) {
		return getAll(deviceId);
	}

	/** Replaces all peripherals of the host with the list, in its order. */
	public void resetPeripherals(List<DeviceSensor> devlist, String deviceId) {
		resetAll(devlist, deviceId);
	}

	/** Appends one peripheral after the stored ones. */
	public void insertPeripheral(DeviceSensor dev, String deviceId) {
		insertOne(dev, deviceId);
	}

	/** Rewrites the stored peripheral with the same number, in place. */
	public void updatePeripheral(DeviceSensor dev, String deviceId) {
		updateOne(dev, deviceId);
	}

	/** Removes the stored peripheral with the same number. */
	public void deletePeripheral(DeviceSensor dev, String deviceId) {
		deleteOne(dev, deviceId);
	}
}

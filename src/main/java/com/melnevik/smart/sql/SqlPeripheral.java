package com.melnevik.smart.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.utils.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * The peripherals (controlled devices and infrared remotes) of each host, cached per user: one
 * table for each user, named after the MD5 of the filtered user id, with rows split by host GUID
 * (deviceId) and keyed by the device number (ID). It keeps the learned keys (mask) and their
 * private data (priv). Rows come back in the order they were written, which is the order of the
 * list on screen; an update keeps a row in its place.
 */
public class SqlPeripheral extends DatabaseSync {

	String m_tableName = null;
	String m_userId = null;

	public SqlPeripheral(Context context, String userId) {
		this(userId, "tperipheral");
	}

	/** For tables of the same shape under another name prefix (SqlSensor). */
	protected SqlPeripheral(String userId, String prefix) {
		m_userId = TsvUtil.StringFilter(userId);
		String md5str = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md5str = Utils.bytesToHex(md.digest(m_userId.getBytes()));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		m_tableName = prefix + md5str;
	}

	private static SQLiteDatabase open() {
		return MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME,
				Context.MODE_PRIVATE, null);
	}

	public void createTable(SQLiteDatabase db) {
		synchronized (lock) {
			if (tabbleIsExist(db, MyAppContext.getInstance(), m_tableName)) {
				return;
			}
			String sql = "CREATE TABLE " + m_tableName
					+ " (ID INTEGER, deviceId, name, roomid, type, subtype, timeout, userflag,"
					+ " baudrate, protocol, reserv, node, rx, tx, mask, priv)";
			try {
				db.execSQL(sql);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static ContentValues toValues(DeviceSensor dev) {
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

	private static DeviceSensor fromCursor(Cursor c) {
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
		List<DeviceSensor> devs = new ArrayList<DeviceSensor>();
		synchronized (lock) {
			SQLiteDatabase db = open();
			createTable(db);
			Cursor c = null;
			try {
				c = db.rawQuery("SELECT * FROM " + m_tableName + " WHERE deviceId=? ORDER BY rowid",
						new String[] {
								deviceId
						});
				while (c.moveToNext()) {
					devs.add(fromCursor(c));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
			db.close();
		}
		return devs;
	}

	/** Replaces all peripherals of the host with the list, in its order. */
	public void resetPeripherals(List<DeviceSensor> devlist, String deviceId) {
		synchronized (lock) {
			SQLiteDatabase db = open();
			createTable(db);
			db.delete(m_tableName, "deviceId=?", new String[] {
					deviceId
			});
			for (DeviceSensor dev : devlist) {
				insert(db, dev, deviceId);
			}
			db.close();
		}
	}

	private void insert(SQLiteDatabase db, DeviceSensor dev, String deviceId) {
		ContentValues cv = toValues(dev);
		cv.put("ID", dev.index);
		cv.put("deviceId", deviceId);
		try {
			db.insert(m_tableName, null, cv);
		} catch (Exception e) {
			Log.i("sql", "insert failed");
		}
	}

	/** Appends one peripheral after the stored ones. */
	public void insertPeripheral(DeviceSensor dev, String deviceId) {
		synchronized (lock) {
			SQLiteDatabase db = open();
			createTable(db);
			insert(db, dev, deviceId);
			db.close();
		}
	}

	/** Rewrites the stored peripheral with the same number, in place. */
	public void updatePeripheral(DeviceSensor dev, String deviceId) {
		synchronized (lock) {
			SQLiteDatabase db = open();
			createTable(db);
			try {
				db.update(m_tableName, toValues(dev), "ID=? AND deviceId=?", new String[] {
						String.valueOf(dev.index), deviceId
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			db.close();
		}
	}

	/** Removes the stored peripheral with the same number. */
	public void deletePeripheral(DeviceSensor dev, String deviceId) {
		synchronized (lock) {
			SQLiteDatabase db = open();
			createTable(db);
			db.delete(m_tableName, "ID=? AND deviceId=?", new String[] {
					String.valueOf(dev.index), deviceId
			});
			db.close();
		}
	}
}

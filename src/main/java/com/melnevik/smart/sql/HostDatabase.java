/*
 * Stores host records in the DeviceList_V2 table of the private hostInfo.db database and turns
 * each row into a HostInfo. Every public operation opens its own connection through
 * Context.openOrCreateDatabase, runs its statement and closes the connection, so callers never
 * share an open handle. Only insertHostRecord creates the table when it is missing. The reads and
 * deletes assume the table exists; if it does not, their exception is caught and swallowed, which
 * gives an empty list, null, 0 or no change. updateHostRecord is a delete followed by an insert,
 * both keyed on deviceId.
 */
package com.melnevik.smart.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melnevik.smart.data.HostInfo;

import java.util.LinkedList;
import java.util.List;

public class HostDatabase {

	public static final String PRODUCT_S1_TSV011_2_4G = "TSV011-2";
	
	public static final String PRODUCT_G90BPLUS_TSV018_2 = "TSV018-2";

	public static final String PRODUCT_XR868_TSV186 = "TSV186";
	
	public static final String PRODUCT_G90BPLUS_TSV018 = "TSV018";
	
	
	private static final String TABLE_NAME = "DeviceList_V2";



	/**
	 * Creates the table only when tabbleIsExist reports it missing. The columns other than _id
	 * have no declared type, so SQLite keeps each value with the type it was bound with.
	 */
	public void createTable(SQLiteDatabase db, Context context) {

		if (!tabbleIsExist(db, context, TABLE_NAME)) {
			String sql = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, deviceId, "
					+ "hostNumber, password, "
					+ "relay_status, "
					+ "product_type,"
					+ "RF_type)";

			try {
				db.execSQL(sql);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Returns every row ordered by _id, which is insertion order. If the table is missing or a
	 * read fails, it returns the rows read so far, possibly none.
	 */
	public List<HostInfo> getHostRecord(Context context) {

		List<HostInfo> recordList = new LinkedList<HostInfo>();

		SQLiteDatabase db = context.openOrCreateDatabase("hostInfo.db", Context.MODE_PRIVATE, null);

		String sql = "SELECT * FROM " + TABLE_NAME + " order by _id ";
		Log.i("sql", sql);
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {

				HostInfo record = new HostInfo(c.getString(c.getColumnIndex("deviceId")), c.getString(c.getColumnIndex("hostNumber")), c.getString(c.getColumnIndex("password")), c.getInt(c.getColumnIndex("relay_status")));
				record.setProduct_type(c.getString(c.getColumnIndex("product_type")));
				record.setRf_type(c.getInt(c.getColumnIndex("RF_type")));
				recordList.add(record);

			}
		} catch (Exception e) {

		}
		db.close();
		return recordList;

	}

	/**
	 * Looks up one host by deviceId and returns the first match, or null when no row matches or
	 * the query throws. String.valueOf turns a null hostId into the text "null".
	 */
	public HostInfo getHostRecord(Context context, String hostId) {

		HostInfo record = null;

		SQLiteDatabase db = context.openOrCreateDatabase("hostInfo.db", Context.MODE_PRIVATE, null);

		String sql = "SELECT * FROM " + TABLE_NAME + " where deviceId=?";
		Log.i("sql", sql);
		try (Cursor c = db.rawQuery(sql, new String[] { String.valueOf(hostId) })) {
			if (c.moveToNext()) {

				record = new HostInfo(c.getString(c.getColumnIndex("deviceId")), c.getString(c.getColumnIndex("hostNumber")), c.getString(c.getColumnIndex("password")), c.getInt(c.getColumnIndex("relay_status")));
				record.setProduct_type(c.getString(c.getColumnIndex("product_type")));
				record.setRf_type(c.getInt(c.getColumnIndex("RF_type")));
			}
		} catch (Exception e) {

		}
		db.close();
		return record;

	}

	/**
	 * Replaces the record by deleting every row with its deviceId and inserting a fresh one. The
	 * new row gets a new _id, so it moves to the end of getHostRecord's ordering. The two steps
	 * use separate connections and do not run as one transaction.
	 */
	public void updateHostRecord(Context context, HostInfo record) {
		deleteHostRecord(context, record.getDeviceId());
		insertHostRecord(context, record);
	}

	/**
	 * Reads relay_status for the row that matches both deviceId and hostNumber. hostNumber is
	 * compared as text because insertHostRecord stores it as getNumber() + "", so number 3 matches
	 * the stored "3". Returns 0 when no row matches.
	 */
	public int getHostStatus(Context context, HostInfo record) {

		int status = 0;

		SQLiteDatabase db = context.openOrCreateDatabase("hostInfo.db", Context.MODE_PRIVATE, null);

		String sql = "SELECT relay_status FROM " + TABLE_NAME + " WHERE deviceId=? and hostNumber=?";

		Log.i("sql", sql);
		try (Cursor c = db.rawQuery(sql, new String[] { String.valueOf(record.getDeviceId()), "" + record.getNumber() })) {
			if (c.moveToNext()) {
				status = c.getInt(c.getColumnIndex("relay_status"));

			}
		} catch (Exception e) {

		}
		db.close();

		Log.i("sql", "status=" + status);
		return status;

	}

	public void insertHostRecord(Context context, HostInfo record) {

		SQLiteDatabase db = context.openOrCreateDatabase("hostInfo.db", Context.MODE_PRIVATE, null);
		// Makes sure the table exists, because this is the path that first writes to a new
		// database.
		createTable(db, context);
		ContentValues cv = new ContentValues();
		cv.put("deviceId", record.getDeviceId());
		cv.put("hostNumber", record.getNumber() + "");
		cv.put("password", record.getPassword());
		cv.put("relay_status", record.getRelayStatus());
		cv.put("product_type", record.getProduct_type());
		cv.put("RF_type", record.getRf_type());
		try {
			db.insert(TABLE_NAME, null, cv);
		} catch (Exception e) {

		}
		db.close();

	}

	public void deleteHostRecord(Context context, String deviceId) {

		SQLiteDatabase db = context.openOrCreateDatabase("hostInfo.db", Context.MODE_PRIVATE, null);
		String sql = "DELETE FROM " + TABLE_NAME + " WHERE deviceId=?";
		try {
			db.execSQL(sql, new Object[] { String.valueOf(deviceId) });
		} catch (Exception e) {

		}
		db.close();

	}

	/**
	 * Counts sqlite_master entries of type table that have the trimmed name. A null name or a
	 * query error gives false.
	 */
	public boolean tabbleIsExist(SQLiteDatabase db, Context context, String tableName) {
		boolean result = false;
		if (tableName == null) {
			return false;
		}

		try {
			String sql = "select count(*) as c from sqlite_master where type ='table' and name ='" + tableName.trim() + "' ";
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}
			cursor.close();

		} catch (Exception e) {

		}
		return result;
	}

}

package com.melnevik.smart.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.utils.TsvUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of one kind of host record, cached per user: one table for each user, named after a
 * prefix and the MD5 of the filtered user id, with rows split by host GUID (deviceId) and keyed by
 * the record's number (ID). Rows come back in the order they were written, which is the order of
 * the list on screen; an update keeps a row in its place. Subclasses give the other columns and
 * how a record maps to a row.
 */
public abstract class HostTable<T> extends DatabaseSync {

	String m_tableName = null;
	String m_userId = null;

	protected HostTable(String userId, String prefix) {
		m_userId = TsvUtil.StringFilter(userId);
		m_tableName = userTableName(prefix, userId);
	}

	/** The columns after ID and deviceId, as CREATE TABLE lists them. */
	protected abstract String columns();

	/** The record's columns but ID and deviceId. */
	protected abstract ContentValues toValues(T record);

	protected abstract T fromCursor(Cursor c) throws Exception;

	/** The record's number, the ID column. */
	protected abstract int indexOf(T record);

	private static SQLiteDatabase open() {
		return MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME,
				Context.MODE_PRIVATE, null);
	}

	public void createTable(SQLiteDatabase db) {
		synchronized (lock) {
			if (tabbleIsExist(db, MyAppContext.getInstance(), m_tableName)) {
				return;
			}
			String sql = "CREATE TABLE " + m_tableName + " (ID INTEGER, deviceId, " + columns() + ")";
			try {
				db.execSQL(sql);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** The host's records in the order they were stored; a new mutable list, never null. */
	protected List<T> getAll(String deviceId) {
		List<T> records = new ArrayList<T>();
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
					records.add(fromCursor(c));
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
		return records;
	}

	/** Replaces all records of the host with the list, in its order. */
	protected void resetAll(List<T> records, String deviceId) {
		synchronized (lock) {
			SQLiteDatabase db = open();
			createTable(db);
			db.delete(m_tableName, "deviceId=?", new String[] {
					deviceId
			});
			for (T record : records) {
				insert(db, record, deviceId);
			}
			db.close();
		}
	}

	/** Appends one record after the stored ones. */
	protected void insertOne(T record, String deviceId) {
		synchronized (lock) {
			SQLiteDatabase db = open();
			createTable(db);
			insert(db, record, deviceId);
			db.close();
		}
	}

	private void insert(SQLiteDatabase db, T record, String deviceId) {
		ContentValues cv = toValues(record);
		cv.put("ID", indexOf(record));
		cv.put("deviceId", deviceId);
		try {
			db.insert(m_tableName, null, cv);
		} catch (Exception e) {
			Log.i("sql", "insert into " + m_tableName + " failed");
		}
	}

	/** Rewrites the stored record with the same number, in place. */
	protected void updateOne(T record, String deviceId) {
		synchronized (lock) {
			SQLiteDatabase db = open();
			createTable(db);
			try {
				db.update(m_tableName, toValues(record), "ID=? AND deviceId=?", new String[] {
						String.valueOf(indexOf(record)), deviceId
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			db.close();
		}
	}

	/** Removes the stored record with the same number. */
	protected void deleteOne(T record, String deviceId) {
		synchronized (lock) {
			SQLiteDatabase db = open();
			createTable(db);
			db.delete(m_tableName, "ID=? AND deviceId=?", new String[] {
					String.valueOf(indexOf(record)), deviceId
			});
			db.close();
		}
	}
}

package com.melnevik.smart.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the per-user tables in the one database file SqlOp.DATABASE_NAME. Every table of every
 * instance synchronizes on the same static lock, so one database file is used by one thread at a
 * time.
 */
public class DatabaseSync {

	protected static final Object lock = new Object();

	/** True when the database has a table of that name (trimmed); false for null or on errors. */
	public boolean tabbleIsExist(SQLiteDatabase db, Context context, String tableName) {
		if (tableName == null) {
			return false;
		}
		boolean result = false;
		synchronized (lock) {
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(
						"select count(*) as c from sqlite_master where type ='table' and name =? ",
						new String[] {
								tableName.trim()
						});
				if (cursor.moveToNext() && cursor.getInt(0) > 0) {
					result = true;
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return result;
	}
}

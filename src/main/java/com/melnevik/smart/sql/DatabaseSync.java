package com.melnevik.smart.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.utils.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Base of the per-user tables in the one database file SqlOp.DATABASE_NAME. Every table of every
 * instance synchronizes on the same static lock, so one database file is used by one thread at a
 * time.
 */
public class DatabaseSync {

	protected static final Object lock = new Object();

	/**
	 * A user's own table of one kind: the prefix and the MD5 (hex) of the filtered user id. Only
	 * the filtered id is hashed, so user ids that filter to the same string share one table.
	 */
	protected static String userTableName(String prefix, String userId) {
		String md5str = null;
		try {
			// getBytes() uses the platform default charset, which is UTF-8 on Android.
			MessageDigest md = MessageDigest.getInstance("MD5");
			md5str = Utils.bytesToHex(md.digest(TsvUtil.StringFilter(userId).getBytes()));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return prefix + md5str;
	}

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

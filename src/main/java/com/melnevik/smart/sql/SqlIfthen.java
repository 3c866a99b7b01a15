/*
 * Keeps the if-then automation rules of each device in a per-user SQLite table, one row per Ifthen
 * filed under its index and deviceId. Reads, inserts, deletes and full list resets each open the
 * app's database, work while holding the inherited lock and close the database again. Timing rules
 * are stored as a JSON array string in activeTimeJsonStr and parsed back into a JSONArray on read.
 * An update is a delete followed by an insert, not an in-place SQL UPDATE.
 */
package com.melnevik.smart.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.Ifthen;
import com.melnevik.smart.utils.TsvUtil;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class SqlIfthen extends DatabaseSync {

    /**
     * Per-user table name built from the "tIfthen" prefix; all queries here use it.
     */
    String m_tableName = null;
    String m_userId = null;

    public SqlIfthen(Context context, String userId) {
        this.m_userId = TsvUtil.StringFilter(userId);
        m_tableName = userTableName("tIfthen", userId);
    }

    /**
     * Only renames the target table; it is created by the next call that runs createTable.
     */
    public void setUserId(String userid) {
        this.m_userId = userid;
        m_tableName = userTableName("tIfthen", userid);
    }

    /**
     * Creates the table when tabbleIsExist reports it missing; errors are printed and then
     * ignored.
     */
    public void createTable(SQLiteDatabase db) {
        if (!tabbleIsExist(db, MyAppContext.getInstance(), m_tableName)) {
            synchronized (lock) {
                // No column has a declared type or constraint, so values keep the storage class
                // they were written with and duplicate ids are allowed.
                String sql = "CREATE TABLE "
                        + m_tableName
                        + " (id, ifthenName, ifType, ifSensorId, ifData, thenType, thenDevId,"
                        + "thenDevNodeId, thenCmdId, thenTimeout, thenTimeoutCmdId, timerDateFlag, timerHour,"
                        + " timerMinute, enable, activeTimeJsonStr, deviceId)";
                try {
                    db.execSQL(sql);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns all rules for deviceId in ascending id order, or an empty list.
     */
    public List<Ifthen> getIfttts(String deviceId) {
        List<Ifthen> ifthens = new LinkedList<Ifthen>();
        SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(
                SqlOp.DATABASE_NAME, android.content.Context.MODE_PRIVATE, null);
        createTable(db);

        synchronized (lock) {
            String sql = "SELECT * FROM " + m_tableName + " where deviceId=?"
                    + " order by id asc";
            Log.i("sql", sql);
            try (Cursor c = db.rawQuery(sql, new String[] {
                        deviceId
                })) {
                Log.i("sql", "colume count=" + c.getColumnCount() + " row count=" + c.getCount());
                while (c.moveToNext()) {
                    Ifthen record = new Ifthen();
                    record.index = c.getInt(c.getColumnIndex("id"));
                    record.name = c.getString(c.getColumnIndex("ifthenName"));
                    record.ifType = c.getInt(c.getColumnIndex("ifType"));
                    record.ifSensorId = c.getInt(c.getColumnIndex("ifSensorId"));
                    record.ifData = c.getInt(c.getColumnIndex("ifData"));
                    record.thenType = c.getInt(c.getColumnIndex("thenType"));
                    record.thenDevId = c.getInt(c.getColumnIndex("thenDevId"));
                    record.thenDevNodeId = c.getInt(c.getColumnIndex("thenDevNodeId"));
                    record.thenCmdId = c.getInt(c.getColumnIndex("thenCmdId"));
                    record.thenTimeout = c.getInt(c.getColumnIndex("thenTimeout"));
                    record.thenTimeoutCmdId = c.getInt(c.getColumnIndex("thenTimeoutCmdId"));
                    record.timerFlag = c.getInt(c.getColumnIndex("timerDateFlag"));
                    record.timerHour = c.getInt(c.getColumnIndex("timerHour"));
                    record.timerMinute = c.getInt(c.getColumnIndex("timerMinute"));
                    record.enable = c.getInt(c.getColumnIndex("enable"));
                    // A NULL activeTimeJsonStr leaves activeTimeJsonArray as it is in a new
                    // Ifthen. A string that is not valid JSON throws, and the catch below ends the
                    // loop, so that rule and all later ones are left out of the list.
                    if (c.getString(c.getColumnIndex("activeTimeJsonStr")) != null)
                        record.activeTimeJsonArray = new JSONArray(
                                c.getString(c.getColumnIndex("activeTimeJsonStr")));
                    ifthens.add(record);
                    Log.i("sql",
                            "idx=" + record.index + " name=" + record.name + " timerFlag="
                                    + record.timerFlag + " thenTimeoutCmdid="
                                    + record.thenTimeoutCmdId);
                }
            } catch (Exception e) {
            }
            db.close();
            return ifthens;
        }
    }

    /**
     * Appends one rule row for deviceId without checking whether the id is already present.
     */
    public void insertIfttt(Ifthen ifthen, String deviceId) {
        SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(
                SqlOp.DATABASE_NAME, android.content.Context.MODE_PRIVATE, null);
        createTable(db);

        synchronized (lock) {
            ContentValues cv = new ContentValues();
            cv.put("id", ifthen.index);
            cv.put("ifthenName", ifthen.name);
            cv.put("ifType", ifthen.ifType);
            cv.put("ifSensorId", ifthen.ifSensorId);
            cv.put("ifData", ifthen.ifData);
            cv.put("thenType", ifthen.thenType);
            cv.put("thenDevId", ifthen.thenDevId);
            cv.put("thenDevNodeId", ifthen.thenDevNodeId);
            cv.put("thenCmdId", ifthen.thenCmdId);
            cv.put("thenTimeout", ifthen.thenTimeout);
            cv.put("thenTimeoutCmdId", ifthen.thenTimeoutCmdId);
            cv.put("timerDateFlag", ifthen.timerFlag);
            cv.put("timerHour", ifthen.timerHour);
            cv.put("timerMinute", ifthen.timerMinute);
            cv.put("enable", ifthen.enable);
            // When there is no timing array the column is left out and stored as NULL, and reading
            // it back skips the parse.
            if (ifthen.activeTimeJsonArray != null)
                cv.put("activeTimeJsonStr", ifthen.activeTimeJsonArray.toString());
            cv.put("deviceId", deviceId);
            try {
                db.insert(m_tableName, null, cv);
            } catch (Exception e) {
                Log.i("sql", "insert failed, msg=" + e.toString());
            }
            db.close();
        }
    }

    /**
     * The two steps each take the lock on their own, so another caller can run between the delete
     * and the insert. Every row with this id for the device is removed, so duplicates collapse
     * into one new row.
     */
    public void updateIfthen(Ifthen ifthen, String deviceId) {
        deleteIfthen(ifthen, deviceId);
        insertIfttt(ifthen, deviceId);
    }

    /**
     * Does not call createTable; on a missing table the DELETE fails and the error is ignored.
     */
    public void deleteIfthen(Ifthen ifthen, String deviceId) {
        synchronized (lock) {
            SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(
                    SqlOp.DATABASE_NAME, android.content.Context.MODE_PRIVATE, null);
            // The integer index is put into the SQL text, and deviceId is bound as a parameter.
            String sqlexe = "DELETE FROM " + m_tableName + " WHERE id=" + ifthen.index
                    + " and deviceId=?";
            Log.i("sql", sqlexe);
            try {
                db.execSQL(sqlexe, new Object[] {
                        deviceId
                });
            } catch (Exception e) {
            }
            db.close();
        }
    }

    /**
     * Counts sqlite_master entries of type table with the trimmed name. A null name or any query
     * error gives false.
     */
    public boolean tabbleIsExist(SQLiteDatabase db, Context context, String tableName) {
        boolean result = false;
        if (tableName == null) {
            return false;
        }
        // Taking the lock here is fine when the caller already holds it, because Java monitors are
        // reentrant; resetIfthenList relies on this through createTable.
        synchronized (lock) {
            try {
                String sql = "select count(*) as c from sqlite_master where type ='table' and name =? ";
                Cursor cursor = db.rawQuery(sql, new String[] {
                        tableName.trim()
                });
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

    /**
     * Replaces all rules of deviceId with ifthenList while the lock is held, so other locked calls
     * cannot run between the delete and the inserts. An empty list just clears the device's rules.
     */
    public void resetIfthenList(List<Ifthen> ifthenList, String deviceId) {
        synchronized (lock) {
            SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(
                    SqlOp.DATABASE_NAME, android.content.Context.MODE_PRIVATE, null);
            createTable(db);
            {
                String[] args = {
                        deviceId
                };
                db.delete(m_tableName, "deviceId=?", args);
            }
            Log.i("sql", "reset Ifthen list , size=" + ifthenList.size());
            // A failing insert is logged and skipped, and the remaining rules are still written.
            for (Ifthen ifthen : ifthenList) {
                ContentValues cv = new ContentValues();
                cv.put("id", ifthen.index);
                cv.put("ifthenName", ifthen.name);
                cv.put("ifType", ifthen.ifType);
                cv.put("ifSensorId", ifthen.ifSensorId);
                cv.put("ifData", ifthen.ifData);
                cv.put("thenType", ifthen.thenType);
                cv.put("thenDevId", ifthen.thenDevId);
                cv.put("thenDevNodeId", ifthen.thenDevNodeId);
                cv.put("thenCmdId", ifthen.thenCmdId);
                cv.put("thenTimeout", ifthen.thenTimeout);
                cv.put("thenTimeoutCmdId", ifthen.thenTimeoutCmdId);
                cv.put("timerDateFlag", ifthen.timerFlag);
                cv.put("timerHour", ifthen.timerHour);
                cv.put("timerMinute", ifthen.timerMinute);
                cv.put("enable", ifthen.enable);
                if (ifthen.activeTimeJsonArray != null)
                    cv.put("activeTimeJsonStr", ifthen.activeTimeJsonArray.toString());
                cv.put("deviceId", deviceId);
                try {
                    db.insert(m_tableName, null, cv);
                } catch (Exception e) {
                    Log.i("sql", "resetIfthenList: insert Ifthen failed");
                }
            }
            db.close();
        }
    }
}

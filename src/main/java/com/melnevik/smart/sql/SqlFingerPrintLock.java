/*
 * Stores sensor records in a per-user SQLite table, one row per DeviceSensor, filed under its
 * index and the deviceId it belongs to. Each method that reads or writes rows opens the app's
 * database through the application context, does its query while holding the inherited lock, and
 * closes the database at the end; most also call createTable first so the table exists. The user
 * id picks the table name at construction, and setUserId can switch to another user's table later.
 * Most failures are swallowed or logged, so callers get empty lists, default values or skipped
 * writes instead of exceptions.
 */
package com.melnevik.smart.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.utils.TsvUtil;

import java.util.LinkedList;
import java.util.List;

public class SqlFingerPrintLock extends DatabaseSync {

    /**
     * Per-user table name that every query in this class is built on; it changes whenever
     * setUserId is called.
     */
    String m_tableName = null;

    String m_userId = null;

    /**
     * The context argument is not kept; the table name comes from userTableName with the
     * "tfingerprint" prefix.
     */
    public SqlFingerPrintLock(Context context, String userId) {
        m_userId = TsvUtil.StringFilter(userId);
        m_tableName = userTableName("tfingerprint", userId);
    }

    /**
     * Only switches the name; the new user's table is created lazily by the next method that calls
     * createTable.
     */
    public void setUserId(String userid) {
        this.m_userId = userid;
        m_tableName = userTableName("tfingerprint", userid);
    }

    /**
     * Checks for the table before taking the lock, then creates it on demand.
     */
    public void createTable(SQLiteDatabase db) {
        if (!tabbleIsExist(db, MyAppContext.getInstance(), m_tableName)) {
            synchronized (lock) {
                // Only ID is declared INTEGER; the other columns have no declared type, so SQLite
                // keeps each value in the storage class it was given. No key or unique constraint
                // exists, so the same ID and deviceId can appear on several rows.
                String sql = "CREATE TABLE " + m_tableName
                        + " (ID INTEGER , deviceId, name, roomid, type, subtype, timeout, userflag, baudrate, protocol, reserv, node, rx, tx)";
                // A failed CREATE, for example when the table already exists, is ignored and later
                // queries run against whatever table is present.
                try {
                    db.execSQL(sql);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns every sensor stored for deviceId, in ascending ID order; with no rows the list is
     * empty, never null.
     */
    public List<DeviceSensor> getSensors(String deviceId) {
        List<DeviceSensor> devs = new LinkedList<DeviceSensor>();
        SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(
                SqlOp.DATABASE_NAME, android.content.Context.MODE_PRIVATE, null);
        // Ensures the table exists so the SELECT below does not fail on a new user.
        createTable(db);

        synchronized (lock) {
            String sql = "SELECT * FROM " + m_tableName
                    + " WHERE deviceId=? order by ID asc";
            Log.i("sql", sql);
            try (Cursor c = db.rawQuery(sql, new String[] {
                        deviceId
                })) {
                // Copies each column into a fresh DeviceSensor; the column names must match the
                // schema in createTable.
                while (c.moveToNext()) {
                    DeviceSensor record = new DeviceSensor();
                    record.index = c.getInt(c.getColumnIndex("ID"));
                    record.name = c.getString(c.getColumnIndex("name"));
                    record.RoomID = c.getInt(c.getColumnIndex("roomid"));
                    record.type = c.getInt(c.getColumnIndex("type"));
                    record.subType = c.getInt(c.getColumnIndex("subtype"));
                    record.timeout = c.getInt(c.getColumnIndex("timeout"));
                    record.userFlag = c.getInt(c.getColumnIndex("userflag"));
                    record.baudrate = c.getInt(c.getColumnIndex("baudrate"));
                    record.protocol = c.getInt(c.getColumnIndex("protocol"));
                    record.reserv = c.getInt(c.getColumnIndex("reserv"));
                    record.node = c.getInt(c.getColumnIndex("node"));
                    record.rx = c.getInt(c.getColumnIndex("rx"));
                    record.tx = c.getInt(c.getColumnIndex("tx"));
                    devs.add(record);
                    Log.i("sql",
                            "id=" + record.index + " name=" + record.name + " type=" + record.type);
                }
            } catch (Exception e) {
                // On any error the rows read so far are still returned.
                e.printStackTrace();
            }
            db.close();
            return devs;
        }
    }

    /**
     * Replaces all sensors of deviceId with devlist: first deletes every row for that device, then
     * inserts one row per list entry. An empty list leaves the device with no sensors.
     */
    public void resetSensors(List<DeviceSensor> devlist, String deviceId) {
        SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(
                SqlOp.DATABASE_NAME, android.content.Context.MODE_PRIVATE, null);
        createTable(db);
        synchronized (lock) {
            {
                String[] args = {
                        deviceId
                };
                db.delete(m_tableName, "deviceId=?", args);
            }
            // Each insert stands alone; a failing one is logged and the loop goes on, so the table
            // can end up with fewer rows than devlist.
            for (DeviceSensor dev : devlist) {
                ContentValues cv = new ContentValues();
                cv.put("ID", dev.index);
                cv.put("deviceId", deviceId);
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
                Log.i("sql", "insert DeviceSensor ..");
                try {
                    db.insert(m_tableName, null, cv);
                } catch (Exception ee) {
                    Log.i("sql", "insert DeviceSensor failed");
                }
            }
            db.close();
        }
    }

    /**
     * Appends one row without checking for an existing one; inserting the same index twice for one
     * device gives two rows.
     */
    public void insertSensor(DeviceSensor dev, String deviceId) {
        SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(
                SqlOp.DATABASE_NAME, android.content.Context.MODE_PRIVATE, null);
        createTable(db);
        synchronized (lock) {
            ContentValues cv = new ContentValues();
            cv.put("ID", dev.index);
            cv.put("deviceId", deviceId);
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
            try {
                db.insert(m_tableName, null, cv);
            } catch (Exception e) {
                Log.i("sql", "insert DeviceSensor failed");
            }
            db.close();
        }
    }

    /**
     * Rewrites every column except ID and deviceId on the rows matching both. If none match,
     * nothing changes and no row is inserted.
     */
    public void updateSensor(DeviceSensor dev, String deviceId) {
        SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(
                SqlOp.DATABASE_NAME, android.content.Context.MODE_PRIVATE, null);
        createTable(db);
        synchronized (lock) {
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
            String[] args = {
                    String.valueOf(dev.index), deviceId
            };
            try {
                // The index goes into the WHERE clause as a bound string argument together with
                // deviceId.
                db.update(m_tableName, cv, "ID=? AND deviceId=?", args);
            } catch (Exception e) {
            }
            db.close();
        }
    }

    /**
     * Removes the rows whose ID equals dev.index for deviceId; only the index of dev is used.
     */
    public void deleteSensor(DeviceSensor dev, String deviceId) {
        synchronized (lock) {
            SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(
                    SqlOp.DATABASE_NAME, android.content.Context.MODE_PRIVATE, null);
            // The integer index is written into the SQL text, while deviceId is bound as a
            // parameter.
            String sqlexe = "DELETE FROM " + m_tableName + " WHERE ID=" + dev.index
                    + " AND deviceId=?";
            Log.i("sql", sqlexe);
            // This method does not call createTable, so on a missing table the DELETE fails and
            // the error is ignored.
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
     * Same delete as the overload above, taking the index directly.
     */
    public void deleteSensor(int index, String deviceId) {
        synchronized (lock) {
            SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(
                    SqlOp.DATABASE_NAME, android.content.Context.MODE_PRIVATE, null);
            String sqlexe = "DELETE FROM " + m_tableName + " WHERE ID=" + index
                    + " AND deviceId=?";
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
     * Looks the name up in sqlite_master and counts entries of type table; null gives false, and
     * any query error also gives false.
     */
    public boolean tabbleIsExist(SQLiteDatabase db, Context context, String tableName) {
        boolean result = false;
        if (tableName == null) {
            return false;
        }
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

    /**
     * Returns {type, subtype} for the sensor with ID ifSensorId on deviceId. With no match the
     * array stays {0, 0}; with several matching rows the loop overwrites the values, so the last
     * row wins.
     */
    public int[] getSensorTypeByIndex(int ifSensorId, String deviceId) {
        SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(
                SqlOp.DATABASE_NAME, android.content.Context.MODE_PRIVATE, null);
        createTable(db);

        synchronized (lock) {
            String sql = "SELECT type,subtype FROM " + m_tableName + " WHERE deviceId=?"
                    + " AND ID=" + ifSensorId;
            Log.i("sql", sql);
            int []res = new int[2];
            try (Cursor c = db.rawQuery(sql, new String[] {
                        deviceId
                })) {
                while (c.moveToNext()) {
                    res[0] = c.getInt(c.getColumnIndex("type"));
                    res[1] = c.getInt(c.getColumnIndex("subtype"));
                }
            } catch (Exception e) {
            }
            db.close();
            return res;
        }
    }

    /**
     * Always returns a DeviceSensor, never null. When no row matches, its fields keep the defaults
     * of a new DeviceSensor, so callers must tell a missing sensor from a real one by those
     * values.
     */
    public DeviceSensor getSensorByIndex(int index, String deviceId) {
        DeviceSensor record = new DeviceSensor();

        SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(
                SqlOp.DATABASE_NAME, android.content.Context.MODE_PRIVATE, null);
        createTable(db);

        synchronized (lock) {
            String sql = "SELECT * FROM " + m_tableName + " WHERE deviceId=?"
                    + " AND ID=" + index;
            Log.i("sql", sql);
            try (Cursor c = db.rawQuery(sql, new String[] {
                        deviceId
                })) {
                // If duplicate rows share this ID and deviceId, each pass overwrites the record,
                // so the last row read is returned.
                while (c.moveToNext()) {
                    record.index = c.getInt(c.getColumnIndex("ID"));
                    record.name = c.getString(c.getColumnIndex("name"));
                    record.RoomID = c.getInt(c.getColumnIndex("roomid"));
                    record.type = c.getInt(c.getColumnIndex("type"));
                    record.subType = c.getInt(c.getColumnIndex("subtype"));
                    record.timeout = c.getInt(c.getColumnIndex("timeout"));
                    record.userFlag = c.getInt(c.getColumnIndex("userflag"));
                    record.baudrate = c.getInt(c.getColumnIndex("baudrate"));
                    record.protocol = c.getInt(c.getColumnIndex("protocol"));
                    record.reserv = c.getInt(c.getColumnIndex("reserv"));
                    record.node = c.getInt(c.getColumnIndex("node"));
                    record.rx = c.getInt(c.getColumnIndex("rx"));
                    record.tx = c.getInt(c.getColumnIndex("tx"));
                    Log.i("sql",
                            "id=" + record.index + " name=" + record.name + " type=" + record.type);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            db.close();
            return record;
        }
    }
}

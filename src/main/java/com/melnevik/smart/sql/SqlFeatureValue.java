/*
 * Keeps five string values per panel serial number in a table named after the user, one column per
 * kind given by the SENSOR_VALUE to IFTTT_VALUE constants. Callers read one kind with getValue or
 * all five with getValues, and write one kind with updateValue. updateValue inserts a row for an
 * unknown serial and otherwise updates just that column. Each call opens the shared
 * SqlOp.DATABASE_NAME database, creates the table on demand, works inside the inherited lock and
 * closes the connection.
 */
package com.melnevik.smart.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.utils.TsvUtil;


public class SqlFeatureValue extends DatabaseSync{

	String m_tableName = "tFeatureCode";
	String m_userId;
	/**
	 * Type codes 1 to 5 map to index type - 1 in the typestr arrays below. For example, FINP_VALUE
	 * 3 selects FINP_value.
	 */
	public static int SENSOR_VALUE = 1;
	public static int DEVICE_VALUE = 2;
	public static int FINP_VALUE = 3;
	public static int SCENE_VALUE = 4;
	public static int IFTTT_VALUE = 5;
	
	/**
	 * m_userId gets the filtered id, while the table name is built from the raw userId, so the
	 * name does not depend on StringFilter.
	 */
	public SqlFeatureValue(Context context, String userId){
		m_userId = TsvUtil.StringFilter(userId);
		// table name is derived from the MD5 of the user id
		m_tableName = userTableName("tFeatureCodeV1", userId);
	}
	
	public void setUserId(String userid){
		m_userId = userid;  //not table name,just userid
	}
	
	
	/**
	 * The check and the create both run under the lock, so concurrent callers cannot both attempt
	 * the CREATE. tabbleIsExist takes the same lock again, which Java monitors allow. Panel_sn as
	 * primary key allows one row per serial.
	 */
	public void createTable(SQLiteDatabase db) {
		
		synchronized(lock){
			
			if(tabbleIsExist(db, MyAppContext.getInstance(), m_tableName)==true){
				return;
			}
			
			
			String sql = "CREATE TABLE "+ m_tableName+" (Panel_sn PRIMARY KEY, Sensor_value, Device_value, FINP_value, Scene_value, Ifttt_value)";
			try{
				db.execSQL(sql);
			}catch(Exception e){
				
			}
		}
	
	}
		
	/**
	 * Returns the stored string for one kind, or "" when no row exists for device_sn or the query
	 * throws. A NULL cell would come back as null.
	 */
	public String getValue(String device_sn, int type){
		
		SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);

		createTable(db);

		
		synchronized(lock){
			
			String value="";
			String[] typestr = {"Sensor_value", "Device_value", "FINP_value", "Scene_value", "Ifttt_value"};
			// Guards against types outside 1..5. For example, type 0 or 6 closes the database and
			// returns "".
			if(type>typestr.length || type<=0){
				db.close();
				return value;
			}
			
			String sql = "SELECT "+typestr[type-1]+" FROM "+m_tableName+ " where Panel_sn=?";

			try (Cursor c = db.rawQuery(sql, new String[] { String.valueOf(device_sn) })) {
			
		
				if (c.moveToNext()) {
					value = c.getString(0);
				}
			}catch(Exception e){
				
			}
			db.close();
			Log.i("ifttt", sql+":value="+value);
			
			return value;
		}
	
	}
	
	/**
	 * Returns the five values in column order, Sensor_value through Ifttt_value. When no row
	 * matches, the array holds five nulls rather than empty strings.
	 */
	public String[] getValues(String device_sn){
		
		SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);

		createTable(db);

		
		synchronized(lock){
			
			String sql =  "SELECT Sensor_value,Device_value,FINP_value,Scene_value,Ifttt_value FROM "+m_tableName+ " where Panel_sn=?";
			String[] values = new String[5];

			try (Cursor c = db.rawQuery(sql, new String[] { String.valueOf(device_sn) })) {
			
				if (c.moveToNext()) for (int i = 0; i < 5; i++) values[i] = c.getString(i);
			}catch(Exception e){
				
			}
			db.close();
			
			return values;
		}
	
	}
	
	public void updateValue(String device_sn, int type, String value){
		
		SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);

		createTable(db);

		synchronized(lock){
			Log.i("sql", "update device crc! value="+value+"  type="+type);
			String[] typestr = {"Sensor_value", "Device_value", "FINP_value", "Scene_value", "Ifttt_value"};
			// Defaults for a new row: every kind starts as "" and only the requested slot is
			// overwritten. For example, type 2 with value "A1" inserts "", "A1", "", "", "".
			String[] values = {"","","","","",};

			if(type>typestr.length || type<=0){
				db.close();
				return;
			}
			
			values[type-1] = value;
			String query = "select * from "+m_tableName+" where Panel_sn=?";  
			// This query and the insert below are outside any try, so their exceptions reach the
			// caller.
			Cursor c = db.rawQuery(query, new String[] { String.valueOf(device_sn) });  
			Log.i("ifttt", query);
			if(!c.moveToNext()){
				Log.i("ifttt", "c.getcount="+c.getCount());
				c.close();
				ContentValues cv = new ContentValues(); 
				cv.put("Sensor_value", values[0]);
				cv.put("Device_value", values[1]);
				cv.put("FINP_value", values[2]);
				cv.put("Scene_value", values[3]);
				cv.put("Ifttt_value", values[4]);
				cv.put("Panel_sn", device_sn);
				
				db.insert(m_tableName, null, cv);
				db.close();
				Log.i("sql", "insert crc value="+value);
			}else{
				c.close();
				ContentValues cv = new ContentValues(); 
				cv.put(typestr[type-1],value);
				String[] args = { device_sn };  
				try{
					Log.i("sql", "update crc value="+value);
					db.update(m_tableName, cv, "Panel_sn=?",args);
				}catch(Exception e){}  
				db.close();
			}
		}
	
	}


	
	/**
	 * Runs the existence check under the lock. Returns false for a null name or on any query
	 * error.
	 */
	public boolean tabbleIsExist(SQLiteDatabase db, Context context, String tableName) {
		synchronized(lock){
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
	


}

/*
 * Keeps the list of camera accounts in the tcameraccountv3 table of the shared SqlOp.DATABASE_NAME
 * database, converting rows to CameraAccount objects and back. Most methods open the database
 * through MyAppContext, create the table if needed, do their work inside the inherited lock block
 * and close the connection before returning. Passwords go through DesUtils: they are encrypted on
 * every write and decrypted on every read, so rows must be written through this class for the
 * reads to recover them. Cameras are identified by the unique p2p_uid, except in
 * deleteCamera(int), which uses the integer ID.
 */
package com.melnevik.smart.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.CameraAccount;
import com.melnevik.smart.data.DesUtils;

import java.util.LinkedList;
import java.util.List;

public class SqlCameraAccouts extends DatabaseSync{

	/**
	 * The table name is fixed; unlike in SqlFeatureValue, it is not derived from a user id.
	 */
	String m_tableName = "tcameraccountv3";
	String m_userId;

	/**
	 * Keeps nothing from the context; every method gets its context from
	 * MyAppContext.getInstance().
	 */
	public SqlCameraAccouts(Context context){
	}
	
	public void setUserId(String userid){
		m_userId = userid;  //not table name,just userid
	}
	
	/**
	 * Checks for the table before taking the lock and creates it under the lock. Because p2p_uid
	 * is UNIQUE, SQLite rejects a second row with the same uid.
	 */
	public void createTable(SQLiteDatabase db) {
		
		if(tabbleIsExist(db, MyAppContext.getInstance(), m_tableName)==true){
			return;
		}
		
		synchronized(lock){
			
			String sql = "CREATE TABLE " + m_tableName + " (ID INTEGER PRIMARY KEY, name, p2p_type, p2p_uid UNIQUE, password, latestScreen_fileName," +
					"online, streamType)";
		
			try{
				db.execSQL(sql);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	
	}
	
	/**
	 * Returns all cameras in table order with decrypted passwords. A read or decryption exception
	 * ends the loop, and the cameras built so far are returned.
	 */
	public List<CameraAccount> getCameras() {  //get all cameras
	
		List<CameraAccount> devs = new LinkedList<CameraAccount>();
	
		SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);

		createTable(db);
		
		synchronized(lock){
			String sql = "SELECT * FROM "+m_tableName;
			Log.i("sql", sql);
			try (Cursor c = db.rawQuery(sql, null)) {
				DesUtils des = new DesUtils();
				while (c.moveToNext()) {
					CameraAccount dev = new CameraAccount();
		
					dev.camera_name = c.getString(c.getColumnIndex("name"));
					dev.p2p_uid = c.getString(c.getColumnIndex("p2p_uid"));
					dev.p2p_type = c.getInt(c.getColumnIndex("p2p_type"));
					dev.password = des.decrypt(c.getString(c.getColumnIndex("password")));
					dev.latestScreen_fileName = c.getString(c.getColumnIndex("latestScreen_fileName"));
					dev.online = c.getInt(c.getColumnIndex("online"));
					dev.lastStreamTyp = c.getInt(c.getColumnIndex("streamType"));
					
					devs.add(dev);
					Log.i("sql", " name="+dev.camera_name+" p2p_type="+dev.p2p_type);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			db.close();

			return devs;
		}
	
	}
	

	/**
	 * Walks all matching rows and keeps the last one. Because p2p_uid is UNIQUE there is at most
	 * one match, so the result is that camera, or null when no row matches.
	 */
	public CameraAccount getCamera(String camera_uid) {  //get one camera by uid
	
		CameraAccount dev = null;
	
		SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);

		createTable(db);
		
		synchronized(lock){
			String sql = "SELECT * FROM "+m_tableName+ " where p2p_uid=?";
			Log.i("sql", sql);
			try (Cursor c = db.rawQuery(sql, new String[] { String.valueOf(camera_uid) })) {
				DesUtils des = new DesUtils();
			
	
				while (c.moveToNext()) {
					dev = new CameraAccount();
		
					dev.camera_name = c.getString(c.getColumnIndex("name"));
					dev.p2p_uid = c.getString(c.getColumnIndex("p2p_uid"));
					dev.p2p_type = c.getInt(c.getColumnIndex("p2p_type"));
					dev.password = des.decrypt(c.getString(c.getColumnIndex("password")));
					dev.latestScreen_fileName = c.getString(c.getColumnIndex("latestScreen_fileName"));
					dev.online = c.getInt(c.getColumnIndex("online"));
					dev.lastStreamTyp = c.getInt(c.getColumnIndex("streamType"));
					
					Log.i("sql", " name="+dev.camera_name+" p2p_type="+dev.p2p_type);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			db.close();
	
			return dev;
		}
	
	}
	
	/**
	 * Replaces the whole table with devlist: all rows are deleted first, then each account is
	 * inserted. An empty list leaves the table empty.
	 */
	public void resetCameras(List<CameraAccount> devlist) {  //set all dev_lists
	
		SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
	
		createTable(db);
		
		synchronized(lock){
			// This delete runs outside the try, so an exception here reaches the caller.
			db.delete(m_tableName, null, null);
			
			try{
				DesUtils des = new DesUtils();

				for(CameraAccount dev:devlist){
					
					ContentValues cv = new ContentValues();
					cv.put("name", dev.camera_name);
					cv.put("p2p_type", dev.p2p_type);
					cv.put("p2p_uid", dev.p2p_uid);
					cv.put("password", des.encrypt(dev.password));
					cv.put("latestScreen_fileName", dev.latestScreen_fileName);
					cv.put("online", dev.online);
					cv.put("streamType", dev.lastStreamTyp);
					Log.i("sql", "insert DeviceSensor ..");
					// A failed insert is logged and the loop moves on, so the other accounts are
					// still written.
					try{
						db.insert(m_tableName, null, cv);
					}catch(Exception e){
						Log.i("sql", "insert DeviceSensor failed");
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			db.close();
		
			return;
		}
	}
	
	/**
	 * Returns false only when an exception is thrown inside the block, for example by encrypt. The
	 * value returned by db.insert is not examined.
	 */
	public boolean insertCamera(CameraAccount dev){
		SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);

		createTable(db);
		
		Log.i("sql", " "+dev.camera_name + " "+dev.p2p_type + " "+dev.p2p_uid + " "+dev.latestScreen_fileName);
		
		synchronized(lock){
			try{
				DesUtils des = new DesUtils();
				ContentValues cv = new ContentValues();
				cv.put("name", dev.camera_name);
				cv.put("p2p_type", dev.p2p_type);
				cv.put("p2p_uid", dev.p2p_uid);
				cv.put("password",des.encrypt(dev.password));
				cv.put("latestScreen_fileName", dev.latestScreen_fileName);
				cv.put("online", dev.online);
				cv.put("streamType", dev.lastStreamTyp);
	
				db.insert(m_tableName, null, cv);
			}catch(Exception e){
				db.close();
				Log.i("sql", "insertCamera failed");
				return false;
			}
			db.close();
			return true;
		}	
	}
	
	/**
	 * Rewrites every column except p2p_uid for the row whose p2p_uid matches dev. If no row has
	 * that uid, nothing changes and no row is added.
	 */
	public void updateCamera(CameraAccount dev){
		SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);

		createTable(db);


		
		Log.i("sql", "updateCamera");

		synchronized(lock){
			String[] args = { String.valueOf(dev.p2p_uid) };  
			try{
				DesUtils des = new DesUtils();
				ContentValues cv = new ContentValues();  
				cv.put("name", dev.camera_name);
				cv.put("p2p_type", dev.p2p_type);
				cv.put("password",des.encrypt(dev.password));
				cv.put("latestScreen_fileName", dev.latestScreen_fileName);
				cv.put("online", dev.online);
				cv.put("streamType", dev.lastStreamTyp);
				
				db.update(m_tableName, cv, "p2p_uid=?",args);
			}catch(Exception e){
				e.printStackTrace();
			}  
			db.close();
		}	
	}

	/**
	 * Deletes by p2p_uid without calling createTable. If the table is missing, the exception is
	 * caught and nothing happens.
	 */
	public void deleteCamera(CameraAccount dev) {
		
		synchronized(lock){
			SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
			String sqlexe = "DELETE FROM " + m_tableName + " WHERE p2p_uid=?";
			Log.i("sql", sqlexe);
			try {
				db.execSQL(sqlexe, new Object[] { String.valueOf(dev.p2p_uid) });
			} catch (Exception e) {
	
			}
			db.close();
			return;
		}
	}
	
	/**
	 * Deletes by the integer primary key ID, which is concatenated into the statement. For
	 * example, index 4 gives DELETE FROM tcameraccountv3 WHERE ID=4.
	 */
	public void deleteCamera(int index) {
		
		synchronized(lock){
			SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
			String sqlexe = "DELETE FROM " + m_tableName + " WHERE ID=" + index ;
			Log.i("sql", sqlexe);
			try {
				db.execSQL(sqlexe);
			} catch (Exception e) {
	
			}
			db.close();
			return;
		}
	}
	
	/**
	 * True when a table with the trimmed name appears in sqlite_master; false for a null name or
	 * on any query error.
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
	
	/**
	 * Removes every row but keeps the table. If the table is missing, the caught exception is the
	 * only effect.
	 */
	public void clearCameras() {
		
		synchronized(lock){
			SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
			String sqlexe = "DELETE FROM " + m_tableName;
			Log.i("sql", sqlexe);
			try {
				db.execSQL(sqlexe);
			} catch (Exception e) {
	
			}
			db.close();
			return;
		}

	}
	
	/**
	 * Sets online to 0 on every stored camera, leaving all other columns unchanged.
	 */
	public void resetCameraOnline()  {
	
		SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);

		createTable(db);

		Log.i("sql", "updateCamera");

		synchronized(lock){
			// No selection arguments are needed because the where clause has no placeholders.
			String[] args = { };  
			try{
				ContentValues cv = new ContentValues();  
				cv.put("online", 0);
				
				// empty where clause: every row is updated
				db.update(m_tableName, cv, "",args);
			}catch(Exception e){
				e.printStackTrace();
			}
			db.close();
		}
	
	}

}

package com.melnevik.smart.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.data.SceneAction;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * The scenes of each host, cached per user: one table for each user, named after the MD5 of the
 * filtered user id, with rows split by host GUID (deviceId) and keyed by the scene number (ID).
 * The actions are kept as JSON text, one array
 * [deviceId, nodeId, keyId, timeout, timeoutCmdId] per action. Rows come back in the order they
 * were written, which is the order of the list on screen; an update keeps a row in its place.
 */
public class SqlScene extends DatabaseSync {

	String m_tableName = null;
	String m_userId = null;

	public SqlScene(Context context, String userId) {
		m_userId = TsvUtil.StringFilter(userId);
		String md5str = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md5str = Utils.bytesToHex(md.digest(m_userId.getBytes()));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		m_tableName = "tscene" + md5str;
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
			String sql = "CREATE TABLE " + m_tableName + " (ID INTEGER, deviceId, name, actionNum, actions)";
			try {
				db.execSQL(sql);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static ContentValues toValues(Scene scene) {
		JSONArray actions = new JSONArray();
		for (SceneAction a : scene.actions) {
			JSONArray item = new JSONArray();
			item.put(a.deviceId);
			item.put(a.nodeId);
			item.put(a.keyId);
			item.put(a.timeout);
			item.put(a.timeoutCmdId);
			actions.put(item);
		}
		ContentValues cv = new ContentValues();
		cv.put("name", scene.name);
		cv.put("actionNum", scene.actionNum);
		cv.put("actions", actions.toString());
		return cv;
	}

	private static Scene fromCursor(Cursor c) throws JSONException {
		Scene scene = new Scene();
		scene.index = c.getInt(c.getColumnIndex("ID"));
		scene.name = c.getString(c.getColumnIndex("name"));
		scene.actionNum = c.getInt(c.getColumnIndex("actionNum"));
		String text = c.getString(c.getColumnIndex("actions"));
		if (text != null) {
			JSONArray actions = new JSONArray(text);
			for (int i = 0; i < actions.length(); i++) {
				JSONArray item = actions.getJSONArray(i);
				scene.actions.add(new SceneAction(item.getInt(0), item.getInt(1), item.getInt(2),
						item.getInt(3), item.getInt(4)));
			}
		}
		return scene;
	}

	/** The host's scenes in the order they were stored; empty, never null. */
	public List<Scene> getScenes(String deviceId) {
		List<Scene> scenes = new ArrayList<Scene>();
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
					scenes.add(fromCursor(c));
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
		return scenes;
	}

	/** Replaces all scenes of the host with the list, in its order. */
	public void resetScenes(List<Scene> scenes, String deviceId) {
		synchronized (lock) {
			SQLiteDatabase db = open();
			createTable(db);
			db.delete(m_tableName, "deviceId=?", new String[] {
					deviceId
			});
			for (Scene scene : scenes) {
				insert(db, scene, deviceId);
			}
			db.close();
		}
	}

	/** Appends one scene after the stored ones. */
	public void insertScene(Scene scene, String deviceId) {
		synchronized (lock) {
			SQLiteDatabase db = open();
			createTable(db);
			insert(db, scene, deviceId);
			db.close();
		}
	}

	private void insert(SQLiteDatabase db, Scene scene, String deviceId) {
		ContentValues cv = toValues(scene);
		cv.put("ID", scene.index);
		cv.put("deviceId", deviceId);
		try {
			db.insert(m_tableName, null, cv);
		} catch (Exception e) {
			Log.i("sql", "insert scene failed");
		}
	}

	/** Rewrites the stored scene with the same number, in place. */
	public void updateScene(Scene scene, String deviceId) {
		synchronized (lock) {
			SQLiteDatabase db = open();
			createTable(db);
			try {
				db.update(m_tableName, toValues(scene), "ID=? AND deviceId=?", new String[] {
						String.valueOf(scene.index), deviceId
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			db.close();
		}
	}
}

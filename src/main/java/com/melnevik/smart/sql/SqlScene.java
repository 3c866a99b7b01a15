package com.melnevik.smart.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melnevik.smart.data.Scene;
import com.melnevik.smart.data.SceneAction;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;

/**
 * The scenes of each host, cached per user in a HostTable keyed by the scene number. The actions
 * are kept as JSON text, one array [deviceId, nodeId, keyId, timeout, timeoutCmdId] per action.
 */
public class SqlScene extends HostTable<Scene> {

	public SqlScene(Context context, String userId) {
		super(userId, "tscene");
	}

	@Override
	protected String columns() {
		return "name, actionNum, actions";
	}

	@Override
	protected int indexOf(Scene scene) {
		return scene.index;
	}

	@Override
	protected ContentValues toValues(Scene scene) {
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

	@Override
	protected Scene fromCursor(Cursor c) throws JSONException {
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
		return getAll(deviceId);
	}

	/** Replaces all scenes of the host with the list, in its order. */
	public void resetScenes(List<Scene> scenes, String deviceId) {
		resetAll(scenes, deviceId);
	}

	/** Appends one scene after the stored ones. */
	public void insertScene(Scene scene, String deviceId) {
		insertOne(scene, deviceId);
	}

	/** Rewrites the stored scene with the same number, in place. */
	public void updateScene(Scene scene, String deviceId) {
		updateOne(scene, deviceId);
	}
}

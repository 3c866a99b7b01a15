package com.melnevik.smart.xmlparser;

import android.util.Log;

import com.melnevik.smart.data.Scene;
import com.melnevik.smart.data.SceneAction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Scenes on the wire. One scene record is
 * {@code [name, index, actionNum, [[deviceId, nodeId, keyId, timeout, timeoutCmdId], ...]]},
 * one inner array per SceneAction, in the order of its constructor.
 * <ul>
 * <li>143 add: {@code [143,[name, 0, actionNum, [actions]]]}, answer {@code [143,[index]]};</li>
 * <li>148 set: {@code [148,[name, index, actionNum, [actions]]]}, answer {@code [148,[]]};</li>
 * <li>144 page: request {@code [144,[start,end]]}, answer
 * {@code [144,[[sum,start,count], scene1, ...]]} with scene records as above.</li>
 * </ul>
 * Example page: {@code [144,[[1,1,1],["Leave",3,1,[[2,0,0,10,1]]]]]}.
 */
public class JsonParserSceneList {

	int sumNumber = 0;
	int startNumber = 0;
	int count = 0;
	List<Scene> sceneList = new ArrayList<Scene>();

	public JsonParserSceneList() {
	}

	/**
	 * Reads one page. Scenes are appended to one list that is kept across calls, as in
	 * JsonParserPeripheralList.
	 */
	public List<Scene> parserSceneList(String jsonString) throws Exception {
		Log.i("json", "parserSceneList " + jsonString);
		JSONArray page = new JSONArray(jsonString).getJSONArray(1);
		sumNumber = page.getJSONArray(0).getInt(0);
		startNumber = page.getJSONArray(0).getInt(1);
		count = page.getJSONArray(0).getInt(2);
		for (int i = 1; i < count + 1; i++) {
			JSONArray item = page.getJSONArray(i);
			Scene scene = new Scene();
			scene.name = item.getString(0);
			scene.index = item.getInt(1);
			scene.actionNum = item.getInt(2);
			JSONArray actions = item.getJSONArray(3);
			for (int j = 0; j < actions.length(); j++) {
				JSONArray a = actions.getJSONArray(j);
				scene.actions.add(new SceneAction(a.getInt(0), a.getInt(1), a.getInt(2), a.getInt(3), a.getInt(4)));
			}
			sceneList.add(scene);
		}
		return sceneList;
	}

	public int getSumCount() {
		return sumNumber;
	}

	public int getStartIndex() {
		return startNumber;
	}

	public int getCount() {
		return count;
	}

	/** {@code [cmd,[start,end]]}, 1-based and inclusive. */
	public static String buildAskSceneList(int cmdid, int startNumber, int endNumber) {
		JSONArray threejson = new JSONArray();
		threejson.put(cmdid);
		JSONArray subjson = new JSONArray();
		subjson.put(startNumber);
		subjson.put(endNumber);
		threejson.put(subjson);
		return threejson.toString();
	}

	/** A new scene; its index is 0 until the host gives one. */
	public static String buildAddScene(int cmdid, int actionNum, String name, List<SceneAction> actions) {
		return buildScene(cmdid, name, 0, actionNum, actions);
	}

	public static String buildSetSceneXml(int cmdid, Scene scene) {
		return buildScene(cmdid, scene.name, scene.index, scene.actionNum, scene.actions);
	}

	private static String buildScene(int cmdid, String name, int index, int actionNum, List<SceneAction> actions) {
		JSONArray threejson = new JSONArray();
		threejson.put(cmdid);
		JSONArray subjson = new JSONArray();
		subjson.put(name);
		subjson.put(index);
		subjson.put(actionNum);
		JSONArray actionsjson = new JSONArray();
		for (SceneAction action : actions) {
			JSONArray a = new JSONArray();
			a.put(action.deviceId);
			a.put(action.nodeId);
			a.put(action.keyId);
			a.put(action.timeout);
			a.put(action.timeoutCmdId);
			actionsjson.put(a);
		}
		subjson.put(actionsjson);
		threejson.put(subjson);
		return threejson.toString();
	}
}

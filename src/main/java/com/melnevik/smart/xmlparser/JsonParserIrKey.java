package com.melnevik.smart.xmlparser;

import org.json.JSONArray;

/**
 * Builds the infrared key commands of an air-conditioner remote: 220 learn a key
 * {@code [220,[devIdx,keyIdx,code]]} and 221 clear a key {@code [221,[devIdx,keyIdx]]}. devIdx is
 * the remote's index, keyIdx its key 0..9, code the function code the transcoder learns. 222
 * (cancel learning) has an empty body. The learn result comes as notification 170 subtype 7.
 */
public class JsonParserIrKey {

	public static String buildLearnIrKey(int cmdid, int devIdx, int keyIdx, int code) {
		JSONArray threejson = new JSONArray();
		threejson.put(cmdid);
		JSONArray subjson = new JSONArray();
		subjson.put(devIdx);
		subjson.put(keyIdx);
		subjson.put(code);
		threejson.put(subjson);
		return threejson.toString();
	}

	public static String buildClearIrKey(int cmdid, int devIdx, int keyIdx) {
		JSONArray threejson = new JSONArray();
		threejson.put(cmdid);
		JSONArray subjson = new JSONArray();
		subjson.put(devIdx);
		subjson.put(keyIdx);
		threejson.put(subjson);
		return threejson.toString();
	}
}

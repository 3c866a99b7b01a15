package com.melnevik.smart.xmlparser;

import com.melnevik.smart.data.FingerPrintName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The person names of a fingerprint lock.
 * <ul>
 * <li>167 request: {@code [167,[lockIndex,start,count]]}, start 1-based;</li>
 * <li>167 answer, a list page: {@code [167,[[sum,start,count],[name,index],...]]}, index 0-based
 * (person n has index n-1);</li>
 * <li>168 rename: {@code [168,[lockIndex,personIndex,name]]}, answer {@code [168,[]]}.</li>
 * </ul>
 * The locks themselves (165 page) come in the device-record shape that
 * JsonParserPeripheralList.parserPeripheralList reads; 166 renames a lock with
 * {@code [166,[index,name]]}.
 */
public class JsonParserFingerPrintLock {

	public JsonParserFingerPrintLock() {
	}

	public static String buildGetFPLockPersonName(int cmdid, int lockIndex, int start, int count) {
		JSONArray threejson = new JSONArray();
		threejson.put(cmdid);
		JSONArray subjson = new JSONArray();
		subjson.put(lockIndex);
		subjson.put(start);
		subjson.put(count);
		threejson.put(subjson);
		return threejson.toString();
	}

	public static String buildSetFPLockPersonName(int cmdid, int lockIndex, int personIndex, String name) {
		JSONArray threejson = new JSONArray();
		threejson.put(cmdid);
		JSONArray subjson = new JSONArray();
		subjson.put(lockIndex);
		subjson.put(personIndex);
		subjson.put(name);
		threejson.put(subjson);
		return threejson.toString();
	}

	/** The persons of one answer to 167. Throws when the text is not a complete page. */
	public List<FingerPrintName> getFPLockNameList(String reply) throws Exception {
		JSONArray page = new JSONArray(reply).getJSONArray(1);
		int count = page.getJSONArray(0).getInt(2);
		List<FingerPrintName> names = new ArrayList<FingerPrintName>();
		for (int i = 1; i < count + 1; i++) {
			JSONArray item = page.getJSONArray(i);
			FingerPrintName person = new FingerPrintName();
			person.name = item.getString(0);
			person.index = item.getInt(1);
			names.add(person);
		}
		return names;
	}
}

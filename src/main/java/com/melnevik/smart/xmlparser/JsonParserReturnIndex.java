package com.melnevik.smart.xmlparser;

import org.json.JSONArray;

/**
 * Reads the index the host gave a new object (zone, device, remote, scene, rule): the answer is
 * {@code [cmd,[index]]}.
 */
public class JsonParserReturnIndex {

	/** The index, or -1 when the answer carries none. */
	public static int getIndex(String reply) {
		try {
			return new JSONArray(reply).getJSONArray(1).getInt(0);
		} catch (Exception e) {
			return -1;
		}
	}
}

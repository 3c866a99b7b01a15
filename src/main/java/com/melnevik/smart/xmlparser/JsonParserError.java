package com.melnevik.smart.xmlparser;

import com.melnevik.smart.data.OperationError;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads a refusal. The host refuses a command by answering errorCode 0 with a body
 * {@code error[cmd,[reason,type,number]]}; the callers turn the leading "error[" into "[" and
 * pass {@code [cmd,[reason,type,number]]} here. reason: see {@link OperationError}; type: the
 * kind of object (1 zone, 2 device, 3 infrared remote); number: its index.
 */
public class JsonParserError {

	public static OperationError getErrMessage(String json) throws JSONException {
		JSONArray values = new JSONArray(json).getJSONArray(1);
		OperationError error = new OperationError();
		error.nReason = values.getInt(0);
		error.nType = values.getInt(1);
		error.nNumber = values.getInt(2);
		return error;
	}
}

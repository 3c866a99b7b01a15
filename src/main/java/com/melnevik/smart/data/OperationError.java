package com.melnevik.smart.data;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.MyAppContext;

/**
 * A refusal from the host (see JsonParserError): why (nReason: 1 the list on the phone is out of
 * date, 2 the object is used by a scene or rule, other values a plain refusal), what kind of
 * object (nType: 1 zone, 2 device, 3 infrared remote) and its index (nNumber). toString is the
 * text shown to the user.
 */
public class OperationError {

	public int nReason;
	public int nType;
	public int nNumber;

	public OperationError() {
	}

	@Override
	public String toString() {
		switch (nReason) {
		case 1:
			return MyAppContext.getInstance().getString(R.string.devtype_err_list_changed);
		case 2:
			return MyAppContext.getInstance().getString(R.string.devtype_err_in_use, nNumber);
		default:
			return MyAppContext.getInstance().getString(R.string.devtype_err_refused, nReason);
		}
	}
}

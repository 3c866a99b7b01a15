/*
 * Stand-in for the push SDK's entry point (com.igexin.sdk.PushManager). The SDK can't be had
 * here; this plain stand-in only starts the app's push service, as initialize does.
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

/**
 * Plain stand-in for the push SDK: a singleton whose initialize starts the given service.
 * No push messages arrive through it.
 */
public class PushManager {

	private static PushManager instance;

	private PushManager() {
	}

	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	/** Starts the app's push service. */
	public void initialize(Context context, Class<? extends Service> userServiceClass) {
		context.startService(new Intent(context, userServiceClass));
	}
}

package com.melnevik.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The user service handed to the push SDK (PushManager.initialize); it offers no binding.
 */
public class NoticationService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

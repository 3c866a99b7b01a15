/*
 * Answers, for one Context, whether each of four runtime permissions is already granted. Every
 * public check goes through one helper that compares the support library's result with
 * PERMISSION_GRANTED.
 */
package com.melnevik.smart.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Checks of the runtime permissions the app asks for at start: storage, camera, microphone and
 * location.
 */
public class AppAuthorityCheck {

	/**
	 * Any result other than PERMISSION_GRANTED counts as false; nothing here asks the user for the
	 * permission.
	 */
	private static boolean granted(Context ctx, String permission) {
		return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean HasStoragePemission(Context ctx) {
		return granted(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static boolean HasCameraPemission(Context ctx) {
		return granted(ctx, Manifest.permission.CAMERA);
	}

	public static boolean HasMicPemission(Context ctx) {
		return granted(ctx, Manifest.permission.RECORD_AUDIO);
	}

	public static boolean HasPositionPemission(Context ctx) {
		return granted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION);
	}
}

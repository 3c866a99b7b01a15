package com.melnevik.config;

import android.graphics.Typeface;

import com.melnevik.smart.activitys.MyAppContext;

/**
 * The app's two typefaces, loaded once from src/main/assets/fonts.
 */
public class FontsManager {

	private static Typeface segoeWp = null;
	private static Typeface myriadPro = null;

	/** The regular face used for titles and buttons. */
	public static synchronized Typeface getSegoeWp() {
		if (segoeWp == null) {
			segoeWp = load("fonts/segoewp.ttf");
		}
		return segoeWp;
	}

	/** The light face. */
	public static synchronized Typeface getMyriadPro() {
		if (myriadPro == null) {
			myriadPro = load("fonts/myriadpro.ttf");
		}
		return myriadPro;
	}

	/** Falls back to the default face if the asset cannot be read. */
	private static Typeface load(String path) {
		try {
			return Typeface.createFromAsset(MyAppContext.getInstance().getAssets(), path);
		} catch (RuntimeException e) {
			return Typeface.DEFAULT;
		}
	}
}

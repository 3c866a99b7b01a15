package com.melnevik.smart.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.widgets.MyNoticeDialog;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Static helpers: message box, first start of a version, hex, asset images, and the local date
 * parts of a time in seconds since 1970.
 */
public class Utils {

	private static final String PREFS_VERSION = "app_version";
	private static final String KEY_VERSION_CODE = "version_code";

	/** Shows text in a message box with one OK button; without a Context it shows a toast. */
	public static void showMessage(Context ctx, String text) {
		if (ctx == null) {
			MyAppContext.makeToast(text);
			return;
		}
		MyNoticeDialog dialog = new MyNoticeDialog(ctx);
		dialog.setTitle(ctx.getString(R.string.notice));
		dialog.setContent(text);
		dialog.setOnlyOkButton();
		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
			@Override
			public void onOkClicked() {
			}

			@Override
			public void onCancelClicked() {
			}

			@Override
			public void onMiddleClicked() {
			}
		});
		dialog.show();
	}

	/**
	 * True when this version of the app runs for the first time (its version code differs from
	 * the stored one). With record set, the current version code is stored.
	 */
	public static boolean isFirstStartForThisVersion(Context ctx, boolean record) {
		int current = 0;
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			current = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_VERSION, Context.MODE_PRIVATE);
		int stored = prefs.getInt(KEY_VERSION_CODE, -1);
		if (record) {
			prefs.edit().putInt(KEY_VERSION_CODE, current).commit();
		}
		return stored != current;
	}

	/** Lower-case hex of the bytes, two digits each. */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			int v = b & 0xFF;
			if (v < 0x10) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(v));
		}
		return sb.toString();
	}

	/** Decodes an image from the app's assets, e.g. "img/dev/door.png"; null when it is missing. */
	public static Bitmap getImageFromAssetsFile(String fileName) {
		InputStream is = null;
		try {
			is = MyAppContext.getInstance().getAssets().open(fileName);
			return BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static Calendar calendarOf(long secs) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(secs * 1000L);
		return c;
	}

	/** Local date and time, "yyyy-MM-dd HH:mm:ss". */
	public static String getFormatTime(long secs) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(new Date(secs * 1000L));
	}

	/** Full year, e.g. 2024. */
	public static int getYear(long secs) {
		return calendarOf(secs).get(Calendar.YEAR);
	}

	/** Month, 0 (January) to 11 (December). */
	public static int getMonth(long secs) {
		return calendarOf(secs).get(Calendar.MONTH);
	}

	/** Day of the month, 1 to 31. */
	public static int getDay(long secs) {
		return calendarOf(secs).get(Calendar.DAY_OF_MONTH);
	}

	/** Day of the week, 1 (Sunday) to 7 (Saturday). */
	public static int getDayInWeek(long secs) {
		return calendarOf(secs).get(Calendar.DAY_OF_WEEK);
	}

	/** Local time of day, "HH:mm". */
	public static String getHourMinute(long secs) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		return format.format(new Date(secs * 1000L));
	}
}

package com.melnevik.smart;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.Constant;
import com.melnevik.smart.activitys.LoginActivity;
import com.melnevik.smart.activitys.MainActivity;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.activitys.SplashActivity;
import com.melnevik.smart.utils.Utils;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

import tsvClient.pkg.clientJNI;

/** SplashActivity's guide, permission requests, auto-login or the login screen. */
public class StartTest extends AppTestBase {

	/** Waits until the activity has started another one and returns its intent. */
	static Intent started(final Activity a) {
		waitFor("a started activity", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(a).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Waits until a login's device list has reached Alarmservice and the current host's status was
	 * read: the end of what a login queues on the stand-in's thread, so nothing reaches a later test.
	 */
	static void awaitHostStatus(final MyAppContext app) {
		waitFor("the host status", new Callable<Boolean>() {
			public Boolean call() {
				return app.getCurrentNode() != null && app.getCurrentNode().getAlarmCenterParam().isGetHostStatusSuc();
			}
		});
	}

	/** A horizontal fling from x0 to x1 on the splash screen; true when the guide took it. */
	static boolean fling(Activity a, float x0, float x1) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 200, 0));
		for (int i = 1; i < 5; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, 200, 0));
		}
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, 200, 0);
		a.dispatchTouchEvent(up);
		return up.getAction() == MotionEvent.ACTION_CANCEL;
	}

	/** The user answers the permission request the activity made last; returns the permission. */
	static String answerPermission(Activity a, boolean grant) {
		Intent ask = shadowOf(a).getNextStartedActivity();
		String[] names = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		if (grant) {
			shadowOf(a.getApplication()).grantPermissions(names);
		}
		shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
						new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED }));
		return names[0];
	}

	private void saveLogin(String user, String pwd, boolean auto) {
		app.getSharedPreferences("iwt_login_set", Context.MODE_PRIVATE).edit().putString("username", user)
				.putString("password", pwd).putBoolean("autologin", auto).commit();
	}

	/** Not a first start, and every permission granted. */
	static void knownStart(Application app) {
		Utils.isFirstStartForThisVersion(app, true);
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA, RECORD_AUDIO, ACCESS_COARSE_LOCATION);
	}

	@Test
	public void firstStartShowsGuideAsksEachPermissionAndFlingOpensLogin() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ViewPager pager = (ViewPager) splash.findViewById(R.id.whatsnew_viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		// a refusal still moves on to the next request
		for (String p : new String[] { WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, CAMERA, ACCESS_COARSE_LOCATION }) {
			assertEquals(p, answerPermission(splash, false));
		}
		assertNull(shadowOf(splash).peekNextStartedActivity());
		assertFalse("only the last page takes the fling", fling(splash, 300, 100));
		pager.setCurrentItem(3);
		assertTrue(fling(splash, 300, 100));
		Intent next = started(splash);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void storedAccountLogsInAgainAndOpensMain() {
		LoginTest.register("alice");
		long[] id = new long[1];
		clientJNI.TSV_C_Login(Constant.SERVER_ADDR, Constant.SERVER_PORT, "alice", "pw", id, 5000, new long[1]);
		app.hLoginId = id[0];
		saveLogin("alice", "pw", true);
		knownStart(app);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), started(splash).getComponent().getClassName());
		awaitHostStatus(app);
		assertTrue(app.isLogin());
		// the still valid session was logged out first, else the cloud refuses with 0xE007
		assertEquals(0, clientJNI.TSV_C_LoginIsValid(id[0]));
		assertEquals(1, clientJNI.TSV_C_LoginIsValid(app.hLoginId));
	}

	/** A start from a notification's Camera button opens the camera after the login. */
	@Test
	public void cameraStartOpensTheCameraAfterLogin() {
		LoginTest.register("carl");
		saveLogin("carl", "pw", true);
		knownStart(app);
		ComponentName cam = new ComponentName("com.yoosee", "com.jwkj.activity.LoginActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(cam);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
				new Intent(app, SplashActivity.class).setAction("Start_CameraListActivity")).setup().get();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, started(splash)).setup().get();
		assertEquals(cam, shadowOf(main).getNextStartedActivity().getComponent());
		awaitHostStatus(app);
	}

	/** Splash's other branches: no "remember me", only location missing, a wrong stored password. */
	@Test
	public void splashBranches() {
		login("bob");
		awaitHostStatus(app);
		knownStart(app);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertFalse("status asked again", app.getCurrentNode().getAlarmCenterParam().isGetHostStatusSuc());
		assertNull(shadowOf(splash).getLastRequestedPermission());
		assertEquals(LoginActivity.class.getName(), started(splash).getComponent().getClassName());

		saveLogin("bob", "wrong", true);
		shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION);
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(ACCESS_COARSE_LOCATION, answerPermission(splash, true));
		assertEquals(LoginActivity.class.getName(), started(splash).getComponent().getClassName());
		assertFalse(app.isLogin());
	}
}

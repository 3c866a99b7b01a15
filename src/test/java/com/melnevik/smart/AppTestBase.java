package com.melnevik.smart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melnevik.device.NotifyParserReset;
import com.melnevik.smart.activitys.Alarmservice;
import com.melnevik.smart.activitys.Constant;
import com.melnevik.smart.activitys.MyAppContext;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tsvClient.pkg.StandinHost;
import tsvClient.pkg.clientJNI;

/**
 * Base of the app's tests: a fresh stand-in host and cloud, the app as Robolectric starts it,
 * and Alarmservice created from the start request MyAppContext makes (Robolectric records a
 * started service but does not create it).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected MyAppContext app;
	protected ServiceController<Alarmservice> service;
	protected final StandinHost host = StandinHost.getInstance();

	@Before
	public void startApp() {
		clientJNI.reset();
		host.reset();
		NotifyParserReset.reset();
		app = MyAppContext.getInstance();
		Intent started = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(Alarmservice.class, started).create();
	}

	@After
	public void stopApp() {
		service.destroy();
		// callbacks the stand-in still runs post to this test's main looper, which is then cleared
		clientJNI.reset();
	}

	/**
	 * Registers the user with the cloud and logs in the way LoginActivity does, then waits until
	 * the device list has arrived at Alarmservice and made the stand-in host the current node.
	 */
	protected void login(String user) {
		clientJNI.TSV_C_RegisterUser(Constant.SERVER_ADDR, Constant.SERVER_PORT, user, "pw", 5000);
		long[] id = new long[1];
		long[] type = new long[1];
		assertTrue(clientJNI.TSV_C_Login(Constant.SERVER_ADDR, Constant.SERVER_PORT, user, "pw",
				id, 5000, type) == 0);
		app.hLoginId = id[0];
		app.setUserId(user);
		app.setLogin(true);
		clientJNI.TSV_C_Request_DeviceList(app.hLoginId, 0, Constant.DEVICELIST_FILEPATH + "devicelist.xml");
		waitFor("the device list", new Callable<Boolean>() {
			public Boolean call() {
				return app.getCurrentNode() != null;
			}
		});
	}

	/** Runs the main looper (and lets the stand-in's thread answer) until cond holds, for 5 s at most. */
	protected static void waitFor(String what, Callable<Boolean> cond) {
		long end = System.currentTimeMillis() + 5000;
		try {
			while (true) {
				ShadowLooper.idleMainLooper();
				if (cond.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for " + what);
				}
				Thread.sleep(10);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until the latest toast reads text (a string resource). */
	protected void waitForToast(final int resId) {
		final String text = app.getString(resId);
		waitFor("toast \"" + text + "\"", new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}

package com.melnevik.smart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Helpers of the scene, rule and host-settings tests: list rows, started screens, results. */
public abstract class HostScreenTestBase extends AppTestBase {
	private static final String REAL_SPINNERS = "robolectric.useRealSpinnerSelection";

	/** Spinners report a selection after layout, as on a device, not at once inside setSelection. */
	@Before
	public void realSpinners() {
		System.setProperty(REAL_SPINNERS, "true");
	}

	@After
	public void fakeSpinners() {
		System.clearProperty(REAL_SPINNERS);
	}

	protected static int rows(ListView lv) {
		return lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	protected static void waitRows(final ListView lv, final int n) {
		waitFor(n + " rows", new Callable<Boolean>() {
			public Boolean call() {
				return rows(lv) == n;
			}
		});
	}

	protected static void waitFinish(final Activity a) {
		waitFor("the screen to close", new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	/** Clicks view id in row i of the list, as the list's own adapter builds the row. */
	protected static void clickInRow(ListView lv, int i, int id) {
		lv.getAdapter().getView(i, null, lv).findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Creates the screen that from started for a result, with the intent it used. */
	protected static <T extends Activity> T started(Activity from, Class<T> c) {
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Hands the result of a finished screen back to the screen that started it. */
	protected static void returnResult(Activity from, Activity to) {
		ShadowActivity s = shadowOf(from);
		shadowOf(to).receiveResult(from.getIntent(), s.getResultCode(), s.getResultIntent());
		ShadowLooper.idleMainLooper();
	}
}

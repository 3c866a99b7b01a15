/*
 * Tests the settings grid on page 2 of MainActivity against the host's config, which the host
 * returns as a ten-number array in its answer to command 106. openSettingsPage logs in, turns to
 * the page and waits for the config to show. pick() drives the wheel dialogs, while value() and
 * hostConfig() read back what the grid shows and what the host stored. Screens opened for a result
 * are built with started(), and returnResult() hands their result back so the grid reloads the
 * config.
 */
package com.melnevik.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.DelayTimeSetting;
import com.melnevik.smart.activitys.EditVolumActivity;
import com.melnevik.smart.activitys.MainActivity;
import com.melnevik.smart.wheel.widgets.WheelView;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings grid and its pickers, volume and delays on MainActivity page 2. */
public class HostSettingsTest extends HostScreenTestBase {
	private MainActivity main;
	private GridView grid;

	@Before
	public void openSettingsPage() {
		login("u25");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewPager) main.findViewById(R.id.main_content_viewpager)).setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		grid = (GridView) main.findViewById(R.id.gridView);
		// Item 7 showing GMT+00:00 is how the setup knows the config has arrived from the host.
		waitValue(7, "GMT+00:00");
	}

	/**
	 * Builds a fresh view for pos from the grid's adapter, so it reads the adapter's current data
	 * even when the row on screen is stale.
	 */
	private String value(int pos) {
		return ((TextView) grid.getAdapter().getView(pos, null, grid).findViewById(R.id.setting_item_value_tv))
				.getText().toString();
	}

	private void waitValue(final int pos, final String text) {
		waitFor("grid item " + pos + " to show " + text, new Callable<Boolean>() {
			public Boolean call() {
				// The adapter check covers the time before the page has set up its grid.
				return grid.getAdapter() != null && text.equals(value(pos));
			}
		});
	}

	/** Taps grid item pos, turns the picker's wheels to the given items and confirms. */
	private Dialog pick(int pos, int... items) {
		grid.performItemClick(null, pos, pos);
		Dialog d = ShadowDialog.getLatestDialog();
		((WheelView) d.findViewById(R.id.widget_picker_wheel1)).setCurrentItem(items[0]);
		// Only two-wheel pickers, such as the time zone at item 7, take a second item.
		if (items.length > 1) {
			((WheelView) d.findViewById(R.id.widget_picker_wheel2)).setCurrentItem(items[1]);
		}
		d.findViewById(R.id.widget_picker_ok).performClick();
		return d;
	}

	private JSONArray hostConfig() throws Exception {
		return new JSONArray(host.answer(106, "")).getJSONArray(1);
	}

	@Test
	public void gridShowsAndSetsConfig() throws Exception {
		// Item 1 shows the first config value divided by 60: the starting 180 shows as "3", and
		// picking 5 below stores 300.
		assertEquals("3", value(1));
		assertEquals("30", value(3));
		assertEquals(app.getString(R.string.english_female), value(8));
		pick(1, 5);
		waitValue(1, "5");
		pick(3, 45);
		waitValue(3, "45");
		pick(7, 7, 2);
		waitValue(7, "GMT-05:30");
		// Item 3 is stored as picked, 45 at position 1. GMT-05:30 is stored as -330, i.e. -5*60 -
		// 30, at position 2.
		assertEquals("[300,45,-330,1,1,1,1,1,30,30]", hostConfig().toString());

		// Language item 9 is refused with a toast. Item 2 asks for the notice to be confirmed, and
		// then a host prompt note follows.
		pick(8, 9);
		waitForToast(R.string.notsupportnow);
		pick(8, 2);
		ShadowDialog.getLatestDialog().findViewById(R.id.widget_notice_ok).performClick();
		waitFor("the host prompt note", new Callable<Boolean>() {
			public Boolean call() {
				TextView t = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.widget_notice_content);
				return t != null && t.getText().toString().equals(app.getString(R.string.please_note_host_prompt));
			}
		});
		assertEquals(3, hostConfig().getInt(3));
		// The grid shows the new language, and the next change keeps it.
		waitValue(8, app.getString(R.string.chinese_female));
		// Writing another value afterwards must still send language 3, so the page kept the new
		// config and not the one from before.
		pick(1, 4);
		waitValue(1, "4");
		assertEquals(3, hostConfig().getInt(3));
	}

	/** An unreadable 106 answer keeps the last config; an offline host opens no online-only screen. */
	@Test
	public void unreadableConfigAndOfflineHost() {
		// Stores a one-number config on the host, so the page's next 106 read cannot be parsed.
		host.answer(107, "[107,[300]]");
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_content_viewpager);
		// Leaving page 2 and returning makes the page read the config again.
		pager.setCurrentItem(1);
		pager.setCurrentItem(2);
		waitForToast(R.string.fail);
		// Item 1 still shows "3" from 180 rather than "5" from 300, because the last readable
		// config stays shown.
		assertEquals("3", value(1));
		app.getCurrentNode().setOnline("0");
		// Items 0, 4 and 5 each toast offline and start no screen while the host is offline.
		for (int pos : new int[] { 0, 4, 5 }) {
			grid.performItemClick(null, pos, pos);
			waitForToast(R.string.offline);
			assertNull(shadowOf(main).getNextStartedActivity());
		}
	}

	@Test
	public void volumeSavedAndShownAgain() throws Exception {
		grid.performItemClick(null, 6, 6);
		EditVolumActivity v = started(main, EditVolumActivity.class);
		((WheelView) v.findViewById(R.id.alarmVolunmPicker)).setCurrentItem(2);
		((WheelView) v.findViewById(R.id.speechVolunmPicker)).setCurrentItem(0);
		v.findViewById(R.id.save).performClick();
		waitFinish(v);
		returnResult(v, main);
		assertEquals("[180,30,0,1,1,1,2,0,30,30]", hostConfig().toString());
		grid.performItemClick(null, 6, 6);
		v = started(main, EditVolumActivity.class);
		assertEquals(2, ((WheelView) v.findViewById(R.id.alarmVolunmPicker)).getCurrentItem());
		assertEquals(0, ((WheelView) v.findViewById(R.id.speechVolunmPicker)).getCurrentItem());
	}

	@Test
	public void delaysSavedAndShownAgain() throws Exception {
		grid.performItemClick(null, 2, 2);
		DelayTimeSetting d = started(main, DelayTimeSetting.class);
		assertEquals("30", ((EditText) d.findViewById(R.id.ed_arm_delay)).getText().toString());
		((EditText) d.findViewById(R.id.ed_arm_delay)).setText("45");
		((EditText) d.findViewById(R.id.ed_alarm_delay)).setText("x");
		d.findViewById(R.id.save).performClick();
		waitForToast(R.string.invalidnumber);
		((EditText) d.findViewById(R.id.ed_alarm_delay)).setText("15");
		d.findViewById(R.id.save).performClick();
		waitFinish(d);
		returnResult(d, main);
		// The arm and alarm delays are stored at positions 8 and 9.
		assertEquals("[180,30,0,1,1,1,1,1,45,15]", hostConfig().toString());
		grid.performItemClick(null, 2, 2);
		d = started(main, DelayTimeSetting.class);
		assertEquals("15", ((EditText) d.findViewById(R.id.ed_alarm_delay)).getText().toString());
	}
}

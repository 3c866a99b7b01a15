/*
 * Opens each host setting screen after a login, waits for the values of the scripted host to
 * appear, changes a field, saves, and opens a fresh instance to check that the change was kept.
 * The helpers share one path: open builds and sets up an activity, and waitText polls a field
 * because the host's reply arrives asynchronously. save clicks Save and waits for the screen to
 * finish before anything is reopened. The failure cases script a reply the screen cannot parse and
 * expect the fail toast instead.
 */
package com.melnevik.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.CIDSettingActivity;
import com.melnevik.smart.activitys.SIASettingActivity;
import com.melnevik.smart.activitys.SubAutoArmSettingActivity;
import com.melnevik.smart.activitys.SubPhoneSettingActivity;
import com.melnevik.smart.activitys.SubSmsSettingActivity;
import com.melnevik.smart.wheel.widgets.WheelView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Auto-arm timers, SMS and alarm phone numbers, SIA and CID centres: each screen shows what the
 * host keeps, and a saved change again on reopening.
 */
public class SettingScreensTest extends HostScreenTestBase {

	@Before
	public void setUp() {
		// Every screen here queries the logged-in user's host, so each test starts with a login.
		login("u28");
	}

	private static <T extends Activity> T open(Class<T> c) {
		return Robolectric.buildActivity(c).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Polls because the field is filled only when the host's answer arrives, after the activity is
	 * set up.
	 */
	private static void waitText(final Activity a, final int id, final String text) {
		waitFor(text + " shown", new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(a, id));
			}
		});
	}

	/**
	 * Save is expected to close the screen; waiting for that before reopening keeps the next
	 * screen from reading values from before the save.
	 */
	private static void save(Activity a) {
		a.findViewById(R.id.save).performClick();
		waitFinish(a);
	}

	/** The numbers screen c shows the host's number 1; number 2 typed and saved is shown again. */
	private void numbersKept(Class<? extends SubPhoneSettingActivity> c, String title, int set) {
		// The host answers the command given as set with five numbers, of which only the first is
		// filled.
		host.answer(set, "[" + set + ",[\"5550001\",\"\",\"\",\"\",\"\"]]");
		SubPhoneSettingActivity a = open(c);
		assertEquals(title, text(a, R.id.tv_title));
		waitText(a, R.id.ed_number1, "5550001");
		((EditText) a.findViewById(R.id.ed_number2)).setText(" 5550002 ");
		save(a);
		// The number was typed with spaces around it, and the reopened screen shows it without
		// them, so the screen trims it before sending.
		waitText(open(c), R.id.ed_number2, "5550002");
	}

	@Test
	public void smsNumbers() {
		numbersKept(SubSmsSettingActivity.class, app.getString(R.string.alarmalert), 219);
	}

	@Test
	public void alarmPhoneNumbers() {
		numbersKept(SubPhoneSettingActivity.class, app.getString(R.string.set_alarm_phones), 217);
	}

	@Test
	public void autoArmTimers() {
		SubAutoArmSettingActivity a = open(SubAutoArmSettingActivity.class);
		ListView lv = (ListView) a.findViewById(R.id.lv_autoarm);
		// The timer rows come from the host's reply, so the test waits for all three before
		// reading any.
		waitRows(lv, 3);
		assertEquals("22:00", rowText(lv, 0, R.id.widget_at_start));
		// The start time opens a wheel dialog; wheels set to items 21 and 30 give the "21:30" that
		// is read back after reopening.
		clickInRow(lv, 0, R.id.widget_at_start);
		Dialog d = ShadowDialog.getLatestDialog();
		((WheelView) d.findViewById(R.id.widget_picker_wheel1)).setCurrentItem(21);
		((WheelView) d.findViewById(R.id.widget_picker_wheel2)).setCurrentItem(30);
		d.findViewById(R.id.widget_picker_ok).performClick();
		// Ticks the enable box of the third timer, which the reopened list must show checked.
		clickInRow(lv, 2, R.id.widget_at_enable);
		save(a);
		lv = (ListView) open(SubAutoArmSettingActivity.class).findViewById(R.id.lv_autoarm);
		waitRows(lv, 3);
		assertEquals("21:30", rowText(lv, 0, R.id.widget_at_start));
		assertTrue(((CheckBox) lv.getAdapter().getView(2, null, lv).findViewById(R.id.widget_at_enable)).isChecked());
	}

	/** Timers the app cannot read are reported, and Save then sends nothing. */
	@Test
	public void unreadableAutoArmTimers() {
		// Scripts timers that the screen cannot read; opening the screen must report this with the
		// fail toast.
		host.answer(109, "[109,[[31,22]]]");
		SubAutoArmSettingActivity a = open(SubAutoArmSettingActivity.class);
		waitForToast(R.string.fail);
		// Clears the first toast so that the next wait sees only the one raised by Save.
		ShadowToast.reset();
		a.findViewById(R.id.save).performClick();
		waitForToast(R.string.fail);
		assertTrue(!a.isFinishing());
		// host.answer returns what the host holds for the command, and it must be unchanged
		// because Save sent nothing.
		assertEquals("[115,[[31,22]]]", host.answer(115, ""));
	}

	/**
	 * Builds a fresh row view from the adapter rather than reading a laid-out child, so any row
	 * can be read whether it is on screen or not.
	 */
	private static String rowText(ListView lv, int i, int id) {
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString();
	}

	@Test
	public void siaCentre() {
		SIASettingActivity a = open(SIASettingActivity.class);
		waitText(a, R.id.ed_ip, "192.168.1.10");
		((EditText) a.findViewById(R.id.ed_port)).setText("7001");
		((CheckBox) a.findViewById(R.id.cb_enable)).setChecked(true);
		save(a);
		a = open(SIASettingActivity.class);
		waitText(a, R.id.ed_port, "7001");
		// The receiver field was not edited, so it must come back as the host had it.
		assertEquals("R1", text(a, R.id.ed_receiver));
		assertTrue(((CheckBox) a.findViewById(R.id.cb_enable)).isChecked());
		// A record the parser cannot read (too short) is reported, and the fields keep their defaults.
		host.answer(212, "[212,[\"10.0.0.1\",7000]]");
		// This screen reads the two-field record scripted just above; the fail toast is shown and
		// ed_ip stays empty.
		a = open(SIASettingActivity.class);
		waitForToast(R.string.fail);
		assertEquals("", text(a, R.id.ed_ip));
	}

	@Test
	public void cidCentre() {
		CIDSettingActivity a = open(CIDSettingActivity.class);
		// Waits until the host's account has been read before editing, so the saved record is
		// built on the values that were read.
		waitText(a, R.id.ed_account, "1234");
		((CheckBox) a.findViewById(R.id.cb_enable)).setChecked(true);
		((EditText) a.findViewById(R.id.ed_phone1)).setText("5550100");
		save(a);
		a = open(CIDSettingActivity.class);
		waitText(a, R.id.ed_phone1, "5550100");
		assertTrue(((CheckBox) a.findViewById(R.id.cb_enable)).isChecked());
	}
}

/*
 * Checks `DeviceListActivity` against a seeded host. It covers sync, coming back from the air
 * conditioner screen, deleting one device and deleting all of them. It also covers refusal
 * dialogs, a malformed reply and the offline case, and the flow where the host learns a new
 * device. Each test seeds the host first and then waits on rows, toasts or dialogs through the
 * base class helpers.
 */
package com.melnevik.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.ControllerAirconditionActivity;
import com.melnevik.smart.activitys.DeviceListActivity;
import com.melnevik.smart.activitys.MainActivity;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The device list: sync, learn, delete one, delete all; refusals. */
public class DeviceListTest extends DeviceTestBase {

	@Test
	public void syncsDeletesOneAfterAirconReturnAndDeletesAll() {
		hostDevice("Relay A", 131, 0);
		hostDevice("Aircon B", 133, 0);
		hostDevice("Relay C", 131, 0);
		// Nine sockets plus the three devices above make the twelve rows the list must show.
		for (int i = 4; i <= 12; i++) {
			hostDevice("Socket " + i, 128, 0);
		}
		DeviceListActivity dla = deviceList(12).get();
		ListView list = devices(dla);
		assertEquals(12, storedDevices().size());

		// Open the air conditioner and come back; the list then deletes the device it shows.
		list.performItemClick(null, 1, 1);
		// The second row opens the air conditioner controller. Result code 4 is handed back as
		// that screen would return it.
		Intent aircon = shadowOf(dla).getNextStartedActivity();
		assertEquals(ControllerAirconditionActivity.class.getName(), aircon.getComponent().getClassName());
		shadowOf(dla).receiveResult(aircon, 4, new Intent());
		// Long-pressing position 2 and confirming removes "Relay C", so "Socket 4" moves up to
		// third place.
		longPress(list, 2);
		press(R.id.widget_notice_ok);
		waitForRows(list, 11);
		assertEquals(Arrays.asList("Relay A", "Aircon B", "Socket 4"), rows(list).subList(0, 3));
		assertEquals(11, storedDevices().size());

		// The middle button of the long-press dialog, then OK, deletes every device. Both the list
		// and the local table end up empty.
		longPress(list, 0);
		press(R.id.widget_notice_middle);
		press(R.id.widget_notice_ok);
		waitForRows(list, 0);
		waitForToast(R.string.done);
		assertTrue(storedDevices().isEmpty());
	}

	@Test
	public void showsRefusalsAndFailures() {
		hostDevice("Relay", 131, 0);
		DeviceListActivity dla = deviceList(1).get();
		// Reason 1, a stale list: OK reads the list again.
		hostDevice("Socket", 128, 0);
		// A 136 refusal whose reason is 1 reads as a changed list. The host gained "Socket" after
		// the sync, so pressing OK reloads and shows two rows.
		dla.onSendCmdAnswer(0, host.getGuid(), "error[136,[1,2,1]]", (short) 136, (short) 136);
		waitForDialog(app.getString(R.string.devtype_err_list_changed));
		press(R.id.widget_notice_ok);
		waitForRows(devices(dla), 2);
		// A 138 reply with an empty array gives the format-error toast instead of changing the
		// list.
		dla.onSendCmdAnswer(0, host.getGuid(), "[138,[]]", (short) 138, (short) 138);
		waitForToast(R.string.formaterror);
		// With the current node marked offline, the add button only shows the offline toast.
		app.getCurrentNode().setOnline("0");
		dla.findViewById(R.id.addnew).performClick();
		waitForToast(R.string.offline);
	}

	@Test
	public void addLetsTheHostLearnADevice() {
		login(USER);
		// `MainActivity` is built and paused before the list opens.
		Robolectric.buildActivity(MainActivity.class).setup().pause();
		// Per the capability checks, 0x04 reports 2.4G, which selects the learning flow on add.
		hostRadios(0x04);
		DeviceListActivity dla = deviceList(0).get();
		dla.findViewById(R.id.addnew).performClick();
		// Holds the learning dialog so the test can check that it closed once the notice arrived.
		Dialog wait = shownDialog(R.string.islearningsensor);
		waitFor("the new-device notice", new Callable<Boolean>() {
			public Boolean call() {
				return app.getString(R.string.notice).equals(dialogText(R.id.widget_notice_title));
			}
		});
		assertFalse(wait.isShowing());
		press(R.id.widget_notice_ok);
		waitForRows(devices(dla), 1);
		// Confirming the notice adds a single row, named "Device 1".
		assertEquals("Device 1", rows(devices(dla)).get(0));
	}
}

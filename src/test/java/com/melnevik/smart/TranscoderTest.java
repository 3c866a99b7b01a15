/*
 * Follows the IR transcoder screen from the device list through adding, editing and deleting
 * remotes. After each step it checks the list rows, the locally stored devices and the host's
 * remote list. child and back move between the parent and the activity it starts, and remotes
 * returns the host's current answer to 240 for the hub. The test searches that answer for the
 * remotes the app added or removed.
 */
package com.melnevik.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.DeviceListActivity;
import com.melnevik.smart.activitys.EditDeviceActivity;
import com.melnevik.smart.activitys.InfraredTranscoderActivity;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The IR transcoder screen: remotes list, add, edit, delete, delete all. */
public class TranscoderTest extends DeviceTestBase {

	private String remotes(int hub) {
		return host.answer(240, "[240,[" + hub + ",1,10]]");
	}

	@Test
	public void listsAddsEditsAndDeletesRemotes() {
		// Creates the hub on the host; the two remotes below are scripted under it before any
		// screen opens.
		final int hub = hostDevice("IR hub", 145, 0);
		host.answer(238, "[238,[\"TV\"," + hub + ",135,0,0,\"12\"]]");
		host.answer(238, "[238,[\"Bedroom AC\"," + hub + ",133,0,0,\"12\"]]");
		// The device list must show three entries, and its first item opens the transcoder screen
		// for the hub.
		ActivityController<DeviceListActivity> dla = deviceList(3);
		devices(dla.get()).performItemClick(null, 0, 0);
		ActivityController<InfraredTranscoderActivity> ita = child(dla, InfraredTranscoderActivity.class);
		ListView list = (ListView) ita.get().findViewById(R.id.lv_remotelist);
		waitForRows(list, 2);
		assertEquals(Arrays.asList("TV", "Bedroom AC"), rows(list));

		ita.get().findViewById(R.id.addnew).performClick();
		EditDeviceActivity add = child(ita, EditDeviceActivity.class).get();
		// A new remote's name defaults to the air-conditioner string.
		assertEquals(app.getString(R.string.airconditioner), ((EditText) add.findViewById(R.id.ed_devname)).getText().toString());
		add.findViewById(R.id.addnew).performClick();
		back(ita, add);
		assertEquals(Arrays.asList("TV", "Bedroom AC", "Air conditioner"), rows(list));
		// The added remote is stored locally as the fourth device and appears in the hub's list on
		// the host.
		assertEquals("Air conditioner", storedDevices().get(3).name);
		assertTrue(remotes(hub).contains("\"Air conditioner\",4,0,133"));

		// Edit: the row's edit button opens that remote on the edit screen; on return the list is read again.
		list.getChildAt(0).findViewById(R.id.widget_dev_edit).performClick();
		Intent started = shadowOf(ita.get()).getNextStartedActivity();
		EditDeviceActivity edit = Robolectric.buildActivity(EditDeviceActivity.class, started).setup().get();
		assertEquals("TV", ((EditText) edit.findViewById(R.id.ed_devname)).getText().toString());
		// Returning from the edit screen clears the list at once and reads it again, so it is
		// empty until the three rows come back.
		shadowOf(ita.get()).receiveResult(started, 0, null);
		assertEquals(0, rows(list).size());
		waitForRows(list, 3);

		// A long press opens the notice dialog, and OK deletes that row from the list and from
		// local storage.
		longPress(list, 0);
		press(R.id.widget_notice_ok);
		waitForRows(list, 2);
		assertEquals(Arrays.asList("Bedroom AC", "Air conditioner"), rows(list));
		assertEquals(3, storedDevices().size());

		// The middle button deletes every remote: the host's list empties and only the hub stays
		// stored.
		longPress(list, 0);
		press(R.id.widget_notice_middle);
		waitFor("no remotes on the host", new Callable<Boolean>() {
			public Boolean call() {
				return remotes(hub).startsWith("[240,[[0,");
			}
		});
		waitForRows(list, 0);
		assertEquals(1, storedDevices().size());
	}
}

/*
 * Opens SubDetectorSettingActivity directly, with an intent whose detectorDataIndex selects the
 * zone: -1 adds a new zone, and a row position edits the zone stored there. Adding is completed by
 * a TSV_NEW_ZONE broadcast that carries the learn result, so the form must already be open when it
 * is sent. Each test checks the host's record through command 102, and the edit test also checks
 * the SqlSensor table.
 */
package com.melnevik.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.MainActivity;
import com.melnevik.smart.activitys.SubDetectorSettingActivity;
import com.melnevik.smart.broadcast.TsvBroadcastReceiver;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.sql.SqlSensor;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Add a zone (learn dialog, TSV_NEW_ZONE result) and edit one. */
public class ZoneEditTest extends DeviceTestBase {

	/**
	 * defaultDevice is 0 for every form opened here.
	 */
	private SubDetectorSettingActivity open(int position) {
		Intent intent = new Intent(app, SubDetectorSettingActivity.class)
				.putExtra("detectorDataIndex", position).putExtra("defaultDevice", 0);
		return Robolectric.buildActivity(SubDetectorSettingActivity.class, intent).setup().get();
	}

	@Test
	public void addsAZoneTheHostLearns() {
		login(USER);
		Robolectric.buildActivity(MainActivity.class).setup();
		final SubDetectorSettingActivity add = open(-1);
		assertEquals(app.getString(R.string.detector_door), ((EditText) add.findViewById(R.id.ed_detector_name)).getText().toString());
		// A failed learn result is reported.
		app.sendBroadcast(new Intent(TsvBroadcastReceiver.ACTION_NEW_ZONE).putExtra("cmd", 2).putExtra("status", 1));
		waitForToast(R.string.fail);
		assertFalse(add.isFinishing());
		((EditText) add.findViewById(R.id.ed_detector_name)).setText("Back door");
		// After Save the form closes only once a learn result arrives, and the learning dialog
		// must be gone by then.
		add.findViewById(R.id.save).performClick();
		waitFor("the learn result", new Callable<Boolean>() {
			public Boolean call() {
				return add.isFinishing();
			}
		});
		assertFalse(shownDialog(R.string.islearningsensor).isShowing());
		// The host's record of zones contains the new zone under the typed name.
		assertTrue(host.answer(102, "[102,[1,10]]").contains("\"Back door\",2,0,1,0,0,65"));
	}

	@Test
	public void editOfAMissingRowCloses() {
		login(USER);
		// No zone is stored at position 0, so the form closes as soon as it opens.
		assertTrue(open(0).isFinishing());
	}

	@Test
	public void editKeepsTheStoredRow() {
		int index = hostZone("Hall", 1);
		login(USER);
		DeviceSensor zone = new DeviceSensor();
		zone.name = "Hall";
		zone.index = index;
		zone.type = 1;
		zone.RoomID = 2;
		zone.timeout = 30;
		zone.protocol = 7;
		// With userFlag 0x01 the link box starts checked; the door-chime click adds 0x08, which
		// gives the 0x09 expected in the low five bits.
		zone.userFlag = 0x01;
		// Line status 2 becomes 3 after the second-line defence option is chosen.
		zone.setLineStatus(2);
		// Writes the zone to the local table so that position 0 of the form finds it.
		new SqlSensor(app, USER).resetSensors(Arrays.asList(zone), host.getGuid());
		SubDetectorSettingActivity edit = open(0);
		assertTrue(((CheckBox) edit.findViewById(R.id.cb_joinlinkage)).isChecked());
		((EditText) edit.findViewById(R.id.ed_detector_name)).setText("Front hall");
		edit.findViewById(R.id.cb_doorchime).performClick();
		edit.findViewById(R.id.rb_defence_2ndline).performClick();
		edit.findViewById(R.id.save).performClick();
		waitForToast(R.string.ok);
		DeviceSensor stored = storedZones().get(0);
		assertEquals("Front hall", stored.name);
		assertEquals(0x09, stored.userFlag & 0x1F);
		assertEquals(3, stored.getLineStatus());
		// Fields the test did not change must keep their stored values through the save.
		assertEquals(2, stored.RoomID);
		assertEquals(30, stored.timeout);
		assertEquals(7, stored.protocol);
		// The host's record carries the new name at the same zone index.
		assertTrue(host.answer(102, "[102,[1,10]]").contains("\"Front hall\"," + index + ",0,1,0,0,105"));
	}
}

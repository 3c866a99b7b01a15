/*
 * Drives MainActivity's zone page under Robolectric. The first test checks three things: the page
 * syncs hosted zones into its list and the store, it deletes one row after a return from the edit
 * screen, and delete-all empties both. The second test feeds a refused delete answer to the zone
 * fragment and expects its reason in a dialog.
 */
package com.melnevik.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.MainActivity;
import com.melnevik.smart.activitys.SubDetectorSettingActivity;
import com.melnevik.smart.fragments.ZoneAttrFragment;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The zone page (page 0 of MainActivity): sync, delete one, delete all. */
public class ZonePageTest extends DeviceTestBase {

	@Test
	public void syncsDeletesOneAfterEditReturnAndDeletesAll() {
		// Zones 2 to 12 make eleven; the list's first row, the front door lock, brings it to 12.
		for (int i = 2; i <= 12; i++) {
			hostZone("Zone " + i, 1);
		}
		login(USER);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewPager) main.findViewById(R.id.main_content_viewpager)).setCurrentItem(0);
		ListView list = (ListView) main.findViewById(R.id.lv_arealist);
		waitForRows(list, 12);
		waitForToast(R.string.done);
		assertEquals(12, storedZones().size());

		// Open zone 2 and come back; the page then deletes the zone it shows.
		list.performItemClick(null, 1, 1);
		// Position 1 is Zone 2, just after the lock at position 0.
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(SubDetectorSettingActivity.class.getName(), edit.getComponent().getClassName());
		shadowOf(main).receiveResult(edit, 0, null);
		// Row 2 is Zone 3; the check below expects Zone 3 gone and Zone 2 kept.
		longPress(list, 2);
		press(R.id.widget_notice_ok);
		waitForRows(list, 11);
		assertEquals(Arrays.asList("Front door lock", "Zone 2", "Zone 4"), rows(list).subList(0, 3));
		assertEquals(11, storedZones().size());

		longPress(list, 0);
		// The middle button picks delete-all, which OK then confirms.
		press(R.id.widget_notice_middle);
		press(R.id.widget_notice_ok);
		waitForRows(list, 0);
		waitForToast(R.string.done);
		assertTrue(storedZones().isEmpty());
	}

	@Test
	public void refusedDeleteShowsItsReason() {
		login(USER);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The refused 131 answer goes straight to the zone fragment, with no host round trip.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof ZoneAttrFragment) {
				((ZoneAttrFragment) f).onSendCmdAnswer(0, host.getGuid(), "error[131,[2,1,1]]", (short) 131, (short) 131);
			}
		}
		waitForDialog(app.getString(R.string.devtype_err_in_use, 1));
	}
}

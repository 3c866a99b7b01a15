/*
 * Tests the fingerprint lock list and each lock's person names against the host, plus the JSON
 * builder and parser for person names. row() waits until a list has a given number of data rows
 * and lays them out, and other test classes reuse it. The list screen compares the host's lock
 * checksum with the one stored in SqlFeatureValue. The tests cover both a fresh sync and a kept
 * local copy, and check that renames reach the host and the local tables.
 */
package com.melnevik.smart;

import static com.melnevik.smart.MainPageTest.shows;
import static com.melnevik.smart.MainPageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.FPLockPersonNameActivity;
import com.melnevik.smart.activitys.FingerPrintLockListActivity;
import com.melnevik.smart.activitys.MainActivity;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.sql.SqlFeatureValue;
import com.melnevik.smart.sql.SqlFingerPrintLock;
import com.melnevik.smart.xmlparser.JsonParserFingerPrintLock;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The fingerprint locks, their names and their persons' names. */
public class LockTest extends AppTestBase {
	static final String USER = MainPageTest.USER;

	/** Row i of the list, once the list has n rows. */
	static View row(final ListView lv, final int n, int i) {
		waitFor(n + " rows", new Callable<Boolean>() {
			public Boolean call() {
				// Footer views count in getCount but are not data rows, so they are subtracted.
				return lv.getCount() - lv.getFooterViewsCount() == n;
			}
		});
		// Lays the rows out so getChildAt can return them without a real layout pass; i indexes
		// those laid-out children.
		shadowOf(lv).populateItems();
		return lv.getChildAt(i);
	}

	private void save(View row, String name) {
		((TextView) row.findViewById(R.id.ed_fp_name)).setText(name);
		// Clears older toasts so the wait cannot be met by an ok toast shown before this save.
		ShadowToast.reset();
		row.findViewById(R.id.bt_save).performClick();
		waitForToast(R.string.ok);
	}

	private FingerPrintLockListActivity openList() {
		return Robolectric.buildActivity(FingerPrintLockListActivity.class).setup().get();
	}

	@Test
	public void listsRenamesAndNamesPersons() throws Exception {
		login(USER);
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.ll_fingerprint_lock).performClick();
		Activity a = Robolectric.buildActivity(FingerPrintLockListActivity.class,
				shadowOf(m).getNextStartedActivity()).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.fingerlock_mylistview);
		View r = row(lv, 1, 0);
		assertEquals("Front door lock", text(r, R.id.ed_fp_name));
		assertEquals("1", text(r, R.id.tv_fp_index));
		String g = host.getGuid();
		// The checksum stored after syncing must equal element 2 of the host's answer to 160.
		assertEquals(new JSONArray(host.answer(160, "")).getJSONArray(1).getString(2),
				new SqlFeatureValue(app, USER).getValue(g, SqlFeatureValue.FINP_VALUE));
		save(r, "Back door lock");
		// Reading the lock names back from the host with 165 shows the new name arrived there; the
		// next line shows the local table has it too.
		assertTrue(host.answer(165, "[165,[1,10]]").contains("Back door lock"));
		assertEquals("Back door lock", new SqlFingerPrintLock(app, USER).getSensors(g).get(0).name);

		lv.performItemClick(r, 0, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		// The person screen receives the lock's index, 1 here, as its "index" extra.
		assertEquals(1, i.getIntExtra("index", 0));
		Activity p = Robolectric.buildActivity(FPLockPersonNameActivity.class, i).setup().get();
		assertEquals("Back door lock", text(p, R.id.tv_title));
		View second = row((ListView) p.findViewById(R.id.fingerlock_mylistview), 2, 1);
		assertEquals("Person 2", text(second, R.id.ed_fp_name));
		save(second, "Bob");
		// The host's 167 answer for lock 1 now pairs "Bob" with 1.
		assertTrue(host.answer(167, "[167,[1,1,20]]").contains("[\"Bob\",1]"));
	}

	/**
	 * With the host's checksum already stored, the list comes from the local copy with no sync;
	 * renaming a lock the host does not have is refused with a fail toast.
	 */
	@Test
	public void keepsCopyWhileChecksumHoldsAndReportsRefusal() throws Exception {
		login(USER);
		String g = host.getGuid();
		DeviceSensor ghost = new DeviceSensor();
		ghost.index = 9;
		ghost.name = "Ghost lock";
		// Stores locally, under the host's GUID, a lock that the host does not have.
		new SqlFingerPrintLock(app, USER).resetSensors(Arrays.asList(ghost), g);
		// Storing the host's current checksum makes the list treat the local copy as up to date.
		new SqlFeatureValue(app, USER).updateValue(g, SqlFeatureValue.FINP_VALUE,
				new JSONArray(host.answer(160, "")).getJSONArray(1).getString(2));
		FingerPrintLockListActivity a = openList();
		waitFor("checksum answer", new Callable<Boolean>() {
			public Boolean call() {
				// The wait dialog closes once the checksum answer is in; only then is the list
				// settled.
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		View r = row((ListView) a.findViewById(R.id.fingerlock_mylistview), 1, 0);
		assertEquals("Ghost lock", text(r, R.id.ed_fp_name));
		assertFalse(app.getString(R.string.needsyncdevicelist).equals(ShadowToast.getTextOfLatestToast()));
		((TextView) r.findViewById(R.id.ed_fp_name)).setText("X");
		r.findViewById(R.id.bt_save).performClick();
		waitForToast(R.string.fail);
	}

	@Test
	public void personNameParser() throws Exception {
		assertEquals("[167,[1,1,20]]", JsonParserFingerPrintLock.buildGetFPLockPersonName(167, 1, 1, 20));
		// The quote inside the name is escaped in the built JSON.
		assertEquals("[168,[1,0,\"A\\\"b\"]]", JsonParserFingerPrintLock.buildSetFPLockPersonName(168, 1, 0, "A\"b"));
		assertEquals("B", new JsonParserFingerPrintLock().getFPLockNameList("[167,[[2,1,2],[\"A\",0],[\"B\",1]]]").get(1).name);
		// A first array of [0,1,0] with no names after it gives an empty list.
		assertEquals(0, new JsonParserFingerPrintLock().getFPLockNameList("[167,[[0,1,0]]]").size());
		// Each of these must throw JSONException: [2,1,2] with only one name, an empty answer
		// array, text that is not JSON, and an empty string.
		for (String bad : new String[] { "[167,[[2,1,2],[\"A\",0]]]", "[167,[]]", "error[3]", "" }) {
			try {
				new JsonParserFingerPrintLock().getFPLockNameList(bad);
				throw new AssertionError("parsed " + bad);
			} catch (org.json.JSONException e) {
				// a page that is not complete is refused
			}
		}
	}
}

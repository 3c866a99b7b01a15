/*
 * Checks the history screen and the rows built by HistoryRecordAdapter. One test makes the host
 * log eleven arm-state changes and opens the history list from the main page. The other feeds the
 * adapter two hand-built logs and reads the time, date and event labels of each row.
 */
package com.melnevik.smart;

import static com.melnevik.smart.MainPageTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.HistoryActivity;
import com.melnevik.smart.activitys.MainActivity;
import com.melnevik.smart.adapters.HistoryRecordAdapter;
import com.melnevik.smart.data.HistoryLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The host's event history, and how a row shows an event. */
public class HistoryTest extends AppTestBase {

	@Test
	public void showsAllPagesOfHostEvents() {
		login(MainPageTest.USER);
		// The eleven answers alternate 1 and 3 and begin and end with 1. Whichever order the list
		// uses, row 0 is an awayarm event and row 1 a disarm event, and row() waits until all
		// eleven are listed.
		for (int i = 0; i < 11; i++) {
			host.answer(101, i % 2 == 0 ? "[101,[1]]" : "[101,[3]]");
		}
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.ll_history).performClick();
		HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.lv_history);
		// Each event line starts with the host's GUID followed by CRLF.
		String g = host.getGuid() + "\r\n";
		assertEquals(g + app.getString(R.string.awayarm), text(LockTest.row(lv, 11, 0), R.id.tv_eventdesc));
		assertEquals(g + app.getString(R.string.disarm), text(lv.getChildAt(1), R.id.tv_eventdesc));
	}

	/** Weekday and time, month and day of the local time; "??" before 1980. */
	@Test
	public void rowShowsDateLabels() {
		Calendar c = Calendar.getInstance();
		// clear() zeroes seconds and milliseconds, so the log time is exactly 09:05 local; the day
		// set falls on a Wednesday in January.
		c.clear();
		c.set(2024, Calendar.JANUARY, 3, 9, 5);
		List<HistoryLog> logs = new ArrayList<HistoryLog>();
		// timeSince1970 is counted in seconds, hence the division; the second log, at 0, gives the
		// "??" labels.
		for (long t : new long[] { c.getTimeInMillis() / 1000, 0 }) {
			HistoryLog l = new HistoryLog();
			l.type = 4;
			l.param2 = 15;
			l.param3 = 1;
			l.sensorName = "Lock";
			l.resStr = "7";
			l.timeSince1970 = t;
			logs.add(l);
		}
		HistoryRecordAdapter adp = new HistoryRecordAdapter(app);
		adp.setDataEx(logs, "H1");
		View r = adp.getView(0, null, null);
		assertEquals(app.getString(R.string.wed) + "\r\n09:05", text(r, R.id.tv_historytime));
		assertEquals(app.getString(R.string.January) + "\r\n3", text(r, R.id.tv_historydate));
		assertEquals("H1\r\nLock" + app.getString(R.string.finger_unlock) + " ID:7", text(r, R.id.tv_eventdesc));
		// Passing the first row back as the convert view checks that every label is rewritten
		// rather than kept from row 0.
		r = adp.getView(1, r, null);
		assertEquals("??", text(r, R.id.tv_historytime));
		assertEquals("??", text(r, R.id.tv_historydate));
	}
}

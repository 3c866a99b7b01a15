package com.melnevik.smart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.DeviceListActivity;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.HostInfo;
import com.melnevik.smart.sql.HostDatabase;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.sql.SqlSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the zone and device tests: seeding the stand-in host, dialogs, list presses. */
public abstract class DeviceTestBase extends AppTestBase {
	protected static final String USER = "13800000000";

	/** Adds a device (134) to the host; returns its index. */
	protected int hostDevice(String name, int type, int sub) {
		return index(host.answer(134, "[134,[\"" + name + "\",0,0," + type + "," + sub + ",0,0,0,0,0,1,0,0,\"\"]]"));
	}

	/** Adds a zone (156) to the host; returns its index. */
	protected int hostZone(String name, int type) {
		return index(host.answer(156, "[156,[\"" + name + "\",0,0," + type + ",0,0,1,0,0,0,1,0,0,\"\"]]"));
	}

	private static int index(String reply) {
		return Integer.parseInt(reply.replaceAll("\\D+", " ").trim().split(" ")[1]);
	}

	/** Waits for the host record Alarmservice keeps after login, then sets its RF format. */
	protected void hostRadios(int rfType) {
		final HostDatabase db = new HostDatabase();
		waitFor("the host record", new Callable<Boolean>() {
			public Boolean call() {
				return db.getHostRecord(app, host.getGuid()) != null;
			}
		});
		HostInfo info = db.getHostRecord(app, host.getGuid());
		info.setRf_type(rfType);
		db.updateHostRecord(app, info);
	}

	protected List<DeviceSensor> storedDevices() {
		return new SqlPeripheral(app, USER).getPeripherals(host.getGuid());
	}

	protected List<DeviceSensor> storedZones() {
		return new SqlSensor(app, USER).getSensors(host.getGuid());
	}

	/** Logs in (if not yet) and opens the device list; returns once it synced and shows rows devices. */
	protected ActivityController<DeviceListActivity> deviceList(int rows) {
		if (!app.isLogin()) {
			login(USER);
		}
		ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class).setup();
		waitForRows(devices(c.get()), rows);
		waitForToast(R.string.done);
		return c;
	}

	protected static ListView devices(Activity dla) {
		return (ListView) dla.findViewById(R.id.lv_devicelist);
	}

	/** Builds the screen the parent started, of the given class; the parent pauses as on a device. */
	protected static <T extends Activity> ActivityController<T> child(ActivityController<?> parent, Class<T> type) {
		Intent started = shadowOf(parent.get()).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		parent.pause();
		return Robolectric.buildActivity(type, started).setup();
	}

	/** Waits until the child finishes, hands its result to the parent and resumes the parent. */
	protected static void back(ActivityController<?> parent, final Activity child) {
		waitFor("the screen to finish", new Callable<Boolean>() {
			public Boolean call() {
				return child.isFinishing();
			}
		});
		shadowOf(parent.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		parent.resume();
	}

	/** Presses a button (R.id.widget_notice_ok / _middle / _cancel) of the latest dialog. */
	protected static void press(int buttonId) {
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
	}

	/** The text of a view (e.g. R.id.widget_notice_title) of the latest dialog, or null. */
	protected static String dialogText(int viewId) {
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(viewId);
		return view == null ? null : view.getText().toString();
	}

	/** Waits until the latest dialog reads content. */
	protected static void waitForDialog(final String content) {
		waitFor("the dialog \"" + content + "\"", new Callable<Boolean>() {
			public Boolean call() {
				return content.equals(dialogText(R.id.widget_notice_content));
			}
		});
	}

	/** The shown dialog whose content reads the string resId. */
	protected Dialog shownDialog(int resId) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView content = (TextView) d.findViewById(R.id.widget_notice_content);
			if (content != null && content.getText().toString().equals(app.getString(resId))) {
				return d;
			}
		}
		throw new AssertionError("no dialog " + app.getString(resId));
	}

	protected static void longPress(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	/** The names of the rows the list shows. */
	protected static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
			names.add(((DeviceSensor) list.getItemAtPosition(i)).name);
		}
		return names;
	}

	/** Waits until the list shows count rows. */
	protected static void waitForRows(final ListView list, final int count) {
		waitFor(count + " rows", new Callable<Boolean>() {
			public Boolean call() {
				return rows(list).size() == count;
			}
		});
	}
}

/*
 * Covers the add and edit device screens, reached from the device list. A refused registration
 * still adds the device locally and on the host. An edit keeps the stored subtype, node and
 * learned-key data. The infrared edit mode limits the type spinner. Screens are chained with the
 * base class's `child` and `back`, and the host's stored copy is read back with `host.answer(138,
 * ...)`.
 */
package com.melnevik.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.DeviceListActivity;
import com.melnevik.smart.activitys.EditDeviceActivity;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.widgets.CustomerSpinner;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Add a device (register confirm, 162) and edit one. */
public class DeviceEditTest extends DeviceTestBase {

	@Test
	public void addsADeviceAfterARefusedRegistration() {
		// The list starts empty. `deviceList` logs in first, which `hostRadios` needs because it
		// waits for the host record created after login.
		ActivityController<DeviceListActivity> dla = deviceList(0);
		hostRadios(0x01);
		dla.get().findViewById(R.id.addnew).performClick();
		EditDeviceActivity eda = child(dla, EditDeviceActivity.class).get();
		((EditText) eda.findViewById(R.id.ed_devname)).setText("Lamp");
		// Saving asks for the registration confirmation before anything is stored.
		eda.findViewById(R.id.addnew).performClick();
		waitForDialog(app.getString(R.string.confirm_register_device));
		// The host refuses the registration.
		eda.onSendCmdAnswer(1, host.getGuid(), "", (short) 162, (short) 162);
		// The refusal only shows the fail toast, and the edit screen stays open.
		waitForToast(R.string.fail);
		assertFalse(eda.isFinishing());

		// OK on the latest dialog closes the screen. `back` waits for it to finish and hands its
		// result to the list.
		press(R.id.widget_notice_ok);
		back(dla, eda);
		assertEquals(Arrays.asList("Lamp"), rows(devices(dla.get())));
		assertEquals("Lamp", storedDevices().get(0).name);
		// Reads the first ten host records and checks that "Lamp" is stored with the expected
		// field values.
		assertTrue(host.answer(138, "[138,[1,10]]").contains("\"Lamp\",1,0,128,0"));
	}

	@Test
	public void editKeepsTheStoredSubtype() throws Exception {
		hostDevice("Hall switch", 129, 1);
		// As after the app starts, the last type position is 0; the switch is at 1. The
		// spinners report a selection after layout, as on a device (not inside setSelection).
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// Uses reflection to set the static `lasttypeindex` to 0; the `null` target works because
		// the field is static. This gives a last type position that differs from the switch's
		// position.
		Field last = EditDeviceActivity.class.getDeclaredField("lasttypeindex");
		last.setAccessible(true);
		last.setInt(null, 0);
		ActivityController<DeviceListActivity> dla = deviceList(1);
		// Opens the edit screen through the edit button of the first row, not through a row click.
		devices(dla.get()).getChildAt(0).findViewById(R.id.widget_dev_edit).performClick();
		EditDeviceActivity eda = child(dla, EditDeviceActivity.class).get();
		// The catalogue maps type 129, subtype 1, to the 2gang name, so the subtype spinner must
		// still show the stored subtype.
		assertEquals(app.getString(R.string.devtype_sub_2gang), ((Spinner) eda.findViewById(R.id.spinner_devsubtype)).getSelectedItem());
		((EditText) eda.findViewById(R.id.ed_devname)).setText("Hall");
		eda.findViewById(R.id.addnew).performClick();
		waitForToast(R.string.ok);
		back(dla, eda);
		assertEquals(Arrays.asList("Hall"), rows(devices(dla.get())));
		DeviceSensor stored = storedDevices().get(0);
		// After renaming, the stored subtype stays 1 and the node 2.
		assertEquals(1, stored.subType);
		assertEquals(2, stored.node);
		// The host record also carries the new name with the unchanged subtype and node fields.
		assertTrue(host.answer(138, "[138,[1,10]]").contains("\"Hall\",1,0,129,1,0,0,0,0,0,2,"));
	}

	@Test
	public void editKeepsTheLearnedKeysOfARemote() {
		int index = hostDevice("Aircon", 133, 0);
		// Rewrites the host record so that it carries the learned-key string "2a" before the list
		// syncs.
		host.answer(140, "[140,[\"Aircon\"," + index + ",0,133,0,0,512,0,0,0,1,0,0,\"2a\"]]");
		ActivityController<DeviceListActivity> dla = deviceList(1);
		devices(dla.get()).getChildAt(0).findViewById(R.id.widget_dev_edit).performClick();
		EditDeviceActivity eda = child(dla, EditDeviceActivity.class).get();
		((EditText) eda.findViewById(R.id.ed_devname)).setText("Bedroom");
		eda.findViewById(R.id.addnew).performClick();
		waitForToast(R.string.ok);
		// Saving only a new name still keeps "2a", both in the local table and, on the next line,
		// on the host.
		assertEquals("2a", storedDevices().get(0).priv);
		assertTrue(host.answer(138, "[138,[1,10]]").contains("\"Bedroom\"," + index + ",0,133,0,0,512,0,0,0,1,0,\"2a\""));
	}

	@Test
	public void opensInInfraredRemoteEditMode() {
		login(USER);
		// Opens the screen directly with the mode extra and no list. The type spinner must then
		// list only the catalogue's infrared remote types.
		EditDeviceActivity eda = Robolectric.buildActivity(EditDeviceActivity.class,
				new Intent(app, EditDeviceActivity.class).putExtra("mode", "EDIT_INFRARED_REMOTE_MODE")).setup().get();
		assertEquals(MyAppContext.device_type_list.getInfraredRemoteTypeName(), ((CustomerSpinner) eda.findViewById(R.id.spinner_devtype)).getList());
	}

	/**
	 * Clears the spinner property after each test, so later tests get the default spinner
	 * selection behaviour.
	 */
	@After
	public void spinnersAsBefore() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}
}

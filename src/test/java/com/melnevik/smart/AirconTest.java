package com.melnevik.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.ControllerAirconditionActivity;
import com.melnevik.smart.activitys.DeviceListActivity;
import com.melnevik.smart.data.DeviceSensor;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The air-conditioner remote: learn, use and clear keys. */
public class AirconTest extends DeviceTestBase {

	private ControllerAirconditionActivity caa;

	/** Taps an unlearned key, answers "learn" and waits until the host's learned-key notice is shown. */
	private void learn(int key, final int mask) {
		// An unlearned key shows a notice instead of sending; OK on it starts learning, and the
		// wait ends when the stored mask equals the expected one.
		caa.findViewById(key).performClick();
		assertTrue(dialogText(R.id.widget_notice_content).startsWith(app.getString(R.string.keyneedtolearn)));
		press(R.id.widget_notice_ok);
		waitFor("the key learned", new Callable<Boolean>() {
			public Boolean call() {
				return storedDevices().get(0).mask == mask;
			}
		});
		// Once the key is learned, the prompt to trigger the remote's key must be gone.
		assertFalse(shownDialog(R.string.pleasetriggerirkey).isShowing());
	}

	@Test
	public void learnsUsesAndClearsKeys() {
		int index = hostDevice("Aircon", 133, 0);
		ActivityController<DeviceListActivity> dla = deviceList(1);
		devices(dla.get()).performItemClick(null, 0, 0);
		caa = child(dla, ControllerAirconditionActivity.class).get();
		Button preset1 = (Button) caa.findViewById(R.id.bt_temp1);

		// "On" first, then preset 1 at 28 degrees: its code is the first of priv.
		learn(R.id.rb_poweron, 0x002);
		caa.findViewById(R.id.bt_inc_temp).performClick();
		caa.findViewById(R.id.bt_inc_temp).performClick();
		// Mask 0x042 is 0x002 from "On" plus 0x040 for preset 1, the bit that is left once "On" is
		// cleared below.
		learn(R.id.bt_temp1, 0x042);
		assertEquals("28℃", preset1.getText().toString());
		assertEquals("2a", storedDevices().get(0).priv);

		caa.findViewById(R.id.bt_dec_temp).performClick();
		preset1.performClick();
		waitForToast(R.string.ok);

		caa.findViewById(R.id.rb_poweron).performLongClick();
		// Item 1 of the long-press menu clears the key; only bit 0x040 remains, and priv is
		// unchanged.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor("on cleared", new Callable<Boolean>() {
			public Boolean call() {
				return storedDevices().get(0).mask == 0x040;
			}
		});
		assertEquals("2a", storedDevices().get(0).priv);
		// The host's page shows the same state: 64 is 0x040, followed by priv "2a".
		assertTrue(host.answer(138, "[138,[1,10]]").contains("\"Aircon\"," + index + ",0,133,0,0,0,0,0,0,1,64,\"2a\""));

		caa.findViewById(R.id.backtolast).performClick();
		back(dla, caa);
		// After going back, the list row carries the cleared mask as well.
		DeviceSensor shown = (DeviceSensor) devices(dla.get()).getItemAtPosition(0);
		assertEquals(0x040, shown.mask);
	}
}

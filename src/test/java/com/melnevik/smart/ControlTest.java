/*
 * Drives the device control screens under Robolectric. One test opens the TV remote screen and
 * checks that it shows only its title. The other seeds three devices on the host, opens the first
 * from the device list, picks a node and sends an action. It then returns to the list and opens
 * the second device, whose state line it follows through the app's own actions and a notice about
 * another device. The test relies on the base class's `host`, `app`, `deviceList` and `child`
 * helpers, and uses `tap` and `waitForState` for the clicks and waits.
 */
package com.melnevik.smart;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.DeviceListActivity;
import com.melnevik.smart.activitys.FitDeviceTypeActivity;
import com.melnevik.smart.activitys.FitDeviceTypeBidirectionalActivity;
import com.melnevik.smart.remotes.TvRemoteActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowView;

/** Control a device from the device list (FitDeviceTypeActivity and the two-way screen); the TV remote screen. */
public class ControlTest extends DeviceTestBase {

	/**
	 * Clicks the child of `ll_actions` whose label equals `action`. Every child is cast to
	 * `TextView`, so that layout may hold only text views. If no label matches, the test fails
	 * with the missing action named.
	 */
	private static void tap(Activity screen, String action) {
		ViewGroup actions = (ViewGroup) screen.findViewById(R.id.ll_actions);
		for (int i = 0; i < actions.getChildCount(); i++) {
			if (action.equals(((TextView) actions.getChildAt(i)).getText().toString())) {
				actions.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no action " + action);
	}

	/**
	 * Polls through `waitFor` until the view's text equals `text` exactly. A substring match does
	 * not count.
	 */
	private static void waitForState(final TextView state, final String text) {
		waitFor("state " + text, new Callable<Boolean>() {
			public Boolean call() {
				return state.getText().toString().equals(text);
			}
		});
	}

	@Test
	public void tvRemoteShowsItsScreen() {
		Activity tv = Robolectric.buildActivity(TvRemoteActivity.class).setup().get();
		// Compares the trimmed text of the whole content view, so the screen may show nothing but
		// the title.
		assertEquals(app.getString(R.string.lbl_tv_remote), ShadowView.innerText(tv.findViewById(android.R.id.content)).trim());
	}

	@Test
	public void controlsADeviceAndShowsTheStateOfATwoWayOne() {
		hostDevice("Relay", 131, 1);
		// The socket's index is kept because the notice sent below names the next index, `socket +
		// 1`, as the third device.
		int socket = hostDevice("Socket", 140, 0);
		hostDevice("Other socket", 140, 0);
		// `deviceList(3)` returns only once the list shows three rows and the done toast appeared.
		ActivityController<DeviceListActivity> dla = deviceList(3);
		devices(dla.get()).performItemClick(null, 0, 0);
		// `child` pauses the list and checks that position 0 started `FitDeviceTypeActivity`.
		ActivityController<FitDeviceTypeActivity> screen = child(dla, FitDeviceTypeActivity.class);
		Activity relay = screen.get();
		assertEquals(View.VISIBLE, relay.findViewById(R.id.ll_node).getVisibility());
		Spinner nodes = (Spinner) relay.findViewById(R.id.sp_node);
		// The node row is visible, and the spinner is expected to offer four entries for this type
		// and subtype. Index 3 picks the last of them.
		assertEquals(4, nodes.getCount());
		nodes.setSelection(3);
		tap(relay, app.getString(R.string.devtype_act_on));
		waitForToast(R.string.ok);

		// Pausing the child and resuming the list stands for returning from the screen, because
		// `child` left the list paused.
		screen.pause();
		dla.resume();
		devices(dla.get()).performItemClick(null, 1, 1);
		Activity socketScreen = child(dla, FitDeviceTypeBidirectionalActivity.class).get();
		TextView state = (TextView) socketScreen.findViewById(R.id.tv_state);
		String off = app.getString(R.string.automation_state, app.getString(R.string.devtype_act_off));
		String on = app.getString(R.string.automation_state, app.getString(R.string.devtype_act_on));
		// The state line must first read off, before any action is sent.
		waitForState(state, off);
		tap(socketScreen, app.getString(R.string.devtype_act_on));
		waitForState(state, on);
		// Another device's state never shows here.
		final List<String> shown = new ArrayList<String>();
		// Records every text the state line takes from here on, so any change caused by the other
		// device's notice would show up.
		state.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		// Sends the app a notice that names index `socket + 1` and "Other socket", the third
		// seeded device, not the one shown.
		host.notifyApp("[170,[2,[140,0," + (socket + 1) + ",\"Other socket\",0]]]");
		tap(socketScreen, app.getString(R.string.devtype_act_off));
		waitForState(state, off);
		// Only the off text from the tap was recorded, so the notice about the other device never
		// reached this screen.
		assertEquals(Arrays.asList(off), shown);
	}
}

/*
 * Tests MainActivity against the test host. It covers the arm-state buttons and the state line,
 * switching hosts, the QR-code screen with unbinding and family members, host notifications shown
 * as toasts and dialogs, the monitor and community buttons, and the error paths of sending a
 * command. open() logs USER in and builds the main screen. The static text, shows, toast and
 * dialogSays helpers build the conditions that waitFor polls, and other test classes reuse USER
 * and text.
 */
package com.melnevik.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnevik.device.NotifyParser;
import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.Alarmservice;
import com.melnevik.smart.activitys.Constant;
import com.melnevik.smart.activitys.MainActivity;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.activitys.ShowCommunityInfoActivity;
import com.melnevik.smart.activitys.ShowQrCodeActivity;
import com.melnevik.smart.broadcast.TsvBroadcastReceiver;
import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smart.fragments.BaseFragment;
import com.melnevik.smart.xmlparser.XmlParserBySax;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tsvClient.pkg.clientJNI;

/** The main page, host messages on the main screen, the monitor tab. */
public class MainPageTest extends AppTestBase {
	/**
	 * The account used here and by FamilyCameraTest, LockTest and HistoryTest.
	 */
	static final String USER = "13800000001";

	private MainActivity open() {
		login(USER);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * A condition for waitFor: the TextView id in a shows exactly s.
	 */
	static Callable<Boolean> shows(final Activity a, final int id, final String s) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text(a, id).equals(s);
			}
		};
	}

	static Callable<Boolean> toast(final String s) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Calling equals on s means a null latest text, as after ShadowToast.reset() with
				// no toast since, simply reads as false.
				return s.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	/** The content of the latest MyNoticeDialog, once it is showing. */
	static Callable<Boolean> dialogSays(final String s) {
		return new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				TextView t = d == null ? null : (TextView) d.findViewById(R.id.widget_notice_content);
				// The text must match while the dialog is still showing, so an earlier dismissed
				// dialog with the same text does not count.
				return d.isShowing() && t != null && t.getText().toString().equals(s);
			}
		};
	}

	@Test
	public void showsHostStateAndArms() {
		MainActivity a = open();
		waitFor("disarmed", shows(a, R.id.tv_host_state, app.getString(R.string.disarm)));
		assertEquals(host.getName(), text(a, R.id.tv_host_name));
		assertEquals(app.getString(R.string.main_online), text(a, R.id.tv_host_online));
		a.findViewById(R.id.bt_awayarm).performClick();
		waitFor("away armed", shows(a, R.id.tv_host_state, app.getString(R.string.awayarm)));
		waitForToast(R.string.ok);
		// After awayarm, the host's answer to 100 starts with state 1.
		assertTrue(host.answer(100, "").startsWith("[100,[1,"));
		MyAppContext.lanIpaddr = "10.0.0.9"; // the host found on the LAN: commands go there
		try {
			ShadowToast.reset();
			a.findViewById(R.id.bt_disarm).performClick();
			waitForToast(R.string.ok);
			// A disarm sent by the LAN route leaves the host at state 3.
			assertTrue(host.answer(100, "").startsWith("[100,[3,"));
		} finally {
			// Cleared in finally, so a failing check does not leave later tests sending to the LAN
			// address.
			MyAppContext.lanIpaddr = null;
		}
		// Armed elsewhere: the host's 170 notification alone updates the page.
		host.answer(101, "[101,[2]]");
		waitFor("home armed", shows(a, R.id.tv_host_state, app.getString(R.string.stayarm)));
	}

	/** A page change before the service exists and a learn result with no current host. */
	@Test
	public void mainPageWithoutServiceOrCurrentHost() throws Exception {
		MainActivity a = open();
		// Clears Alarmservice's static instance by reflection, so the page changes run as if the
		// service did not exist yet.
		Field instance = Alarmservice.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		ViewPager pager = (ViewPager) a.findViewById(R.id.main_content_viewpager);
		// There are no assertions: the test passes as long as these calls and the notification
		// below throw nothing.
		for (int page : new int[] { 0, 1, 0, 1 }) {
			pager.setCurrentItem(page);
		}
		// Removing the host leaves no current host when the learn result arrives.
		app.removeDevNodeFromList(host.getGuid());
		NotifyParser.GetInstance().onDeviceNotify(host.getGuid(), "[170,[4,[1,\"Z1\",0]]]");
	}

	@Test
	public void picksTheCurrentHost() {
		DeviceNode second = new DeviceNode();
		second.setGUID("SECONDHOST0002");
		second.setDeviceName("Second host");
		second.setOnline("1");
		MainActivity a = open();
		// The host is added after the screen opened, and the host picker still lists it as item 1.
		app.addNodeToDevList(second);
		a.findViewById(R.id.tv_host_name).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("SECONDHOST0002", app.getCurrentNode().getGUID());
		assertEquals("Second host", text(a, R.id.tv_host_name));
	}

	@Test
	public void showsQrCodeAndUnbinds() {
		MainActivity a = open();
		a.findViewById(R.id.tv_qrcode).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		ShowQrCodeActivity q = Robolectric.buildActivity(ShowQrCodeActivity.class, i).setup().get();
		assertEquals(host.getName(), text(q, R.id.qrcode_show_contents_textview));
		assertNotNull(((ImageView) q.findViewById(R.id.qrcode_show_imageview)).getDrawable());
		q.findViewById(R.id.release_binding_button).performClick();
		waitForToast(R.string.ok);
		// Releasing the binding closes the screen and leaves no current host.
		assertTrue(q.isFinishing());
		assertNull(app.getCurrentNode());
		// Unbinding USER a second time returns 0xE112, so the release reached the server.
		assertEquals(0xE112, clientJNI.TSV_C_UnBindDeviceFromUser(app.hLoginId, host.getGuid(), USER, 1, 5000));
	}

	/** The QR-code screen lists the host's members; Unbind another, set your own relation. */
	@Test
	public void qrCodeScreenListsFamilyMembers() {
		final String other = "13800000002";
		LoginTest.register(other);
		MainActivity a = open();
		a.findViewById(R.id.tv_qrcode).performClick();
		ShowQrCodeActivity q = Robolectric.buildActivity(ShowQrCodeActivity.class, shadowOf(a).getNextStartedActivity())
				.setup().get();
		final ListView members = (ListView) q.findViewById(R.id.family_member_listview);
		// The two members are USER and the account registered above.
		assertEquals(2, members.getCount());
		// Row 0's button unbinds the other account; afterwards the only row left is USER's, whose
		// button sets a relation.
		memberRow(members, 0).findViewById(R.id.family_member_power_button).performClick();
		waitForToast(R.string.ok);
		assertEquals(1, members.getCount());
		assertEquals(0xE112, clientJNI.TSV_C_UnBindDeviceFromUser(app.hLoginId, host.getGuid(), other, 0, 5000));

		memberRow(members, 0).findViewById(R.id.family_member_power_button).performClick();
		Dialog entry = ShadowDialog.getLatestDialog();
		((EditText) entry.findViewById(R.id.widget_entry_text)).setText("Dad");
		entry.findViewById(R.id.widget_entry_ok).performClick();
		waitFor("the new relation", new Callable<Boolean>() {
			public Boolean call() {
				return text(memberRow(members, 0), R.id.family_member_name_textview).equals("Dad");
			}
		});
		String list = Constant.DEVICELIST_FILEPATH + "members.xml";
		clientJNI.TSV_C_Request_DeviceList(app.hLoginId, 0, list);
		// Reads the relation back from the server's device list, taking the first host and its
		// first member.
		assertEquals("Dad", new XmlParserBySax().parseDeviceList(list).get(0).getMembers().get(0).getRelation());
	}

	/**
	 * Builds the row from the adapter instead of reading a laid-out child, so it reflects the
	 * list's current data.
	 */
	private static View memberRow(ListView members, int i) {
		return members.getAdapter().getView(i, null, members);
	}

	@Test
	public void showsHostMessages() {
		MainActivity a = open();
		String g = host.getGuid();
		host.notifyApp("[170,[5,[3,\"Hall\"]]]");
		// The toast masks the GUID to its first character, "**" and its last four characters: a
		// GUID ABCDEFGH1234 shows as A**1234.
		waitFor("test zone toast", toast(g.charAt(0) + "**" + g.substring(g.length() - 4) + ":"
				+ app.getString(R.string.zone_no) + ":3 " + app.getString(R.string.name) + ":Hall"));
		host.notifyApp("[170,[6,[4,\"Window\"]]]");
		waitFor("smart zone dialog", dialogSays(g + " " + app.getString(R.string.need_check_smartzone) + "\r\n"
				+ app.getString(R.string.zone_no) + "4 Window"));
		// Upgrade progress [0,0,40] gives a 40% toast, and [1,3,100] below gives the done dialog.
		host.notifyApp("[170,[8,[0,0,40]]]");
		waitFor("upgrade toast", toast(app.getString(R.string.upgradefw) + " : 40%"));
		host.notifyApp("[170,[8,[1,3,100]]]");
		waitFor("upgrade done", dialogSays(app.getString(R.string.upgradevocie) + app.getString(R.string.done)));
		final boolean[] learned = new boolean[1];
		TsvBroadcastReceiver.setNewSensorDeviceListener(new TsvBroadcastReceiver.IonNewSensorDeviceListener() {
			public void onNewSensorDevice(int cmd, int devNo, String name1, String name2, boolean ok) {
				// Only a result for device 2, named Door, with ok set counts as learned.
				learned[0] = cmd == 2 && devNo == 2 && "Door".equals(name1) && ok;
			}
		});
		host.notifyApp("[170,[4,[2,\"Door\",0]]]");
		waitFor("learn result", new Callable<Boolean>() {
			public Boolean call() {
				return learned[0];
			}
		});
		// Cleared so the static listener does not reach later tests.
		TsvBroadcastReceiver.setNewSensorDeviceListener(null);
	}

	@Test
	public void monitorTabStartsTheCameraApp() {
		MainActivity a = open();
		// Makes starting an activity fail when nothing resolves it, so without the camera app the
		// click shows the install toast.
		shadowOf(app).checkActivities(true);
		a.findViewById(R.id.ll_monitor).performClick();
		assertEquals(app.getString(R.string.toast_install_camera), ShadowToast.getTextOfLatestToast());
		ComponentName cam = new ComponentName("com.yoosee", "com.jwkj.activity.LoginActivity");
		// Once the camera app's login component is known to the package manager, the image click
		// starts it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(cam);
		a.findViewById(R.id.imv_monitor).performClick();
		assertEquals(cam, shadowOf(a).getNextStartedActivity().getComponent());
	}

	/** The community button opens the host's notice (223). */
	@Test
	public void showsCommunityNotice() {
		MainActivity a = open();
		a.findViewById(R.id.ll_community).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		Activity c = Robolectric.buildActivity(ShowCommunityInfoActivity.class, i).setup().get();
		// The notice is the first quoted string in the host's answer to 223.
		String notice = host.answer(223, "").split("\"")[1];
		waitFor("notice", shows(c, R.id.tv_community_info, notice));
	}

	/**
	 * BaseFragment.sendXmlCmd: with no answer the wait dialog times out with a fail toast; an
	 * offline host gets no command and an offline toast; with no host nothing happens.
	 */
	@Test
	public void commandErrorPaths() {
		MainActivity a = open();
		waitFor("disarmed", shows(a, R.id.tv_host_state, app.getString(R.string.disarm)));
		// With the notification listener and every fragment's answer listener removed, no answer
		// reaches the page.
		clientJNI.removeDeviceNotifyListener(NotifyParser.GetInstance());
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			clientJNI.removeDispatchTextAnswerListener((BaseFragment) f);
		}
		a.findViewById(R.id.bt_awayarm).performClick();
		// Advances nine seconds of main-looper time so the wait dialog runs out.
		ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
		waitForToast(R.string.fail);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		app.getCurrentNode().setOnline("0");
		a.findViewById(R.id.bt_disarm).performClick();
		waitForToast(R.string.offline);
		// With no host left, the click neither sends anything nor shows a toast.
		app.removeDevNodeFromList(host.getGuid());
		ShadowToast.reset();
		a.findViewById(R.id.bt_stayarm).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(ShadowToast.getTextOfLatestToast());
		// The host is still at state 1 from the first awayarm, so neither the offline disarm nor
		// the hostless stayarm reached it.
		assertTrue(host.answer(100, "").startsWith("[100,[1,"));
	}
}

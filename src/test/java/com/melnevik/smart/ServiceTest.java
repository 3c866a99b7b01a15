/*
 * Drives Alarmservice, the device-list parser and TsvBroadcastReceiver through the app and service
 * that AppTestBase provides, with host replies scripted by host.answer. The two login tests first
 * store an account under the iwt_login_set preferences and set a network name. Only then do they
 * report a login state to the service, and they wait on client state because the result arrives
 * asynchronously. The host-status test records the codes its listener receives, in order. The
 * broadcast test registers a static listener and clears it again in finally.
 */
package com.melnevik.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.melnevik.smart.activitys.Alarmservice;
import com.melnevik.smart.broadcast.TsvBroadcastReceiver;
import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smart.sql.HostDatabase;
import com.melnevik.smart.xmlparser.XmlParserBySax;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import tsvClient.pkg.clientJNI;

/** Alarmservice's re-login and host status; the device-list file; the TSV_NEW_ZONE broadcast. */
public class ServiceTest extends AppTestBase {

	@Test
	public void lostSessionLogsInAgainWithTheStoredAccount() {
		// Registers the account so that the name and password stored in the preferences can log in
		// again.
		LoginTest.register("hank");
		app.getSharedPreferences("iwt_login_set", Context.MODE_PRIVATE).edit().putString("username", "hank")
				.putString("password", "pw").commit();
		// The app is marked logged in, so the false state reported below is a lost session and not
		// a first login.
		app.setLogin(true);
		service.get().onNetWorkChange("HomeNet");
		service.get().onLoginSate(0, false);
		// Waiting for the host status lets the whole re-login finish, so the checks below see the
		// new session and nothing reaches a later test.
		StartTest.awaitHostStatus(app);
		assertTrue(app.isLogin());
		// TSV_C_LoginIsValid returns 1 for a live session; app.hLoginId now holds the handle the
		// re-login produced.
		assertEquals(1, clientJNI.TSV_C_LoginIsValid(app.hLoginId));
		assertEquals("hank", app.getLoginUserId());
	}

	/** An online login state starts no login, so a later drop logs in again at once. */
	@Test
	public void onlineLoginStateStartsNoLogin() throws Exception {
		login("hank");
		app.getSharedPreferences("iwt_login_set", Context.MODE_PRIVATE).edit().putString("username", "hank")
				.putString("password", "pw").commit();
		service.get().onNetWorkChange("HomeNet");
		service.get().onLoginSate(app.hLoginId, true);
		// The pause lets the service act on the online state before the session is logged out
		// beneath it.
		Thread.sleep(300);
		clientJNI.TSV_C_LogOut(app.hLoginId);
		// The session is ended on the client and then reported offline; waitFor polls until
		// app.hLoginId is valid again.
		service.get().onLoginSate(0, false);
		waitFor("a new session", new Callable<Boolean>() {
			public Boolean call() {
				return clientJNI.TSV_C_LoginIsValid(app.hLoginId) == 1;
			}
		});
	}

	/** getHostStatus tells its listeners 203 (no host), 200 (read or already read), 202 (offline), 201 (failed). */
	@Test
	public void hostStatusCodes() {
		// Synchronized because the listener is called asynchronously while the test thread polls
		// the list's size.
		final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
		Alarmservice s = service.get();
		s.addIPullMessageDoneListener(new Alarmservice.IPullMessageFromDeviceDone() {
			public void onPullMessageDone(int errorCode) {
				codes.add(errorCode);
			}
		});
		// Called before any login, when there is no current host, so the first code recorded is
		// 203.
		s.getHostStatus();
		login("ivy");
		awaitCodes(codes, 2);
		DeviceNode node = app.getCurrentNode();
		assertEquals(3, node.getAlarmCenterParam().getHostStatus());
		assertEquals("TSV011-2", new HostDatabase().getHostRecord(app, host.getGuid()).getProduct_type());

		// Scripts the host's next reply so that a fresh read gives status 1; the read already done
		// is still cached.
		host.answer(101, "[101,[1]]");
		// The status is already read, so the call returns 0 and reports 200 at once without asking
		// the host, and the list holds three codes straight away.
		assertEquals(0, s.getHostStatus());
		assertEquals("answered at once, not asked again", 3, codes.size());
		// After the reset, the call asks the host again and picks up status 1 from the scripted
		// reply as the fourth code.
		app.resetAllDeviceConfig();
		s.getHostStatus();
		awaitCodes(codes, 4);
		assertEquals(1, node.getAlarmCenterParam().getHostStatus());

		app.resetAllDeviceConfig();
		// With the node offline during the call, the fifth code is 202; the node goes back online
		// before the next step.
		node.setOnline("0");
		s.getHostStatus();
		node.setOnline("1");
		// A dispatch answer with both shorts at 100 ends the pending read as failed, which gives
		// 201 as the sixth code.
		s.onDispatchTextAnswer(1, host.getGuid(), "", (short) 100, (short) 100);
		awaitCodes(codes, 6);
		assertEquals(Arrays.asList(203, 200, 200, 200, 202, 201), codes);
	}

	/**
	 * Polls until at least n codes have arrived; a late extra code does not stall the wait, and
	 * the final list comparison catches it.
	 */
	private static void awaitCodes(final List<Integer> codes, final int n) {
		waitFor(n + " status codes", new Callable<Boolean>() {
			public Boolean call() {
				return codes.size() >= n;
			}
		});
	}

	@Test
	public void deviceListFile() throws Exception {
		File f = new File(app.getFilesDir(), "list.xml");
		// Device A has every attribute and an escaped ampersand; device B has no online attribute,
		// which the parser must read as "0".
		write(f, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DeviceList>"
				+ "<Device id=\"A\" name=\"Hall &amp; door\" online=\"1\" admin=\"1\" relation=\"dad\" />"
				+ "<Device id=\"B\" name=\"Shop\" admin=\"0\" /></DeviceList>");
		List<DeviceNode> l = new XmlParserBySax().parseDeviceList(f.getPath());
		assertEquals(2, l.size());
		assertEquals("Hall & door", l.get(0).getDeviceName());
		assertTrue(l.get(0).isAdmin() && "1".equals(l.get(0).getOnline()) && "dad".equals(l.get(0).getRelation()));
		assertEquals("B", l.get(1).getGUID());
		assertTrue("no online is offline", !l.get(1).isAdmin() && "0".equals(l.get(1).getOnline()));
		// The root element is left unclosed, and the parser returns an empty list, not the one
		// device it began.
		write(f, "<DeviceList><Device id=\"C\" />");
		assertEquals("broken", 0, new XmlParserBySax().parseDeviceList(f.getPath()).size());
		// A path that does not exist also gives an empty list rather than an exception.
		assertEquals("missing", 0, new XmlParserBySax().parseDeviceList(f.getPath() + "x").size());
	}

	/**
	 * Replaces any earlier contents of f with the text encoded as UTF-8.
	 */
	private static void write(File f, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void newZoneBroadcastReachesTheListener() {
		final List<String> heard = new ArrayList<String>();
		// The listener is a static field of the receiver, so the finally block sets it back to
		// null to keep it from later tests.
		TsvBroadcastReceiver.setNewSensorDeviceListener(new TsvBroadcastReceiver.IonNewSensorDeviceListener() {
			public void onNewSensorDevice(int cmd, int devNo, String name1, String name2, boolean isSuccess) {
				heard.add(cmd + " " + devNo + " " + name1 + " " + name2 + " " + isSuccess);
			}
		});
		try {
			// Status 0 sends zone 7 and status 1 sends zone 8, so the two deliveries can be told
			// apart in what the listener heard.
			for (int status = 0; status < 2; status++) {
				app.sendBroadcast(new Intent(TsvBroadcastReceiver.ACTION_NEW_ZONE).putExtra("cmd", 2)
						.putExtra("zoneNo", 7 + status).putExtra("zoneName", "Hall").putExtra("deviceId", "H1")
						.putExtra("status", status));
			}
			// Broadcasts run on the main looper; idling it delivers both before the check.
			ShadowLooper.idleMainLooper();
			// Status 0 arrives as success and 1 as failure; each entry is cmd, zone number, zone
			// name and device id, in that order.
			assertEquals(Arrays.asList("2 7 Hall H1 true", "2 8 Hall H1 false"), heard);
		} finally {
			TsvBroadcastReceiver.setNewSensorDeviceListener(null);
		}
	}
}

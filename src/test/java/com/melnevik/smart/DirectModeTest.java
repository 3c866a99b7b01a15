/*
 * Tests direct mode, where the phone sits on the host's access point, and `MyAppContext`'s rules
 * for the current node. An SSID of "IWTAC_" plus the host GUID makes the splash open the main page
 * without logging in, and the host status then comes over the LAN. Alarm packets sent over UDP to
 * port 12901 come out as `TSV_ALARM` broadcasts. The static `lanIpaddr` and the app's direct mode
 * are shared across tests, so `leaveDirectMode` resets both after each one.
 */
package com.melnevik.smart;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.melnevik.smart.activitys.MainActivity;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.activitys.SplashActivity;
import com.melnevik.smart.broadcast.TsvBroadcastReceiver;
import com.melnevik.smart.data.DeviceNode;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Direct mode on the host's access point; MyAppContext's current-node and direct-mode rules. */
public class DirectModeTest extends AppTestBase {

	@After
	public void leaveDirectMode() {
		app.setDirectMode(null);
		MyAppContext.lanIpaddr = null;
	}

	@Test
	public void hostAccessPointOpensMainWithoutLogin() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// An SSID of the "IWTAC_" prefix plus the host GUID makes the app treat the network as
		// this host's access point.
		shadowOf(info).setSSID("IWTAC_" + host.getGuid());
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		StartTest.knownStart(app);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent main = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The splash enters direct mode without a login, and the current node is the host named by
		// the SSID.
		assertTrue(app.isLinkDirectly());
		assertFalse(app.isLogin());
		final DeviceNode node = app.getCurrentNode();
		assertEquals(host.getGuid(), node.getGUID());

		// with no cloud session, the host status can only come over the LAN (WifiIpc)
		host.answer(101, "[101,[2]]");
		// Waits until the LAN address is known, because the status request below has no other
		// route.
		waitFor("the LAN route", new Callable<Boolean>() {
			public Boolean call() {
				return MyAppContext.lanIpaddr != null;
			}
		});
		// Builds main from the intent the splash started.
		Robolectric.buildActivity(MainActivity.class, main).setup();
		waitFor("the host status", new Callable<Boolean>() {
			public Boolean call() {
				return node.getAlarmCenterParam().isGetHostStatusSuc();
			}
		});
		// The status read is 2, the value the host answered.
		assertEquals(2, node.getAlarmCenterParam().getHostStatus());
	}

	/** Location asked at start on the host's access point: once granted, only the main page opens. */
	@Test
	public void locationAnswerOnHostAccessPointSkipsLogin() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("IWTAC_" + host.getGuid());
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		StartTest.knownStart(app);
		// Denying location first makes the splash ask for it.
		shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION);
		// A registered user with auto-login saved would normally be logged in, so the checks below
		// show that direct mode skipped the login.
		LoginTest.register("jay");
		app.getSharedPreferences("iwt_login_set", Context.MODE_PRIVATE).edit().putString("username", "jay")
				.putString("password", "pw").putBoolean("autologin", true).commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Grants the requested permission; the first activity started must be main.
		assertEquals(ACCESS_COARSE_LOCATION, StartTest.answerPermission(splash, true));
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// Gives queued work about half a second (50 rounds of 10 ms) to start a second screen or a
		// login. Neither may happen.
		for (int i = 0; i < 50; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(app.isLogin());
		assertTrue(app.isLinkDirectly());
	}

	/** A listener start while Wi-Fi is down leaves the next start free; device messages then arrive. */
	@Test
	public void deviceMessagesArriveOnceWifiIsUp() throws Exception {
		// Main is built while no Wi-Fi network is active, so the first start of the listener
		// happens with Wi-Fi down.
		app.setDirectMode(host.getGuid());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
		// Switching to "H2" after Wi-Fi comes up lets the listener start again, for the host the
		// alarm packet names.
		app.setDirectMode("H2");
		final DatagramSocket device = new DatagramSocket();
		final byte[] alarm = "[208,[1,0,0,0,\"Z1\",\"H2\",100,0,\"\"]]".getBytes();
		try {
			waitFor("the alarm broadcast", new Callable<Boolean>() {
				public Boolean call() throws Exception {
					// The packet is resent on every poll, because the listener may not be bound to
					// 12901 yet. Polling stops once a `TSV_ALARM` broadcast appears.
					device.send(new DatagramPacket(alarm, alarm.length, InetAddress.getByName("127.0.0.1"), 12901));
					for (Intent i : shadowOf(app).getBroadcastIntents()) {
						if ("com.melnevik.action.TSV_ALARM".equals(i.getAction())) {
							return true;
						}
					}
					return false;
				}
			});
		} finally {
			// Closes the socket and destroys main even when the wait fails, so no socket or
			// listener stays open.
			device.close();
			main.destroy();
		}
	}

	@Test
	public void currentNodeAndDirectModeRules() {
		// Without Wi-Fi the SSID reads as an empty string.
		assertEquals("no Wi-Fi", "", TsvBroadcastReceiver.getWIFISSID(app));
		login("ivy");
		StartTest.awaitHostStatus(app);
		DeviceNode listed = app.getCurrentNode();
		final List<Boolean> heard = new ArrayList<Boolean>();
		// Records each direct-link change the app reports.
		app.setLinkDirectListener(new MyAppContext.IOnLinkDirectChange() {
			public void onDirectLinkChange(boolean isLinkDirectly) {
				heard.add(isLinkDirectly);
			}
		});
		// Setting "AP1" twice must report only once, as the final list `[true, false]` shows.
		app.setDirectMode("AP1");
		app.setDirectMode("AP1");
		DeviceNode direct = app.getCurrentNode();
		assertEquals("AP1", direct.getGUID());
		// Neither a reset of the current host nor removal of the listed host may replace the
		// direct node.
		app.initCurrentDev();
		app.removeDevNodeFromList(host.getGuid());
		assertSame("a new list keeps the direct host current", direct, app.getCurrentNode());
		app.addNodeToDevList(listed);
		// Leaving direct mode reports false, returns to the listed node and clears the LAN
		// address.
		app.setDirectMode(null);
		assertEquals(Arrays.asList(true, false), heard);
		assertSame(listed, app.getCurrentNode());
		assertNull(MyAppContext.lanIpaddr);

		DeviceNode other = new DeviceNode();
		other.setGUID("H2");
		app.addNodeToDevList(other);
		// Removing the current host picks the first remaining one. Once none remain, the current
		// node is null.
		app.removeDevNodeFromList(host.getGuid());
		assertSame("the first remaining", other, app.getCurrentNode());
		app.removeDevNodeFromList("H2");
		assertNull(app.getCurrentNode());
		app.addNodeToDevList(listed);
		app.addNodeToDevList(other);
		// With no previous choice, `initCurrentDev` takes the first listed node. After
		// `setCurrentNode("H2")` it keeps H2.
		app.initCurrentDev();
		assertSame(listed, app.getCurrentNode());
		app.setCurrentNode("H2");
		app.initCurrentDev();
		assertSame("the previous current host stays", other, app.getCurrentNode());

		// a network change to a host's access point enters direct mode; losing the network leaves it
		app.setCurrentNode(host.getGuid());
		// A change to "IWTAC_H2" enters direct mode with a fresh node, not the listed one for H2.
		service.get().onNetWorkChange("IWTAC_H2");
		assertTrue(app.isLinkDirectly() && app.getCurrentNode() != other);
		// Losing the network leaves direct mode and logs out. The current node falls back to the
		// listed node of H2.
		service.get().onNetWorkChange(null);
		assertFalse(app.isLinkDirectly() || app.isLogin());
		assertSame("the listed node of that host", other, app.getCurrentNode());
	}
}

/*
 * Feeds raw notification strings to the NotifyParser instance, with one local listener registered
 * for every callback. A single log string then shows which strings reach which callback, with what
 * values, and which are dropped. A well-formed 208 event is also checked to go out as one
 * broadcast with a key=value payload. The second test calls Alarmservice.buildNotificationMessage
 * directly over a table of codes and compares each text with one built from string resources.
 */
package com.melnevik.smart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melnevik.device.NotifyParser;
import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.Alarmservice;

import java.util.List;

import org.junit.Test;

/** NotifyParser's reading of each notification, and the texts Alarmservice builds from events. */
public class NotifyRulesTest extends AppTestBase {

	@Test
	public void parsesEachSubtypeAndDropsMalformed() {
		// Each callback appends a tag and its arguments, so one comparison checks which callbacks
		// fired, their order and their values.
		final StringBuilder log = new StringBuilder();
		class L implements NotifyParser.IOnHostStatusChanged, NotifyParser.IOnRelayStatusChanged,
				NotifyParser.IOnRegisterResult, NotifyParser.IOnLearnResult, NotifyParser.IOnTestZone,
				NotifyParser.IOnSmartZoneErr, NotifyParser.IOnResgiterIrkey, NotifyParser.IOnDeviceUpgrading {
			public void onHostStatusChanged(String d, int s) {
				// Only the host-status callback records the device id, showing that "D" is passed
				// through.
				log.append("arm " + d + s + ";");
			}

			public void onRelayStatusChanged(String d, int t, int k, int i, String n, int s) {
				log.append("relay " + t + k + i + n + s + ";");
			}

			public void onRegisterResult(String d, int i, int r, String n) {
				log.append("reg " + i + r + n + ";");
			}

			public void onLearnResult(String d, int i, int r, String n) {
				log.append("learn " + i + r + n + ";");
			}

			public void onTestZone(String d, int i, String n) {
				log.append("test " + i + n + ";");
			}

			public void onSmartZoneError(String d, int i, String n) {
				log.append("smart " + i + n + ";");
			}

			public void onRegisterIrKey(String d, int t, int i, int r) {
				log.append("key " + t + i + r + ";");
			}

			public void onDeviceUpgrading(String d, int t, int s, int p) {
				log.append("up " + t + s + p + ";");
			}
		}
		L l = new L();
		NotifyParser p = NotifyParser.GetInstance();
		p.addHostStatusChangeListener(l);
		p.setOnRelayStatusChangedListener(l);
		p.setOnRegisterResultListener(l);
		p.setOnLearnResultListener(l);
		p.setOnTestZoneListener(l);
		p.setSmartZonErrListener(l);
		p.setOnRegisterIrkeyListener(l);
		p.setOnDeviceUpgradingListener(l);
		// Of the three subtype-1 strings only value 2 yields an entry; 0 and 4 are absent from the
		// expected log, as are the seven malformed or unrelated strings from "not json" on.
		String[] in = { "[170,[1,[2]]]", "[170,[1,[0]]]", "[170,[1,[4]]]", "[170,[2,[140,0,3,\"Lamp\",1]]]",
				"[170,[3,[5,0,\"Siren\"]]]", "[170,[4,[2,\"Door\",0]]]", "[170,[5,[3,\"Hall\"]]]",
				"[170,[6,[4,\"Win\"]]]", "[170,[7,[2,6,1]]]", "[170,[8,[0,3,100]]]",
				"not json", "[170,[4]]", "[170,[4,[2,\"Door\"]]]", "[170,[9,[1]]]", "[99,[1]]", "[208,[1,2]]",
				"[170,[1,[\"x\"]]]" };
		for (String s : in) {
			p.onDeviceNotify("D", s);
		}
		// Each entry concatenates the parsed values, e.g. [140,0,3,"Lamp",1] gives "relay
		// 14003Lamp1".
		assertEquals("arm D2;relay 14003Lamp1;reg 50Siren;learn 20Door;test 3Hall;smart 4Win;key 261;up 03100;",
				log.toString());
		// Only a complete 208 event is broadcast, its nine values as key=value pairs.
		p.onDeviceNotify("D", "[208,[3,0,1,1,\"Z1\",\"D1\",100,0,\"\"]]");
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// A single broadcast over the whole test means the short "[208,[1,2]]" above sent none.
		assertEquals(1, sent.size());
		// The nine values map in order onto type, resv1, resv2, resv3, zoneName, devId, time, resv
		// and other; an empty last value gives "other=" with nothing after it.
		assertEquals("type=3;resv1=0;resv2=1;resv3=1;zoneName=Z1;devId=D1;time=100;resv=0;other=",
				new String(sent.get(0).getByteArrayExtra("payload")));
	}

	private String s(int id) {
		return app.getString(id);
	}

	@Test
	public void buildsEventTexts() {
		// Each row holds the first four arguments and the expected text for zone "Z", host "H" and
		// extra "E". Type 3 puts ":" after the zone, while type 4 appends directly to "Z". Rows
		// such as "2,9,0,0", "4,0,99,0" and "5,1,1,1" expect only the prefix.
		String[][] cases = {
				{ "1,1,0,0", "H\r\n" + s(R.string.sos) },
				{ "1,2,0,0", "H\r\n" + s(R.string.tamper) },
				{ "2,1,0,0", "H\r\n" + s(R.string.acpowerfailure) },
				{ "2,6,0,0", "H\r\n" + s(R.string.hostlowvolt) },
				{ "2,9,0,0", "H\r\n" },
				{ "3,0,1,1", "H\r\nZ:" + s(R.string.dooropen) + " " + s(R.string.alarm) },
				{ "4,0,15,0", "H\r\nZ" + s(R.string.lock_close) },
				{ "4,0,15,1", "H\r\nZ" + s(R.string.finger_unlock) + " ID:E" },
				{ "4,0,10,0", "H\r\nZ" + s(R.string.detector_remote) + ":" + s(R.string.awayarmpress) + " " },
				{ "4,0,11,8", "H\r\nZ" + s(R.string.detector_rfid) + ":" + s(R.string.processrfidkey) + "\r\nID = 2 " },
				{ "4,0,12,0", "H\r\nZ" + s(R.string.doorbellring) },
				{ "4,0,99,0", "H\r\nZ" },
				{ "5,1,1,1", "H\r\n" } };
		for (String[] c : cases) {
			String[] v = c[0].split(",");
			// The row's code string is the assertion message, so a failure names its case.
			assertEquals(c[0], c[1], Alarmservice.buildNotificationMessage(Integer.parseInt(v[0]), Integer.parseInt(v[1]),
					Integer.parseInt(v[2]), Integer.parseInt(v[3]), "Z", "H", "E"));
		}
	}
}

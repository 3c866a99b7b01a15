/*
 * Stand-in for the alarm host that the cloud SDK (clientJNI) and the LAN client (WifiIpc) talk
 * to. No host can be had here, so this plain in-memory host answers the app's commands from what
 * it keeps. It is part of the stand-ins for outside code, not of the app.
 */
package tsvClient.pkg;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * The one in-memory alarm host behind the clientJNI and WifiIpc stand-ins. answer() is a plain
 * table of commands over a few lists and values, in the shapes the app's parsers read and
 * build: request {@code [cmd,[params...]]} or "", reply {@code [cmd,[values...]]}, list pages
 * {@code [cmd,[[sum,start,count], item...]]}, a new object's index {@code [cmd,[index]]}.
 * <p>
 * Zones and devices are kept as page records
 * {@code [name,index,RoomID,type,subType,timeout,userFlag,baudrate,protocol,reserv,node,mask,priv]}.
 * Fingerprint locks are the zones of type 15. IR remotes (types 133 / 135) are devices that
 * belong to a transcoder (type 145). Shapes no parser elsewhere fixes: 139 answers
 * {@code [139,type,subType,[index,state]]} (getDeviceStatus); 0x89 on a two-way device (types
 * 140-144) sets its state to the control value and raises
 * {@code [170,[2,[type,subType,index,name,state]]]}; 164 answers {@code [164,[timerId]]}.
 * <p>
 * Its GUID comes from the system property "standin.host" (read when the host is first used).
 */
public class StandinHost {

	private static final String TAG = "StandinHost";
	private static final String DEFAULT_GUID = "STANDINHOST0001";

	private static StandinHost instance;

	private final String guid;
	private final String name = "Alarm host";

	private int armState;
	/**
	 * Settings by the command that reads them: 106 config, 115 auto-arm timers, 211 SIA, 213 CID,
	 * 216 alarm phones, 218 SMS numbers; and 224 host Wi-Fi, which is only set.
	 */
	private final Map<Integer, JSONArray> values = new HashMap<Integer, JSONArray>();
	private String notice;
	private final List<JSONArray> zones = new ArrayList<JSONArray>();
	private final List<JSONArray> devices = new ArrayList<JSONArray>();
	private final List<JSONArray> scenes = new ArrayList<JSONArray>();
	private final List<JSONArray> rules = new ArrayList<JSONArray>();
	/** Events of notification 208, newest first (169). */
	private final List<JSONArray> events = new ArrayList<JSONArray>();
	/** Person names of each fingerprint lock, by lock (zone) index; person n has index n-1. */
	private final Map<Integer, List<String>> persons = new HashMap<Integer, List<String>>();
	/** The transcoder of each IR remote, by remote (device) index. */
	private final Map<Integer, Integer> owner = new HashMap<Integer, Integer>();
	/** The state of each two-way device that has been controlled, by device index. */
	private final Map<Integer, Integer> state = new HashMap<Integer, Integer>();
	/** The device 134 added, which 162 keeps (1) or drops (0). */
	private int registering;

	private StandinHost(String guid) {
		this.guid = guid;
		reset();
	}

	public static synchronized StandinHost getInstance() {
		if (instance == null) {
			instance = new StandinHost(System.getProperty("standin.host", DEFAULT_GUID));
		}
		return instance;
	}

	public String getGuid() {
		return guid;
	}

	/** The host's name in the device list. */
	public String getName() {
		return name;
	}

	/**
	 * Puts the host back to its start state: disarmed, default settings, and a seed of what the
	 * app never creates itself (one fingerprint lock with two persons, a community notice, SIA and
	 * CID values, auto-arm timers). For tests, between test cases.
	 */
	public synchronized void reset() {
		try {
			armState = 3;
			// ringTime, callInRingTime, timezone, language, volume, messageVol, alarmVolume,
			// gsmVol, armDelay, alarmDelay (JsonParserCenterConfig)
			values.put(106, new JSONArray("[180,30,0,1,1,1,1,1,30,30]"));
			values.put(115, new JSONArray("[[31,22,0,7,0],[96,23,0,9,0],[0,0,0,0,0]]"));
			values.put(211, new JSONArray("[\"192.168.1.10\",7000,\"1234\",\"R1\",\"L1\",\"\",0,0,\"\",60]"));
			values.put(213, new JSONArray("[0,\"1234\",\"\",\"\"]"));
			values.put(216, new JSONArray("[\"\",\"\",\"\",\"\",\"\"]"));
			values.put(218, new JSONArray("[\"\",\"\",\"\",\"\",\"\"]"));
			values.put(224, new JSONArray("[\"\",\"\"]"));
			notice = "Welcome home. The estate office is open 9:00-17:00 on weekdays.";
			zones.clear();
			zones.add(new JSONArray("[\"Front door lock\",1,0,15,0,0,0,0,0,0,1,0,\"\"]"));
			persons.clear();
			persons.put(1, new ArrayList<String>(Arrays.asList("Person 1", "Person 2")));
			devices.clear();
			scenes.clear();
			rules.clear();
			events.clear();
			owner.clear();
			state.clear();
			registering = 0;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Answers one command. Returns the reply text, or null when the host gives no answer (an
	 * unknown command, a body it can't read, an object it doesn't have); the caller then reports a
	 * failure (errorCode 1).
	 */
	public synchronized String answer(int cmd, String text) {
		try {
			JSONArray p = text == null || text.isEmpty() ? new JSONArray() : new JSONArray(text).getJSONArray(1);
			int i;
			JSONArray r;
			List<JSONArray> list;
			switch (cmd) {
			case 100: // status, hostNumber, mcuVersion, wifiVersion, productName, rfFormat (433 MHz + 2.4 GHz)
				return reply(cmd, new JSONArray().put(armState).put("").put("1.0").put("1.0").put("TSV011-2").put(5));
			case 101:
				armState = p.getInt(0);
				notifyApp("[170,[1,[" + armState + "]]]");
				r = new JSONArray().put(2).put(armState == 1 ? 4 : armState == 2 ? 5 : 3).put(0).put(0).put("")
						.put(guid).put(System.currentTimeMillis() / 1000).put(0).put("");
				events.add(0, r);
				notifyApp(reply(208, r));
				return reply(cmd, new JSONArray().put(armState));
			case 102:
				return page(cmd, zones, p.getInt(0), p.getInt(1));
			case 103:
				set(zones, p);
				break;
			case 106:
			case 115:
			case 211:
			case 213:
			case 216:
			case 218:
				return reply(cmd, values.get(cmd));
			case 107: // sets of 106, 211, 213, 216, 218
			case 212:
			case 214:
			case 217:
			case 219:
				values.put(cmd - 1, p);
				break;
			case 109:
				values.put(115, p);
				break;
			case 224:
				values.put(224, p);
				break;
			case 131:
				remove(zones, p.getInt(0));
				persons.remove(p.getInt(0));
				break;
			case 134:
				registering = add(devices, record(p, next(devices), 0));
				return index(cmd, registering);
			case 136:
				drop(p.getInt(0));
				break;
			case 137: // [dev, control, node]
				r = find(devices, p.getInt(0));
				if (r.getInt(3) >= 140 && r.getInt(3) <= 144) {
					state.put(r.getInt(1), p.getInt(1));
					notifyApp(reply(170, new JSONArray().put(2).put(new JSONArray().put(r.getInt(3)).put(r.getInt(4))
							.put(r.getInt(1)).put(r.getString(0)).put(p.getInt(1)))));
				}
				break;
			case 138:
				return page(cmd, devices, p.getInt(0), p.getInt(1));
			case 139:
				r = find(devices, p.getInt(0));
				return new JSONArray().put(cmd).put(r.getInt(3)).put(r.getInt(4))
						.put(new JSONArray().put(r.getInt(1)).put(state.containsKey(r.getInt(1)) ? state.get(r.getInt(1)) : 0)).toString();
			case 140:
				set(devices, p);
				break;
			case 143:
			case 150:
				list = cmd == 143 ? scenes : rules;
				return index(cmd, add(list, p.put(1, next(list))));
			case 144:
				return page(cmd, scenes, p.getInt(0), p.getInt(1));
			case 148:
			case 154:
				list = cmd == 148 ? scenes : rules;
				list.set(list.indexOf(find(list, p.getInt(1))), p);
				break;
			case 151:
				return page(cmd, rules, p.getInt(0), p.getInt(1));
			case 152:
				remove(rules, p.getInt(0));
				break;
			case 156: // the host learns the new zone at once
				i = add(zones, record(p, next(zones), 0));
				learned(i, p.getString(0));
				return index(cmd, i);
			case 157: // learns a two-way socket
				i = next(devices);
				add(devices, new JSONArray("[\"Device " + i + "\"," + i + ",0,140,0,0,0,0,0,0,1,0,\"\"]"));
				learned(i, "Device " + i);
				break;
			case 160: // sensor, device, fingerprint, scene, ifthen
				return reply(cmd, new JSONArray().put(crc(zones)).put(crc(devices)).put(crc(locks()))
						.put(crc(scenes)).put(crc(rules)));
			case 162:
				if (p.getInt(0) == 0) {
					drop(registering);
				}
				return index(cmd, registering);
			case 163: // learning ends at once here, so there is nothing left to cancel
			case 222:
				break;
			case 164: // the lowest timer id no timer rule (ifType 2) holds
				i = 1;
				for (int k = 0; k < rules.size(); k++) {
					if (rules.get(k).getInt(2) == 2 && rules.get(k).getInt(3) == i) {
						i++;
						k = -1;
					}
				}
				return index(cmd, i);
			case 165:
				return page(cmd, locks(), p.getInt(0), p.getInt(1));
			case 166:
				find(locks(), p.getInt(0)).put(0, p.getString(1));
				break;
			case 167: { // [lock, start, count]
				List<JSONArray> names = new ArrayList<JSONArray>();
				List<String> l = persons.get(p.getInt(0));
				for (int k = 0; l != null && k < l.size(); k++) {
					names.add(new JSONArray().put(l.get(k)).put(k));
				}
				return page(cmd, names, p.getInt(1), p.getInt(1) + p.getInt(2) - 1);
			}
			case 168:
				persons.get(p.getInt(0)).set(p.getInt(1), p.getString(2));
				break;
			case 169:
				return page(cmd, events, p.getInt(0), p.getInt(1));
			case 202:
				zones.clear();
				persons.clear();
				break;
			case 203:
				devices.clear();
				owner.clear();
				state.clear();
				break;
			case 210:
				values.get(106).put(3, p.getInt(0));
				break;
			case 220: // [dev, key, code]: learned at once; result 1 = ok (ControllerAirconditionActivity)
				key(find(devices, p.getInt(0)), p.getInt(1), p.getInt(2));
				notifyApp("[170,[7,[" + p.getInt(0) + "," + p.getInt(1) + ",1]]]");
				break;
			case 221:
				key(find(devices, p.getInt(0)), p.getInt(1), -1);
				break;
			case 223:
				return reply(cmd, new JSONArray().put(notice));
			case 238: // [name, transcoder, type, subType, ...]
				i = add(devices, new JSONArray().put(p.getString(0)).put(next(devices)).put(0).put(p.getInt(2))
						.put(p.getInt(3)).put(0).put(0).put(0).put(0).put(0).put(0).put(0).put(""));
				owner.put(i, p.getInt(1));
				return index(cmd, i);
			case 239: // [remote], or [transcoder] for all its remotes
				i = p.getInt(0);
				if (find(devices, i).getInt(3) == 145) {
					for (JSONArray d : remotes(i)) {
						drop(d.getInt(1));
					}
				} else {
					drop(i);
				}
				break;
			case 240: // [transcoder, start, end]
				return page(cmd, remotes(p.getInt(0)), p.getInt(1), p.getInt(2));
			default:
				Log.w(TAG, "unknown command " + cmd + ": " + text);
				return null;
			}
			return reply(cmd, new JSONArray());
		} catch (Exception e) {
			Log.w(TAG, "no answer to " + cmd + ": " + text, e);
			return null;
		}
	}

	/** Sends a notification (e.g. [170,[...]] or [208,[...]]) to the app, as the host does. */
	public void notifyApp(String text) {
		clientJNI.deliverNotification(guid, text);
	}

	private static String reply(int cmd, JSONArray payload) {
		return new JSONArray().put(cmd).put(payload).toString();
	}

	private static String index(int cmd, int index) {
		return reply(cmd, new JSONArray().put(index));
	}

	/** Items start..end (1-based) of list as a page {@code [cmd,[[sum,start,count], item...]]}. */
	private static String page(int cmd, List<JSONArray> list, int start, int end) throws JSONException {
		JSONArray page = new JSONArray().put(0);
		for (int k = start; k <= end && k <= list.size(); k++) {
			page.put(list.get(k - 1));
		}
		return reply(cmd, page.put(0, new JSONArray().put(list.size()).put(start).put(page.length() - 1)));
	}

	/** The page record of a zone / device body {@code [name,index,...,node,rx,tx,priv]}. */
	private static JSONArray record(JSONArray b, int index, int mask) throws JSONException {
		JSONArray r = new JSONArray();
		for (int k = 0; k < 11; k++) {
			r.put(b.get(k));
		}
		return r.put(1, index).put(mask).put(b.get(13));
	}

	/** 103 / 140: replaces the record with the body's index, keeping its mask. */
	private static void set(List<JSONArray> list, JSONArray b) throws JSONException {
		JSONArray old = find(list, b.getInt(1));
		list.set(list.indexOf(old), record(b, b.getInt(1), old.getInt(11)));
	}

	private static int add(List<JSONArray> list, JSONArray r) throws JSONException {
		list.add(r);
		return r.getInt(1);
	}

	/** The lowest index from 1 up that no object of the list has. */
	private static int next(List<JSONArray> list) {
		for (int i = 1;; i++) {
			try {
				find(list, i);
			} catch (JSONException e) {
				return i;
			}
		}
	}

	private static JSONArray find(List<JSONArray> list, int index) throws JSONException {
		for (JSONArray r : list) {
			if (r.getInt(1) == index) {
				return r;
			}
		}
		throw new JSONException("no object " + index);
	}

	private static void remove(List<JSONArray> list, int index) throws JSONException {
		list.remove(find(list, index));
	}

	private void drop(int device) throws JSONException {
		remove(devices, device);
		owner.remove(device);
		state.remove(device);
	}

	/** Notification 170 subtype 4: zone or device index learned (result 0). */
	private void learned(int index, String name) {
		notifyApp(reply(170, new JSONArray().put(4).put(new JSONArray().put(index).put(name).put(0))));
	}

	/** The fingerprint locks: the zones of type 15. */
	private List<JSONArray> locks() throws JSONException {
		List<JSONArray> l = new ArrayList<JSONArray>();
		for (JSONArray r : zones) {
			if (r.getInt(3) == 15) {
				l.add(r);
			}
		}
		return l;
	}

	private List<JSONArray> remotes(int transcoder) throws JSONException {
		List<JSONArray> l = new ArrayList<JSONArray>();
		for (JSONArray r : devices) {
			if (owner.get(r.getInt(1)) != null && owner.get(r.getInt(1)) == transcoder) {
				l.add(r);
			}
		}
		return l;
	}

	/**
	 * Key k of remote r learned (code) or cleared (code -1): mask bit k; a preset key (6..9) also
	 * has its code as two hex digits in priv, in key order among the learned presets.
	 */
	private static void key(JSONArray r, int k, int code) throws JSONException {
		int mask = r.getInt(11);
		String priv = r.getString(12);
		if (k >= 6) {
			int at = Math.min(priv.length(), 2 * Integer.bitCount(mask & 0x3C0 & ((1 << k) - 1)));
			String tail = priv.substring(Math.min(priv.length(), (mask & (1 << k)) != 0 ? at + 2 : at));
			priv = priv.substring(0, at) + (code < 0 ? "" : String.format("%02x", code)) + tail;
		}
		r.put(11, code < 0 ? mask & ~(1 << k) : mask | (1 << k)).put(12, priv);
	}

	/** CRC32 of a list's text, as 8 hex digits: it changes whenever the list changes. */
	private static String crc(List<JSONArray> list) {
		CRC32 crc = new CRC32();
		crc.update(new JSONArray(list).toString().getBytes(Charset.forName("UTF-8")));
		return String.format("%08x", crc.getValue());
	}
}

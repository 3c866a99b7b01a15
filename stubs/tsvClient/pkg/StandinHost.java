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
import java.util.List;
import java.util.zip.CRC32;

/**
 * The one in-memory alarm host behind the clientJNI and WifiIpc stand-ins. answer() is a plain
 * table of commands (one case each) over a few lists and values; the command and reply shapes
 * are those of ../shared/protocol.md: request `[cmd,[params...]]` or "", reply
 * `[cmd,[values...]]`.
 *
 * Its GUID comes from the system property "standin.host" (read when the host is first used).
 */
public class StandinHost {

	private static final String TAG = "StandinHost";
	private static final String DEFAULT_GUID = "STANDINHOST0001";

	/** Arm states as 101 carries them: 1 away arm, 2 stay arm, 3 disarm. */
	private static final int STATE_DISARM = 3;

	private static StandinHost instance;

	private final String guid;
	private final String name = "Alarm host";

	// What command 100 reports besides the arm state. RF format 0 means "not reported", so the
	// app goes by the product name (TSV011-2, a 2.4 GHz host: HostDatabase.PRODUCT_S1_TSV011_2_4G).
	private final String hostNumber = "";
	private final String mcuVersion = "1.0";
	private final String wifiVersion = "1.0";
	private final String productName = "TSV011-2";
	private final int rfFormat = 0;

	private int armState = STATE_DISARM;

	/**
	 * Host configuration, the payload of 106 / 107:
	 * [ringTime (s), callInRingTime (s), timezone (signed minutes), language (1..24),
	 * volume, messageVolume, alarmVolume, gsmVolume (each 0..2), exitDelay (s), entryDelay (s)].
	 * 107 replaces it with what was sent.
	 */
	private JSONArray config = new JSONArray().put(180).put(30).put(0).put(1).put(1).put(1).put(1)
			.put(1).put(30).put(30);

	// The lists whose checksums 160 reports, one item (a JSONArray) per zone, device, lock, scene
	// and rule.
	private final List<JSONArray> zones = new ArrayList<JSONArray>();
	private final List<JSONArray> devices = new ArrayList<JSONArray>();
	private final List<JSONArray> locks = new ArrayList<JSONArray>();
	private final List<JSONArray> scenes = new ArrayList<JSONArray>();
	private final List<JSONArray> rules = new ArrayList<JSONArray>();

	private StandinHost(String guid) {
		this.guid = guid;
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
	 * Answers one command. Returns the reply text, or null when the host gives no answer (an
	 * unknown command, or a body it can't read); the caller then reports a failure.
	 */
	public synchronized String answer(int cmd, String text) {
		try {
			switch (cmd) {
			case 100: // host status: [100,[state, hostNumber, mcuVersion, wifiVersion, productName, rfFormat]]
				return reply(cmd, new JSONArray().put(armState).put(hostNumber).put(mcuVersion)
						.put(wifiVersion).put(productName).put(rfFormat));
			case 101: // arm / disarm: [101,[state]] -> [101,[state]]
				armState = params(text).getInt(0);
				return reply(cmd, new JSONArray().put(armState));
			case 106: // get config: "" -> [106,[config...]]
				return reply(cmd, config);
			case 107: // set config: [107,[config...]] -> [107,[]]
				config = params(text);
				return reply(cmd, new JSONArray());
			case 160: // checksums: [160,[sensorCrc, deviceCrc, fingerprintCrc, sceneCrc, ifthenCrc]]
				return reply(cmd, new JSONArray().put(crc(zones)).put(crc(devices)).put(crc(locks))
						.put(crc(scenes)).put(crc(rules)));
			default:
				Log.w(TAG, "unknown command " + cmd + ": " + text);
				return null;
			}
		} catch (JSONException e) {
			Log.w(TAG, "command " + cmd + " with unreadable body: " + text, e);
			return null;
		}
	}

	/** Sends a notification (e.g. [170,[...]] or [208,[...]]) to the app, as the host does. */
	public void notifyApp(String text) {
		clientJNI.deliverNotification(guid, text);
	}

	/** The payload of a request [cmd,[params...]]. */
	private static JSONArray params(String text) throws JSONException {
		return new JSONArray(text).getJSONArray(1);
	}

	private static String reply(int cmd, JSONArray payload) {
		return new JSONArray().put(cmd).put(payload).toString();
	}

	/** CRC32 of a list's text, as 8 hex digits: it changes whenever the list changes. */
	private static String crc(List<JSONArray> list) {
		CRC32 crc = new CRC32();
		crc.update(new JSONArray(list).toString().getBytes(Charset.forName("UTF-8")));
		return String.format("%08x", crc.getValue());
	}
}

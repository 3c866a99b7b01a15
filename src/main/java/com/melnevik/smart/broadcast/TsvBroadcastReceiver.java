package com.melnevik.smart.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.melnevik.smart.activitys.Alarmservice;

/**
 * Receives the app's broadcasts: network changes (registered by Alarmservice, passed to this
 * instance's listener), alarm events from NotifyParser (com.melnevik.action.TSV_ALARM, shown by
 * Alarmservice) and learned zones from MainActivity (com.melnevik.action.TSV_NEW_ZONE, passed to
 * the static new-sensor listener).
 */
public class TsvBroadcastReceiver extends BroadcastReceiver {

	public static final String ACTION_ALARM = "com.melnevik.action.TSV_ALARM";
	public static final String ACTION_NEW_ZONE = "com.melnevik.action.TSV_NEW_ZONE";

	/** Keys of the TSV_ALARM payload, in the order NotifyParser writes them. */
	private static final String[] ALARM_KEYS = {
			"type", "resv1", "resv2", "resv3", "zoneName", "devId", "time", "resv", "other"
	};

	/**
	 * netName is null without a network, the Wi-Fi SSID (without quotes) on Wi-Fi, else the
	 * network type name.
	 */
	public interface IonNetworkChangeListener {
		void onNetWorkChange(String netName);
	}

	/** A learn result: isSuccess when the host learned the zone (status 0). */
	public interface IonNewSensorDeviceListener {
		void onNewSensorDevice(int cmd, int devNo, String name1, String name2, boolean isSuccess);
	}

	private static IonNewSensorDeviceListener newSensorListener = null;

	private IonNetworkChangeListener netListener = null;

	public TsvBroadcastReceiver() {
	}

	public void setNetListener(IonNetworkChangeListener listener) {
		netListener = listener;
	}

	/** One static slot; null clears it. */
	public static void setNewSensorDeviceListener(IonNewSensorDeviceListener listener) {
		newSensorListener = listener;
	}

	/** The SSID of the current Wi-Fi without the quotes Android adds; "" when unknown. */
	public static String getWIFISSID(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		if (info == null || info.getSSID() == null) {
			return null;
		}
		String ssid = info.getSSID();
		if (WifiManager.UNKNOWN_SSID.equals(ssid)) {
			return "";
		}
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			IonNetworkChangeListener l = netListener;
			if (l != null) {
				l.onNetWorkChange(getNetName(context));
			}
		} else if (ACTION_ALARM.equals(action)) {
			onAlarm(intent.getByteArrayExtra("payload"));
		} else if (ACTION_NEW_ZONE.equals(action)) {
			IonNewSensorDeviceListener l = newSensorListener;
			if (l != null) {
				l.onNewSensorDevice(intent.getIntExtra("cmd", 0), intent.getIntExtra("zoneNo", 0),
						intent.getStringExtra("zoneName"), intent.getStringExtra("deviceId"),
						intent.getIntExtra("status", -1) == 0);
			}
		}
	}

	private static String getNetName(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return null;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			String ssid = getWIFISSID(context);
			if (ssid != null && !ssid.equals("")) {
				return ssid;
			}
		}
		return info.getTypeName();
	}

	/**
	 * Decodes "type=..;resv1=..;resv2=..;resv3=..;zoneName=..;devId=..;time=..;resv=..;other=.."
	 * and shows it: types 1 and 3 as an alarm, 2 and 4 as a notice.
	 */
	private void onAlarm(byte[] payload) {
		if (payload == null) {
			return;
		}
		String[] v = splitPayload(new String(payload));
		if (v == null) {
			Log.i("broadcast", "bad alarm payload");
			return;
		}
		Alarmservice service = Alarmservice.getInstance();
		if (service == null) {
			return;
		}
		try {
			int type = Integer.parseInt(v[0]);
			int resv1 = Integer.parseInt(v[1]);
			int resv2 = Integer.parseInt(v[2]);
			int resv3 = Integer.parseInt(v[3]);
			String zoneName = v[4];
			String devId = v[5];
			if (type == 1 || type == 3) {
				service.toastAlarm(type, resv1, resv2, resv3, zoneName, devId);
			} else if (type == 2 || type == 4) {
				service.toastNotice(type, resv1, resv2, resv3, zoneName, devId, "ding.wav");
			}
		} catch (NumberFormatException e) {
			Log.i("broadcast", "bad alarm payload");
		}
	}

	/**
	 * Splits the payload into its nine values by the keys in their fixed order, so a ';' or '='
	 * inside the last value (other) is kept. Null if the keys are not all there in order.
	 */
	static String[] splitPayload(String payload) {
		String[] values = new String[ALARM_KEYS.length];
		int pos = 0;
		for (int i = 0; i < ALARM_KEYS.length; i++) {
			String prefix = ALARM_KEYS[i] + "=";
			if (!payload.startsWith(prefix, pos)) {
				return null;
			}
			int start = pos + prefix.length();
			int end;
			if (i == ALARM_KEYS.length - 1) {
				end = payload.length();
			} else {
				end = payload.indexOf(";" + ALARM_KEYS[i + 1] + "=", start);
				if (end < 0) {
					return null;
				}
			}
			values[i] = payload.substring(start, end);
			pos = end + 1;
		}
		return values;
	}
}

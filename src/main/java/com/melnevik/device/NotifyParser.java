/*
 * Receives device notifications from the native client as JSON-array text, decodes them and passes
 * the results to listeners set by the app. The constructor registers each new instance with
 * clientJNI, and GetInstance lazily creates one shared instance. onDeviceNotify reads the
 * notification id in element 0: a 0xd0 alarm is repacked into a semicolon-separated key=value
 * string and broadcast, and a 0xaa notification carries a sub type that picks a handle_* method.
 * Each handle_* method reads positional fields and calls a do* method, which notifies the matching
 * listener. Host status changes go to a locked list of listeners, while every other kind has a
 * single listener slot that a new setter replaces; an empty slot drops the event.
 */
package com.melnevik.device;

import android.content.Intent;
import android.util.Log;

import com.melnevik.smart.activitys.MyAppContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import tsvClient.pkg.clientJNI;

public class NotifyParser implements clientJNI.IDeviceNotifyListener {

	/**
	 * Upgrade types that are passed unchanged to IOnDeviceUpgrading as upgradeType; this class
	 * only forwards them and never compares against them.
	 */
	public static final int UPGRADE_TYPE_HOST_FW = 0;
	public static final int UPGRADE_TYPE_TTS = 1;
	public static final int UPGRADE_GPRS_DATA = 2;

	/**
	 * Upgrade status codes that are passed unchanged as updradeStatus to IOnDeviceUpgrading,
	 * alongside a progress value.
	 */
	public static final int UPGRADE_STS_ONGOING = 0;
	public static final int UPGRADE_STS_FAIL = 1;
	public static final int UPGRADE_STS_DISK_FULL = 2;
	public static final int UPGRADE_STS_FINISH = 3;
	public static final int UPGRADE_STS_ALREADY_NEW = 4;

	/**
	 * Sub type codes matched against element 0 of a 0xaa notification's argument array; a code not
	 * listed here is ignored by the inner switch.
	 */
	static final int ARM_DISARM = 1;
	static final int RELAY_STATUS = 2;
	static final int REG_RESULT = 3;
	static final int LEARN_RESULT = 4;
	static final int TEST_ZONE = 5;
	static final int SMARTZONE_ERR = 6;
	static final int LEARN_KEY = 7;
	static final int HOST_UPGRADE = 8;

	/**
	 * Created by the first GetInstance call and then reused; the public constructor can still
	 * build further instances, and each one registers itself.
	 */
	static NotifyParser m_notify = null;

	public static NotifyParser GetInstance() {
		if (m_notify == null) {
			m_notify = new NotifyParser();
		}

		return m_notify;
	}

	/**
	 * Registration happens at construction, so notifications can arrive before any listener is
	 * set; the null checks in the do* methods drop those events.
	 */
	public NotifyParser() {
		clientJNI.addDeviceNotifyListener(this);
	}

	/**
	 * Malformed JSON, a missing element or a wrong element type throws JSONException, which is
	 * only printed, so that message reaches no listener. An id other than 0xd0 or 0xaa is skipped
	 * without any effect.
	 */
	@Override
	public void onDeviceNotify(String devid, String content) {

		JSONArray obj = null;

		Log.i("notifyParser", devid + content);

		try {
			obj = new JSONArray(content);
			int notify_id = obj.getInt(0);
			switch (notify_id) {
			// alarm event, forwarded as a broadcast
			case 0xd0: {
				JSONArray arg1 = obj.getJSONArray(1);
				int type = arg1.getInt(0);
				int resv1 = arg1.getInt(1);
				int resv2 = arg1.getInt(2);
				int resv3 = arg1.getInt(3);
				String zoneName = arg1.getString(4);
				String devId = arg1.getString(5);
				long time = arg1.getInt(6);
				int resv = arg1.getInt(7);
				String other = arg1.getString(8);
				// Example: the arguments [1,0,0,0,"Door","A1",100,0,""] give
				// "type=1;resv1=0;resv2=0;resv3=0;zoneName=Door;devId=A1;time=100;resv=0;other=".
				// devId comes from the argument array, not from the devid parameter.
				String payload = "type=" + type + ";" + "resv1=" + resv1 + ";"
						+ "resv2=" + resv2 + ";" + "resv3=" + resv3 + ";"
						+ "zoneName=" + zoneName + ";" + "devId=" + devId
						+ ";" + "time=" + time + ";" + "resv=" + resv + ";"
						+ "other=" + other;
				Intent intent = new Intent();
				intent.setAction("com.melnevik.action.TSV_ALARM");
				// The payload is sent as bytes in the platform default charset, so receivers must
				// decode it before they can split it on ';' and '='.
				intent.putExtra("payload", payload.getBytes());
				Log.i("broadcast", "send broadcast=" + payload);
				MyAppContext.getInstance().sendBroadcast(intent);

			}
				break;
			// device notification: [sub type, [arguments]]
			case 0xaa: {
				JSONArray arg1 = obj.getJSONArray(1);
				int subType = arg1.getInt(0);

				// The arguments must be a nested array; any other shape throws here, before the
				// sub type switch, so no handler runs.
				JSONArray arg2 = arg1.getJSONArray(1);

				switch (subType) {
				case TEST_ZONE:
					handle_testzon_json(devid, arg2);
					break;

				case REG_RESULT:
					handle_register_result_json(devid, arg2);
					break;

				case ARM_DISARM:
					handle_armdisarm_json(devid, arg2);
					break;

				case RELAY_STATUS:
					handle_relay_status_json(devid, arg2);
					break;

				case LEARN_RESULT:
					handle_learn_result_json(devid, arg2);
					break;

				case SMARTZONE_ERR:
					handle_smartzone_err(devid, arg2);
					break;

				case LEARN_KEY:
					handle_register_irkey_json(devid, arg2);
					break;

				case HOST_UPGRADE:
					handle_host_upgrading(devid, arg2);
					break;
				}
			}

				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a message through the same parsing path as a native notification and tags it with the
	 * current node's GUID, so getCurrentNode() must return a node or this call throws
	 * NullPointerException.
	 */
	public void setOneMessage(String mes) {
		onDeviceNotify(MyAppContext.getInstance().getCurrentNode().getGUID(),
				mes);
	}

	private void handle_armdisarm_json(String devid, JSONArray arg) {
		try {
			int state = arg.getInt(0);

			// Only states 1 to 3 reach listeners; 0, negative values and values above 3 are
			// dropped without notice.
			if (0 < state && state <= 3) {
				doHostStatusChange(devid, state);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handle_relay_status_json(String devid, JSONArray arg) {

		try {
			// Layout: [dev_type, irk_type, relay_idx, relay_name, status].
			int dev_type = arg.getInt(0);
			int irk_type = arg.getInt(1);
			int relay_idx = arg.getInt(2);
			String relay_name = arg.getString(3);
			int status = arg.getInt(4);

			doRelayStatusChange(devid, dev_type, irk_type, relay_idx,
					relay_name, status);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void handle_register_result_json(String devid, JSONArray arg) {
		try {
			// Layout: [index, result, name].
			int index = arg.getInt(0);
			int result = arg.getInt(1);
			String name = arg.getString(2);

			doRegisterResult(devid, index, result, name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handle_learn_result_json(String devid, JSONArray arg) {
		try {
			// The order here differs from a register result: [index, name, result]. For example,
			// [4,"Kitchen",0] gives index 4, name "Kitchen" and result 0.
			int index = arg.getInt(0);
			int result = arg.getInt(2);
			String name = arg.getString(1);

			doLearnResult(devid, index, result, name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handle_smartzone_err(String devid, JSONArray arg) {
		try {
			int index = arg.getInt(0);
			String name = arg.getString(1);
			Log.i("json", "smartzone,No=" + index + " name=" + name);
			doSmartZoneErr(devid, index, name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handle_testzon_json(String devid, JSONArray arg) {
		try {
			int index = arg.getInt(0);
			String name = arg.getString(1);

			doTestZone(devid, index, name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handle_host_upgrading(String devid, JSONArray arg) {
		try {
			// Layout: [type, status, progress].
			int upgradeType = arg.getInt(0);
			int updradeStatus = arg.getInt(1);
			int upgradeProgresss = arg.getInt(2);

			doDeviceUpgradingNotify(devid, upgradeType, updradeStatus,
					upgradeProgresss);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void handle_register_irkey_json(String devid, JSONArray arg) {
		try {
			// Layout: [devIdx, keyIdx, result].
			int devIdx = arg.getInt(0);

			int keyIdx = arg.getInt(1);
			int result = arg.getInt(2);

			doRegisterIrResult(devid, devIdx, keyIdx, result);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public interface IOnHostStatusChanged {
		public void onHostStatusChanged(String devid, int state);
	}

	/**
	 * add, remove and notify all lock this list, so a removal from another thread waits until a
	 * running notify loop ends. add does not check for duplicates: a listener added twice is
	 * notified twice, and one remove call takes out only one copy.
	 */
	List<IOnHostStatusChanged> hostStatusChangeListener = new ArrayList<IOnHostStatusChanged>();

	public void addHostStatusChangeListener(IOnHostStatusChanged _listener) {
		synchronized (hostStatusChangeListener) {
			hostStatusChangeListener.add(_listener);
		}
	}

	public void removeHostStatusChangeListener(IOnHostStatusChanged _listener) {
		synchronized (hostStatusChangeListener) {
			hostStatusChangeListener.remove(_listener);
		}
	}

	/**
	 * A listener must not add or remove listeners from inside onHostStatusChanged. The lock is
	 * re-entrant, so the change would hit the list during iteration, and the ArrayList iterator
	 * then throws ConcurrentModificationException.
	 */
	private void doHostStatusChange(String devid, int state) {
		synchronized (hostStatusChangeListener) {
			for (IOnHostStatusChanged it : hostStatusChangeListener) {
				it.onHostStatusChanged(devid, state);
			}
		}
	}

	public interface IOnRelayStatusChanged {
		public void onRelayStatusChanged(String devid, int dev_type,
				int irkey_type, int irk_idx, String irkey_name, int ir_status);
	}

	/**
	 * Holds one listener; setting another replaces it, and setting null turns relay events off.
	 */
	private IOnRelayStatusChanged relayChangeLister = null;

	public void setOnRelayStatusChangedListener(IOnRelayStatusChanged _listener) {
		relayChangeLister = _listener;
	}

	private void doRelayStatusChange(String devid, int dev_type,
			int irkey_type, int irk_idx, String irkey_name, int ir_status) {

		if (relayChangeLister != null) {
			relayChangeLister.onRelayStatusChanged(devid, dev_type, irkey_type,
					irk_idx, irkey_name, ir_status);
		}
	}

	public interface IOnRegisterResult {
		public void onRegisterResult(String devid, int index, int result,
				String name);
	}

	private IOnRegisterResult registerResultListener = null;

	public void setOnRegisterResultListener(IOnRegisterResult _listener) {
		registerResultListener = _listener;
	}

	private void doRegisterResult(String devid, int index, int result,
			String name) {

		if (registerResultListener != null) {
			registerResultListener.onRegisterResult(devid, index, result,
					name);
		}
	}

	public interface IOnLearnResult {
		public void onLearnResult(String devid, int index, int result,
				String name);
	}

	private IOnLearnResult learnResultListener = null;

	public void setOnLearnResultListener(IOnLearnResult _listener) {
		learnResultListener = _listener;
	}

	private void doLearnResult(String devid, int index, int result,
			String name) {

		if (learnResultListener != null) {
			learnResultListener.onLearnResult(devid, index, result, name);
		}
	}

	public interface IOnSmartZoneErr {
		public void onSmartZoneError(String devid, int index, String name);
	}

	private IOnSmartZoneErr smartZonErrListener = null;

	public void setSmartZonErrListener(IOnSmartZoneErr listener) {
		smartZonErrListener = listener;
	}

	private void doSmartZoneErr(String devid, int index, String name) {

		if (smartZonErrListener != null) {
			smartZonErrListener.onSmartZoneError(devid, index, name);
		}
	}

	public interface IOnTestZone {
		public void onTestZone(String devid, int index, String name);
	}

	private IOnTestZone testZoneListener = null;

	public void setOnTestZoneListener(IOnTestZone _listener) {
		testZoneListener = _listener;
	}

	private void doTestZone(String devid, int index, String name) {

		if (testZoneListener != null) {
			testZoneListener.onTestZone(devid, index, name);
		}
	}

	private IOnDeviceUpgrading deviceUpgradingListener = null;

	public void setOnDeviceUpgradingListener(IOnDeviceUpgrading _listener) {
		deviceUpgradingListener = _listener;
	}

	private void doDeviceUpgradingNotify(String devid, int upgradeType,
			int updradeStatus, int upgradeProgresss) {
		if (deviceUpgradingListener != null) {
			deviceUpgradingListener.onDeviceUpgrading(devid, upgradeType,
					updradeStatus, upgradeProgresss);
		}
	}

	public interface IOnDeviceUpgrading {
		public void onDeviceUpgrading(String devid, int upgradeType,
				int updradeStatus, int upgradeProgresss);
	}

	public interface IOnResgiterIrkey {
		public void onRegisterIrKey(String devid, int devIdx, int keyIdx,
				int result);
	}

	private IOnResgiterIrkey registerIrKeyListener = null;

	public void setOnRegisterIrkeyListener(IOnResgiterIrkey listener) {
		registerIrKeyListener = listener;
	}

	private void doRegisterIrResult(String devid, int devIdx, int keyIdx,
			int result) {
		if (registerIrKeyListener != null) {
			registerIrKeyListener.onRegisterIrKey(devid, devIdx, keyIdx,
					result);
		}
	}

}

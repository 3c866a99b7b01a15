package com.melnevik.smart.activitys;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smart.data.DeviceTypeList;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tsvClient.pkg.clientJNI;

/**
 * The Application: holds the session (login id, user id), the user's device list and the current
 * device, the direct-link mode (phone on the host's own access point), the LAN route to the host,
 * the open activities, and the device-type catalogue. Started once per process; it starts
 * Alarmservice.
 */
public class MyAppContext extends Application {

	/** Told when direct-link mode starts, stops or switches to another host. */
	public interface IOnLinkDirectChange {
		void onDirectLinkChange(boolean isLinkDirectly);
	}

	private static MyAppContext instance = null;

	/** The device-type catalogue, loaded in onCreate. */
	public static DeviceTypeList device_type_list;

	/** Guards lanIpaddr. */
	public static final Object lanIpLock = new Object();
	/** LAN address of the current host, or null when commands go through the cloud. */
	public static volatile String lanIpaddr = null;
	/** When set, the next bare probe answer is not taken as the LAN route (then it is cleared). */
	public static volatile boolean needStopProbe = false;
	/** GSM module, Wi-Fi module and host status from the last LAN probe answer. */
	public static int gsmStatus = 0;
	public static int wifiStatus = 0;
	public static int serverStatus = 0;

	/** Cloud session handle; 0 means no session. */
	public volatile long hLoginId = 0;
	/** Login type reported by the cloud login. */
	public int hLogType = 0;
	/** True while the main screen is gone; Alarmservice then does not log in by itself. */
	public volatile boolean isExit = false;
	/** Set by the splash screen: the app was started by the user. */
	public boolean isStartFromUser = false;
	/** The activity shown last. */
	public volatile Activity currentActivity = null;

	private volatile boolean login = false;
	private volatile String userId = null;

	private final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

	/** The bound hosts, as the last device list gave them. */
	private final List<DeviceNode> devList = new ArrayList<DeviceNode>();
	private volatile DeviceNode currentNode = null;

	private volatile boolean linkDirectly = false;
	/** The node of the host reached directly, while in direct-link mode. */
	private DeviceNode directNode = null;
	private IOnLinkDirectChange linkDirectListener = null;

	public static MyAppContext getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		File dir = new File(getFilesDir(), "devlist");
		dir.mkdirs();
		Constant.DEVICELIST_FILEPATH = dir.getAbsolutePath() + File.separator;
		device_type_list = new DeviceTypeList(this);
		startService(new Intent(this, Alarmservice.class));
	}

	/**
	 * Sends a command text to a host through the cloud session. Returns 0 when it was sent; the
	 * answer comes later to every clientJNI.IDispatchTextAnswerListener.
	 */
	public static int DispatchText(String guid, int cmdId, int cmdIdx, String text) {
		return clientJNI.TSV_C_DispatchText(getInstance().hLoginId, guid, cmdId, cmdIdx, text);
	}

	/** True when the active network is a connected Wi-Fi. */
	public static boolean isWiFiActive(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Shows a short toast; may be called from any thread. */
	public static void makeToast(final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getInstance(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Shows a short toast of a string resource; may be called from any thread. */
	public static void makeToast(final int resId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getInstance(), resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	// ---- session ----

	public void setLogin(boolean isLogin) {
		this.login = isLogin;
	}

	public boolean isLogin() {
		return login;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/** The logged-in account id (the user's phone number); "" before any login. */
	public String getLoginUserId() {
		return userId == null ? "" : userId;
	}

	// ---- activities ----

	public void addActivity(Activity activity) {
		synchronized (activities) {
			activities.add(new WeakReference<Activity>(activity));
		}
	}

	public void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	/** Back on the main screen: closes every screen; the service and the session stay. */
	public void stop() {
		finishActivities();
		currentActivity = null;
	}

	/**
	 * Ends the app: closes every screen, stops Alarmservice, logs out of the cloud and ends the
	 * process.
	 */
	public void exit() {
		isExit = true;
		finishActivities();
		currentActivity = null;
		stopService(new Intent(this, Alarmservice.class));
		final long loginId = hLoginId;
		hLoginId = 0;
		setLogin(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (loginId != 0) {
					clientJNI.TSV_C_LogOut(loginId);
				}
				Process.killProcess(Process.myPid());
			}
		}).start();
	}

	private void finishActivities() {
		synchronized (activities) {
			for (WeakReference<Activity> ref : activities) {
				Activity a = ref.get();
				if (a != null && !a.isFinishing()) {
					a.finish();
				}
			}
			activities.clear();
		}
	}

	// ---- device list and current device ----

	public void clearDevList() {
		synchronized (devList) {
			devList.clear();
		}
	}

	public void addNodeToDevList(DeviceNode node) {
		synchronized (devList) {
			devList.add(node);
		}
	}

	/**
	 * Picks the current device after the list was rebuilt: in direct-link mode the directly
	 * reached host stays current; otherwise the previous current host if it is still in the list,
	 * else the first one, else none.
	 */
	public void initCurrentDev() {
		synchronized (devList) {
			if (linkDirectly && directNode != null) {
				currentNode = directNode;
				return;
			}
			DeviceNode prev = currentNode;
			DeviceNode next = null;
			if (prev != null) {
				next = findInList(prev.getGUID());
			}
			if (next == null && !devList.isEmpty()) {
				next = devList.get(0);
			}
			currentNode = next;
		}
	}

	/** The current host, or null when there is none. */
	public DeviceNode getCurrentNode() {
		return currentNode;
	}

	/** The GUIDs of the hosts in the device list, in list order. */
	public List<String> getDevIdList() {
		List<String> ids = new ArrayList<String>();
		synchronized (devList) {
			for (DeviceNode node : devList) {
				ids.add(node.getGUID());
			}
		}
		return ids;
	}

	/** Makes the listed host with that GUID the current one; an unknown GUID changes nothing. */
	public void setCurrentNode(String guid) {
		synchronized (devList) {
			DeviceNode node = findInList(guid);
			if (node != null) {
				currentNode = node;
			}
		}
	}

	/** The host with that GUID in the device list (or the directly reached one), or null. */
	public DeviceNode getNodeByDeviceID(String guid) {
		synchronized (devList) {
			DeviceNode node = findInList(guid);
			if (node == null && directNode != null && directNode.getGUID().equals(guid)) {
				node = directNode;
			}
			return node;
		}
	}

	/** Drops a host (after an unbind); if it was current, the first remaining one becomes current. */
	public void removeDevNodeFromList(String guid) {
		synchronized (devList) {
			DeviceNode node = findInList(guid);
			if (node != null) {
				devList.remove(node);
			}
			DeviceNode cur = currentNode;
			if (cur != null && cur != directNode && cur.getGUID().equals(guid)) {
				currentNode = devList.isEmpty() ? null : devList.get(0);
			}
		}
	}

	public boolean isCurDevOnline() {
		DeviceNode cur = currentNode;
		return cur != null && !"0".equals(cur.getOnline());
	}

	public boolean isAdminOfCurrentDev() {
		DeviceNode cur = currentNode;
		return cur != null && cur.isAdmin();
	}

	/** Forgets the fetched host status and config of every host, so they are asked again. */
	public void resetAllDeviceConfig() {
		synchronized (devList) {
			for (DeviceNode node : devList) {
				node.getAlarmCenterParam().resetData();
			}
			if (directNode != null) {
				directNode.getAlarmCenterParam().resetData();
			}
		}
	}

	/** Records the relation the user set for a host, when the user is the logged-in one. */
	public void syncUserGroupRelation(String guid, String userId, String relation) {
		if (!getLoginUserId().equals(userId)) {
			return;
		}
		synchronized (devList) {
			DeviceNode node = findInList(guid);
			if (node != null) {
				node.setRelation(relation);
			}
			if (directNode != null && directNode.getGUID().equals(guid)) {
				directNode.setRelation(relation);
			}
		}
	}

	private DeviceNode findInList(String guid) {
		if (guid == null) {
			return null;
		}
		for (DeviceNode node : devList) {
			if (guid.equals(node.getGUID())) {
				return node;
			}
		}
		return null;
	}

	// ---- direct-link mode ----

	/**
	 * With a host id, enters direct-link mode: that host becomes the current node, online. With
	 * null, leaves it: the LAN route to the host's access point is dropped and the current node
	 * is chosen from the device list again. The listener hears of every change.
	 */
	public void setDirectMode(String deviceId) {
		IOnLinkDirectChange listener;
		boolean direct;
		synchronized (devList) {
			if (deviceId != null) {
				if (linkDirectly && directNode != null && deviceId.equals(directNode.getGUID())) {
					return;
				}
				DeviceNode listed = findInList(deviceId);
				DeviceNode node = new DeviceNode();
				node.setGUID(deviceId);
				node.setDeviceName(listed != null ? listed.getDeviceName() : deviceId);
				node.setOnline("1");
				node.setAdmin(listed != null && listed.isAdmin());
				directNode = node;
				currentNode = node;
				linkDirectly = true;
			} else {
				if (!linkDirectly) {
					return;
				}
				String guid = directNode != null ? directNode.getGUID() : null;
				linkDirectly = false;
				directNode = null;
				synchronized (lanIpLock) {
					lanIpaddr = null;
				}
				DeviceNode next = findInList(guid);
				if (next == null && !devList.isEmpty()) {
					next = devList.get(0);
				}
				currentNode = next;
			}
			direct = linkDirectly;
			listener = linkDirectListener;
		}
		Log.i("MyAppContext", "direct mode " + direct + " " + deviceId);
		if (listener != null) {
			listener.onDirectLinkChange(direct);
		}
	}

	public boolean isLinkDirectly() {
		return linkDirectly;
	}

	/** One listener slot; null clears it. */
	public void setLinkDirectListener(IOnLinkDirectChange listener) {
		synchronized (devList) {
			linkDirectListener = listener;
		}
	}
}

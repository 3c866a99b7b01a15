/*
 * Keeps the app linked to an alarm host, both through the native clientJNI cloud client and
 * directly over the local network, and turns host events into notifications, dialogs, sounds and
 * vibration. onCreate registers the service as clientJNI login, device-list and text-answer
 * listener, starts a UDP probe thread that keeps MyAppContext.lanIpaddr pointing at the current
 * host, and listens for connectivity changes. A network change or logout can start autoLogin,
 * which logs in and requests the device list. onDeviceListGeted then hands the list to MyHandler
 * on the main thread, which subscribes each device and calls getHostStatus. Host status is fetched
 * over the LAN or the cloud with command 100, and the result comes back through MyHandler to the
 * IPullMessageFromDeviceDone listeners.
 */
package com.melnevik.smart.activitys;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.broadcast.TsvBroadcastReceiver;
import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smart.data.HostInfo;
import com.melnevik.smart.sql.HostDatabase;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.widgets.MyNoticeDialog.IOnResultListener;
import com.melnevik.smart.xmlparser.JsonParserHostStatus;
import com.melnevik.smart.xmlparser.XmlParserBySax;
import com.tsvclient.ipc.WifiIpc;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import tsvClient.pkg.clientJNI;

/**
 * Implements the clientJNI callbacks and the network-change callback itself, so one instance
 * receives all of them; the registrations are made in onCreate and removed in onDestroy.
 */
public class Alarmservice extends Service implements clientJNI.ILoginStateListener,
		clientJNI.IDeviceListListener, clientJNI.IDispatchTextAnswerListener,TsvBroadcastReceiver.IonNetworkChangeListener {

	/**
	 * Set in onCreate and onBind, so getInstance returns null until the service has been created.
	 */
	private static Alarmservice mInstance = null;
	/**
	 * One dialog shared by toastNotice, toastAlarm and toastAlarmPush; each call rewrites its
	 * title, content and listener before showing it, and onDestroy dismisses and clears it.
	 */
	private static MyNoticeDialog notice = null;
	/**
	 * Used both as the notification id and as the PendingIntent request code, then incremented, so
	 * each notification keeps its own intent extras even with FLAG_UPDATE_CURRENT.
	 */
	static int mNotifyId = 1;
	/**
	 * The autoLogin retry loop runs only while this is true; stopLogin clears it, and nothing in
	 * this class sets it back to true.
	 */
	private static boolean bNeedLogin = true;
	public static final String CHANNEL_ID_STRING = "TSV001";
	/**
	 * Values of Message.what that are posted to MyHandler.
	 */
	static final int ON_DEVLIST_GETED = 0;
	static final int ON_RELOGIN = 2;
	static final int LOGIN_FAIL = 3;
	static final int GET_HOST_STATUS = 4;
	static final int NONEEDUPGRADE = 7;
	static final int NEEDUPGRADE = 8;
	static final int ALARM_RECV = 9;
	static final int Refresh_Host_Net_Info = 10;

	/**
	 * Destination UDP port for the probe packets that sendBroadcast sends.
	 */
	private static final Integer port = 12900;
	/**
	 * Held around each probe receive so that broadcast replies reach the app while Wi-Fi would
	 * otherwise filter them; it is created once in onCreate.
	 */
	private static WifiManager.MulticastLock lock;

	public static Alarmservice getInstance() {
		return mInstance;
	}

	MyAppContext appContext;
	HashMap<String, String> mHashMap;
	InetAddress mInetAddress;
	WifiManager manager;
	MyHandler handler = null;
	int latest_version = 0;
	String upgradeFileUrl = null;
	String upgradeFileName = null;

	/**
	 * Guarded by synchronized(Alarmservice.this) in autoLogin: it is incremented before a login
	 * attempt and decremented when the thread ends, and a thread that finds it at 1 or more
	 * returns at once.
	 */
	static int loginThreadCnt = 0; // 记录当前正在进行的后台登录线程数目，如果已有一个，则其它将不进行登录

	/**
	 * Written only by setNetConnected and read by the login threads; it starts false, so no
	 * automatic login is attempted before the first connectivity callback.
	 */
	private boolean isNetConnected = false;
	/**
	 * The order of steps matters: listeners are registered first, and the socket is opened before
	 * probeDevice because the probe thread uses datagramSocket straight away. If socket setup
	 * fails, the field stays null and sendBroadcast creates the socket later.
	 */
	public void onCreate() {
		Log.i("iwtrace", "TsvMapService onCreate enter " );
		log("onCreate service");
		mInstance = this;
		// Assumes that the Application object is a MyAppContext.
		appContext = (MyAppContext) this.getApplication();
		// Created on the thread that runs onCreate, so MyHandler messages are handled on that
		// thread's looper.
		handler = new MyHandler(this);
		//下面三行增加多个Activity共用的回调功能
		clientJNI.addDeviceListListener(this);
		clientJNI.addLoginListener(this);
		clientJNI.addDispatchTextAnswerListener(this);
		manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		lock = manager.createMulticastLock("UDPwifi");
		try {
			// 初始化一个 DatagramSocket
			datagramSocket = new DatagramSocket();
			datagramSocket.setReuseAddress(true);
			// The 2000 ms timeout bounds each blocking receive in the probe loop, so the loop can
			// recheck destroyed and its preconditions at least every few seconds.
			datagramSocket.setSoTimeout(2000);
			datagramSocket.setBroadcast(true);
		} catch (SocketException e) {

		}
		probeDevice();
		super.onCreate();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);
		// The listener is attached after registration, so the first connectivity broadcast reaches
		// onNetWorkChange.
		mReceiver.setNetListener(this);
		NotificationManager notificationManager =(NotificationManager)Alarmservice.getInstance().getSystemService(Alarmservice.NOTIFICATION_SERVICE);
		// On Android O and later the service creates a high-importance channel and goes foreground
		// with an empty notification with id 123, so that it keeps running.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_STRING,"Home Alarm",NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(mChannel);
			Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID_STRING).build();
			startForeground(123, notification);
		}
	}
	/**
	 * Setting destroyed stops the probe loop at its next check. Closing the socket makes a blocked
	 * receive throw, so the thread reaches that check without waiting for the timeout.
	 */
	public void onDestroy() {
		Log.i("iwtrace", "TsvMapService onDestroy enter " );
		log("onDestroy service");
		clientJNI.removeDeviceListListener(this);
		clientJNI.removeLoginListener(this);
		clientJNI.removeDispatchTextAnswerListener(this);
		unregisterReceiver(mReceiver);
		mReceiver.setNetListener(null);
		destroyed = true;
		if (datagramSocket != null)
			datagramSocket.close();
		if (notice != null)
			notice.dismiss();
		notice = null;
		super.onDestroy();
		Log.i("iwtrace", "TsvMapService onDestroy leave " );
	}

	/**
	 * Returns whatever restart mode Service.onStartCommand yields for these arguments.
	 */
	public int onStartCommand(Intent intent,int flags,int startId) {
		Log.i("iwtrace", "TsvMapService onStartCommand  " );
		log("onStartCommand service");
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	/**
	 * Also records the instance, so a client that only binds still sees getInstance return this
	 * service.
	 */
	public IBinder onBind(Intent intent) {
		Log.i("iwtrace", "TsvMapService onBind  " );
		log("onBind service");
		mInstance = this;
		return mBinder;
	}
	private MyBinder mBinder = new MyBinder();
	public TsvBroadcastReceiver mReceiver = new TsvBroadcastReceiver();

	/**
	 * Lets a bound client reach this service instance through getService.
	 */
	class MyBinder extends Binder {
		public void start() {
			log("startDownload() executed");
		}

		public Alarmservice getService() {
			return Alarmservice.this;
		}
	}

	/**
	 * Parses the device-list XML file at filepath into devList and then posts ON_DEVLIST_GETED, so
	 * the list is copied into appContext on the handler thread. A second callback that arrives
	 * before the message is handled replaces devList.
	 */
	@Override
	public void onDeviceListGeted(String filepath) {
		log("onDeviceListGeted : " + filepath);
		XmlParserBySax sax = new XmlParserBySax();
		devList = sax.parseDeviceList(filepath);

		for (DeviceNode node : devList) {
			log(node.toString());
		}

		// 通知获取设备列表成功
		handler.sendEmptyMessage(ON_DEVLIST_GETED);
	}

	private void log(String n)// 用于log报告
	{
		Log.i("alarmservice", n);
	}

	List<DeviceNode> devList = null;

	/**
	 * Finds this app's own process in the running list. It returns true only when that process's
	 * importance is exactly IMPORTANCE_BACKGROUND; any other importance, or the process not being
	 * found, gives false.
	 */
	public static boolean isBackground(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		for (RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(context.getPackageName())) {
				if( appProcess.importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
					return true;
				return false;
			}
		}
		return false;
	}

	/**
	 * The error codes passed in this file are 200 for status present, 201 for a failed request,
	 * 202 for an offline device and 203 for no current device.
	 */
	public static interface IPullMessageFromDeviceDone {
		void onPullMessageDone(int errorCode);
	}

	/**
	 * Every add, remove and notify synchronizes on this list.
	 */
	List<IPullMessageFromDeviceDone> pullMessageDoneListeners = new ArrayList<IPullMessageFromDeviceDone>();

	/**
	 * Holds the service through a WeakReference, so a queued message does not keep a destroyed
	 * service alive; such messages are dropped once the reference is cleared.
	 */
	private static class MyHandler extends Handler {
		WeakReference<Alarmservice> mService;

		MyHandler(Alarmservice service) {
			mService = new WeakReference<Alarmservice>(service);
		}

		public void handleMessage(android.os.Message msg) {
			Alarmservice theService = mService.get();

			if (theService != null) {
				switch (msg.what) {
				case ON_DEVLIST_GETED:

					// Rebuilds the app's device list from the parsed one and subscribes each GUID
					// under the current login id. It then lets appContext choose the current
					// device before the host status is requested for it.
					theService.appContext.clearDevList();
					for (DeviceNode node : theService.devList) {
						theService.appContext.addNodeToDevList(node);
						Log.i("TSVUI", "DEV subscribe ->" + node.getGUID());
						clientJNI.TSV_C_SubscribeAFrame(
								theService.appContext.hLoginId,
								node.getGUID(), true);
					}

				
					theService.appContext.initCurrentDev();
					theService.getHostStatus();
					break;
				case ON_RELOGIN:
					Log.i("TSVUI", "LOGOUT -> re-login");
					break;

				// arg2 carries the error code, where 0 means success, and arg1 carries the host
				// status. On success the status is stored and marked as fetched, so later
				// getHostStatus calls return 200 at once. If there is no current node, no listener
				// is notified.
				case GET_HOST_STATUS:
					if (msg.arg2 == 0) {
						DeviceNode curDev = theService.appContext
								.getCurrentNode();
						if (curDev != null) {
							curDev.getAlarmCenterParam().setHostStatus(
									msg.arg1);
							curDev.getAlarmCenterParam()
									.setGetHostStatusSuc(true);
							theService
									.notifyIPullMessageDoneListener(200);
						}
					} else {
						// 请求错误
						theService
								.notifyIPullMessageDoneListener(201);
					}
					break;
				case LOGIN_FAIL:
					MyAppContext.makeToast(theService
							.getString(R.string.toast_login_fail));
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Sends one UDP datagram to Constant.PROBE_ADDR on port 12900 through the shared socket, which
	 * replaces a null message with a default text. It recreates the socket if onCreate failed to
	 * open it. Replies arrive on this socket's ephemeral port, which is why the probe thread
	 * receives on the same socket.
	 */
	public void sendBroadcast(String message) {
		//定义用来发送数据的 DatagramPacket 实例
		InetAddress local = null;
		// DatagramPacket 数据包（UDP）
		if (message == null)
			message = "Hello IdeasAndroid!";
		if (datagramSocket == null) {
			try {
				// 初始化一个 DatagramSocket
				datagramSocket = new DatagramSocket();
				datagramSocket.setReuseAddress(true);
				datagramSocket.setSoTimeout(2000);
				datagramSocket.setBroadcast(true);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		try {
			local = InetAddress.getByName(Constant.PROBE_ADDR);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		int msg_length = message.length();
		byte[] messageByte = message.getBytes();
		DatagramPacket p = new DatagramPacket(messageByte, msg_length, local,
				port);
		try {
			datagramSocket.send(p);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Shared by sendBroadcast and the probe thread; the probe packets and their replies use this
	 * one local port.
	 */
	DatagramSocket datagramSocket = null;
	/**
	 * Volatile so that the probe thread sees the write made in onDestroy.
	 */
	private volatile boolean destroyed = false;
	/**
	 * Starts the discovery thread. About once a second, and only when there is a current device
	 * with a GUID, a current activity, a foreground app, a screen that is on and Wi-Fi that is
	 * active, it broadcasts "IWTAC_PROBE_DEVICE,<GUID>" and waits up to 2 s for a reply. The
	 * sender of an acknowledging reply becomes MyAppContext.lanIpaddr, which getHostStatus uses to
	 * choose the LAN path over the cloud.
	 */
	private void probeDevice() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 准备接受udp数据的数据包
				byte[] message = new byte[128];
				DatagramPacket datagramPacket = new DatagramPacket(message,
						message.length);
				// Counts missed replies since the last acknowledgement. In cloud mode the third
				// miss clears lanIpaddr: misses 1 and 2 keep the address, miss 3 drops it, and
				// every later miss clears it again until an ACK resets the count.
				int fail_receive_count = 0;
				while (!destroyed) {
					if (MyAppContext.getInstance().isLinkDirectly()) {
						// 直连模式下直接填写10.10.10.250用于下发命令
						synchronized (MyAppContext.lanIpLock) {
							MyAppContext.lanIpaddr = Constant.DIRECT_HOST_ADDR;
						}
					}
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					// Conditions are rechecked on every pass; when any of them fails, the loop
					// just sleeps again and sends nothing.
					DeviceNode curnode = appContext.getCurrentNode();
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

					if((curnode != null) && (curnode.getGUID() != null)&&(appContext.currentActivity!=null)&&
								(pm != null)&&(true!=Alarmservice.isBackground(appContext.currentActivity))&&
									(pm.isScreenOn())&&(MyAppContext.isWiFiActive(appContext.currentActivity))) {
						String msg = "IWTAC_PROBE_DEVICE" + ","+ curnode.getGUID();
						sendBroadcast(msg);
						// If the lock cannot be acquired, this pass skips the receive and loops
						// back.
						try {
							lock.acquire();
						} catch (Exception e) {
							continue;
						}
						try {
							// 接受server发来的数据,超时时间为2秒
							datagramSocket.receive(datagramPacket);

						} catch (IOException e) {
							if (MyAppContext.getInstance().isLinkDirectly()) {
								// 直连模式下不统计接收失败次数
								lock.release();
								continue;
							} else {
								if (++fail_receive_count >= 3) {
									MyAppContext.lanIpaddr = null;
								}
							}
							lock.release();
							continue;
						}

						// Only the received length is decoded; the 128-byte buffer limits how much
						// of a reply is kept.
						String strMsg = new String(datagramPacket.getData(), 0, datagramPacket.getLength());
						if (strMsg != null) {
							strMsg = strMsg.trim();
						}
						String ipaddr = null;
						if (datagramPacket != null
								&& datagramPacket.getAddress() != null
								&& datagramPacket.getAddress()
										.getHostAddress() != null) {
							ipaddr = datagramPacket.getAddress()
									.getHostAddress();
						}

						// A bare ACK sets WifiIpc.VERSION to "1.1". If needStopProbe is set, that
						// flag is consumed and the address is left unchanged once; otherwise the
						// sender is recorded and the miss count reset.
						if (strMsg != null
								&& strMsg
										.equals("IWTAC_PROBE_DEVICE_ACK")) {
							WifiIpc.VERSION = "1.1";
							if (MyAppContext.needStopProbe) {
								MyAppContext.needStopProbe = false;
							} else {
								synchronized (MyAppContext.lanIpLock) {
									fail_receive_count = 0;
									MyAppContext.lanIpaddr = ipaddr;
								}
							}

						} else if (strMsg != null) {
							// Comma-separated replies are accepted only when field 0 is the ACK. A
							// reply with 4 fields gives the version from field 2. A reply with 11
							// to 13 fields also gives the GSM, Wi-Fi and server states from fields
							// 6 to 8. A reply with 14 or more fields also gives the RF format from
							// field 13. Replies with any other field count are ignored.
							String[] params = strMsg.split(",");
							if (params.length == 4) {

								if (params[0]
										.equals("IWTAC_PROBE_DEVICE_ACK")) {
									synchronized (MyAppContext.lanIpLock) {
										fail_receive_count = 0;
										MyAppContext.lanIpaddr = ipaddr;
									}
									WifiIpc.VERSION = params[2];
								}

							} else if (params.length > 10 && params.length < 14) {// 带有中心主机当前状态信息
								if (params[0]
										.equals("IWTAC_PROBE_DEVICE_ACK")) {
									synchronized (MyAppContext.lanIpLock) {
										fail_receive_count = 0;
										MyAppContext.lanIpaddr = ipaddr;
									}
									WifiIpc.VERSION = params[2];

									// A field that does not parse leaves the later states
									// unchanged, but the address and version set above remain in
									// place.
									try {
										MyAppContext.gsmStatus = Integer
												.parseInt(params[6]);// GSM模块状态
										MyAppContext.wifiStatus = Integer
												.parseInt(params[7]);// wifi模块状态
										MyAppContext.serverStatus = Integer
												.parseInt(params[8]);// 中心主机状态
									} catch (Exception e) {
										e.printStackTrace();

									}
									handler.sendEmptyMessage(Refresh_Host_Net_Info);
								}
							} else if (params.length >= 14) {// 带有中心主机当前状态信息
																// 及报警发送格式
								if (params[0]
										.equals("IWTAC_PROBE_DEVICE_ACK")) {
									synchronized (MyAppContext.lanIpLock) {
										fail_receive_count = 0;
										MyAppContext.lanIpaddr = ipaddr;
									}
									WifiIpc.VERSION = params[2];

									try {
										MyAppContext.gsmStatus = Integer
												.parseInt(params[6]);// GSM模块状态
										MyAppContext.wifiStatus = Integer
												.parseInt(params[7]);// wifi模块状态
										MyAppContext.serverStatus = Integer
												.parseInt(params[8]);// 中心主机状态
										appContext
												.getCurrentNode()
												.getAlarmCenterParam()
												.setRFFormat(
														Integer.parseInt(params[13]));// 报警发送格式
									} catch (Exception e) {
										e.printStackTrace();
									}
									handler.sendEmptyMessage(Refresh_Host_Net_Info);
								}
							}

						} else {
							synchronized (MyAppContext.lanIpLock) {
								
								if (++fail_receive_count == 3) {
									MyAppContext.lanIpaddr = null;
								}
							}

						}
						// Released after each received reply, whether it was used or ignored.
						lock.release();

					}


				}
			}
		}).start();
	}
	
	/**
	 * Records the reported login state and then, in a separate thread, calls autoLogin(0) only
	 * when the app is not exiting, the network is up and the state is offline. autoLogin itself
	 * only starts a thread and returns, so isLogining is held briefly; loginThreadCnt is what
	 * limits the service to one login loop.
	 */
	public void onLoginSate(long hLoginId, final boolean isOnline) {
		log("onLoginState, isOnline=" + isOnline);
		MyAppContext.getInstance().setLogin(isOnline);// 记录当前登录状态
		new Thread(new Runnable() {// 用于后台免登输入密码自动登录

					@Override
					public void run() {
						if (!isLogining) {
							isLogining = true;
							try {
								if (MyAppContext.getInstance().isExit
										|| !isNetConnected || isOnline)
									;
								else
									autoLogin(0);
							} catch (Exception e) {
								e.printStackTrace();
							}
							isLogining = false;
						}
					}
				}).start();
	}
	boolean isLogining = false;
	/**
	 * Posts a notification that opens ShowNotificationActivity with the text as "message" and a
	 * specialtype of 0. Then sound "ding.wav" plays the bundled ding through ring(int), which
	 * vibrates instead when the ringer is silent or on vibrate; "nosound" plays nothing; any other
	 * value plays the system default sound. Playback errors are only printed, and the notification
	 * is already posted by then.
	 */
	public void sendNotify(int icon, CharSequence contentTitle,
			CharSequence contentText, String sound) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

		CharSequence tickerText = contentTitle;

		Notification.Builder builder = new Notification.Builder(this);
		Intent notificationIntent;
		notificationIntent = new Intent(this, ShowNotificationActivity.class);

		// 通过Intent传递Notification的内容到下一个Activity
		notificationIntent.putExtra("message", contentText);
		notificationIntent.putExtra("specialtype", 0);
		// Start new activity when selected
		PendingIntent pendingIntent = PendingIntent.getActivity(this, mNotifyId,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentTitle(tickerText);
		builder.setContentText(contentText);
		builder.setSmallIcon(icon);
		builder.setContentIntent(pendingIntent);

		Notification notification = builder.getNotification();
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		try {
			mNotificationManager.notify(mNotifyId++, notification);
			Log.i("sound", "ring "+sound);
			if(sound.equals("ding.wav")) {
				ring(R.raw.ding);
			}
			else if(!sound.equals("nosound")){
				// 使用系统提示音
				ring();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Plays the default notification sound once through a new MediaPlayer that releases itself on
	 * completion. If the notification stream volume is 0, the player is released without playing;
	 * if there is no default sound, null is returned.
	 */
	private MediaPlayer ring() throws Exception, IOException {
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if (alert == null) {
			return null;
		}
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource(this, alert);
		mp.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		AudioManager audioManager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
		if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
			mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			mp.setLooping(false);
			mp.prepare();
			try {
				mp.start();
			} catch (Exception ex) {
			}
		} else {
			mp.release();
		}

		return mp;
	}

	/**
	 * Maps a button code to its label, for example 100 to "MP01", 101 to "MP03", 102 to "MP02" and
	 * 103 to "sos". Any other code gives an empty string.
	 */
	public static String getButtonId(int button_id) {
		String btn = "";
		switch (button_id) {
		case 100:
			btn = "MP01";
			break;
		case 101:
			btn = "MP03";
			break;
		case 102:
			btn = "MP02";
			break;
		case 103:
			btn = "sos";
			break;
		default:
			break;
		}
		return btn;
	}

	/**
	 * Shows the shared dialog with only an OK button and a listener that does nothing, and plays
	 * ding through ring(int). A service has no activity window, so the dialog is given a system
	 * window type: TYPE_APPLICATION_OVERLAY on O and later, TYPE_TOAST before that.
	 */
	public void toastNotice(String toastbuf) {
		if (notice == null) {
			notice = new MyNoticeDialog(Alarmservice.this);
		}
		notice.setTitle(getString(R.string.notice));
		notice.setContent(toastbuf);
		notice.setOnlyOkButton();
		{
			notice.setOnResultGet(new IOnResultListener() {

				@Override
				public void onOkClicked() {
				}

				@Override
				public void onCancelClicked() {
				}

				@Override
				public void onMiddleClicked() {
				}
			});
		}
		{
			ring(R.raw.ding);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notice.getWindow().setType(
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		}else{
			notice.getWindow().setType(
					WindowManager.LayoutParams.TYPE_TOAST);
		}
		notice.show();
	}

	/**
	 * Only types 2 and 4 produce output here, as a notification with the given sound;
	 * buildNotificationMessage gets an empty extdata, so sensor texts carry no ID value.
	 */
	public void toastNotice(int type, int data0, int data1, int data2,
			String name, String sn, String sound) {
		if(type==2||type==4){
			String toastbuf = buildNotificationMessage(type, data0, data1, data2, name, sn,"");
			sendNotify(R.drawable.ic_notify, getString(R.string.notice),
					toastbuf, sound);
		}
		
		return;
	}
	/**
	 * Only types 1 and 3 produce output here. The notification is posted silently, and the
	 * dialog's OK or Cancel button stops the alarm sound that ring(R.raw.alarm, 10000) starts, or
	 * that sound ends when its 10-second timer fires.
	 */
	public void toastAlarm(int type, int data0, int data1, int data2,
			String name, String sn) {
		if (type == 1 || type == 3) {
			String toastbuf = buildNotificationMessage(type, data0, data1, data2, name, sn,"");
			sendNotify(R.drawable.ic_notify, getString(R.string.notice),
					toastbuf, "nosound");// 先不播音，最后由弹窗播音
			if (notice == null) {
				notice = new MyNoticeDialog(Alarmservice.this);
			}
			notice.setTitle(getString(R.string.alarm));
			notice.setContent(toastbuf);
			notice.setOnlyOkButton();
			{
				notice.setOnResultGet(new IOnResultListener() {

					@Override
					public void onOkClicked() {
						stopVoicePrompt();
					}

					@Override
					public void onCancelClicked() {
						stopVoicePrompt();
					}

					@Override
					public void onMiddleClicked() {
					}
				});
			}
			{
				ring(R.raw.alarm,10000);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notice.getWindow().setType(
						WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
			}else{
				notice.getWindow().setType(
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
			notice.show();
		}

	}
	/**
	 * In silent or vibrate ringer mode the phone vibrates for 5 s; otherwise the resource is
	 * played once through the shared player.
	 */
	public void ring(int nRingId) {
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int RingerMode = audio.getRingerMode();

		if (RingerMode == AudioManager.RINGER_MODE_SILENT
				|| RingerMode == AudioManager.RINGER_MODE_VIBRATE) {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(5000L);
		} else {
			voicePrompt(nRingId);
		}
	}
	/**
	 * Same ringer-mode choice as ring(int), but the normal-mode branch loops the resource through
	 * voicePrompt(nRingId, 10000).
	 */
	public void ring(int nRingId, int milli) {
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int RingerMode = audio.getRingerMode();

		if (RingerMode == AudioManager.RINGER_MODE_SILENT
				|| RingerMode == AudioManager.RINGER_MODE_VIBRATE) {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(5000L);
		} else {
			voicePrompt(nRingId,10000);
		}
	}
	/**
	 * 构建notification里面的message
	 * @param type
	 * @param data0
	 * @param data1
	 * @param data2
	 * @param name
	 * @param sn
	 * @param extdata
	 * @return 通知的文字
	 */
	public static String buildNotificationMessage(int type, int data0, int data1, int data2,
			String name, String sn,String extdata) {
		// Every message starts with sn and a CRLF. Type 1 maps data0 to sos or tamper, and type 2
		// maps data0 1 to 8 to host power, arming and Wi-Fi events. Type 3 appends name, ":", the
		// sensor text and the alarm word; type 4 appends name and the sensor text. For example,
		// type 3 with name "Hall", data1 1 and data2 1 gives sn, CRLF, "Hall:", the door-open text
		// plus a space, and the alarm word. Unknown codes leave only the sn line.
		String toastbuf = sn + "\r\n";
		switch (type) {
		case 1:
			switch (data0) {
			case 1:
				toastbuf += MyAppContext.getInstance().getString(R.string.sos);
				break;
			case 2:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.tamper);
				break;
			}
			break;
		case 2:
			switch (data0) {
			case 1:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.acpowerfailure);
				break;
			case 2:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.acpowerrecover);
				break;
			case 3:
				toastbuf += MyAppContext.getInstance()
						.getString(R.string.disarm);
				break;
			case 4:
				toastbuf += MyAppContext.getInstance()
						.getString(R.string.awayarm);
				break;
			case 5:
				toastbuf += MyAppContext.getInstance()
						.getString(R.string.stayarm);
				break;
			case 6:
				toastbuf += MyAppContext.getInstance().getString(R.string.hostlowvolt);  //主机电压低
				break;
			case 7:
				toastbuf += MyAppContext.getInstance().getString(R.string.wifiavailable);  //Wi-Fi可用
				break;
			case 8:
				toastbuf += MyAppContext.getInstance().getString(R.string.wifidiscon);  //Wi-Fi不可用
				break;
			}
			break;
		case 3:
			toastbuf += name + ":";
			toastbuf += BuildSensorContent(data1, data2,extdata);
			toastbuf += MyAppContext.getInstance().getString(R.string.alarm);
			break;
		case 4:
			toastbuf += name;
			toastbuf += BuildSensorContent(data1, data2,extdata);
			break;
		}
		return toastbuf;
	}
	/**
	 * data1 selects the kind of detector and data2 the event; the parameter named sn receives the
	 * caller's extdata and is appended as " ID:" only for the unlock events 1, 2, 3 and 5 of case
	 * 15. Codes that are not listed return an empty string, and most texts end with a space.
	 */
	private static String BuildSensorContent(int data1, int data2, String sn) {
		String toastbuf="";
		switch (data1) {
		case 15:
			switch (data2) {
			case 0:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.lock_close);
				break;
			case 1:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.finger_unlock);
				toastbuf+=" ID:";
				toastbuf+=sn;
				break;
			case 2:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.password_unlock);
				toastbuf+=" ID:";
				toastbuf+=sn;
				break;
			case 3:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.ic_unlock);
				toastbuf+=" ID:";
				toastbuf+=sn;
				break;
			case 4:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.line_unlock);
				break;

			case 5:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.two_people_unlock);
				toastbuf+=" ID:";
				toastbuf+=sn;
				break;
				
			case 6:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.lowvolt)+" ";
				break;

			case 8:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.tamper)+" ";
				break;
				
			case 9:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.trying_unlock)+" ";
				break;
				
			case 10:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.force_unlock)+" ";
				break;
				
			case 11:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.key_unlock)+" ";
				break;
			}
			break;
		
		case 1:
			switch (data2) {
			case 0:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.doorclose)+" ";
				break;
			case 1:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.dooropen)+" ";
				break;
			case 2:
				toastbuf += MyAppContext.getInstance().getString(R.string.sos)+" ";
				break;
			case 3:
				toastbuf += MyAppContext.getInstance().getString(R.string.tamper)+" ";
				break;
			case 4:
				toastbuf += MyAppContext.getInstance().getString(R.string.sensorlowvolt)+" ";
				break;
			}
			break;

		case 8:
			switch (data2) {
			case 0:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.detect_move)+" ";
				break;
			case 1:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.tamper)+" ";
				break;
			case 2:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.sensorlowvolt)+" ";
				break;
			}
			break;

		case 10:

			// Remote-control events carry a label prefix, and the key pressed follows it.
			toastbuf += MyAppContext.getInstance().getString(
					R.string.detector_remote) + ":";
			switch (data2) {
			case 0:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.awayarmpress)+" ";
				break;
			case 1:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.homearmpress)+" ";
				break;
			case 2:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.disarmpress)+" ";
				break;
			case 3:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.sospress)+" ";
				break;
			}
			break;
		case 11:
			toastbuf += MyAppContext.getInstance().getString(
					R.string.detector_rfid) + ":";
			switch (data2) {
			case 0:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.awayarm)+" ";
				break;
			case 1:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.stayarm)+" ";
				break;
			case 2:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.disarm)+" ";
				break;
			case 5:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.sensorlowvolt)+" ";
				break;
			// Codes 6 to 10 share one text and show an ID of data2 minus 6, so 6 shows ID 0 and 10
			// shows ID 4.
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				toastbuf += MyAppContext.getInstance().getString(
						R.string.processrfidkey);
				toastbuf += "\r\nID = ";
				toastbuf += (data2-6)+" ";
				break;
			}
			break;
		case 12:
			toastbuf += MyAppContext.getInstance().getString(
					R.string.doorbellring);
			break;
		}
		return toastbuf;
	}

	/**
	 * Starts a login thread that reads the saved credentials from "iwt_login_set", makes sure it
	 * is the only such thread, drops an existing handle that TSV_C_LoginIsValid reports as 0,
	 * waits ms, and then retries until a login succeeds or stopLogin is called. On success it
	 * requests the device list file, whose arrival comes back through onDeviceListGeted.
	 */
	private void autoLogin(int ms) {
		final int delayMilliSeconds = ms;
		new Thread(new Runnable() {

			@Override
			public void run() {
				MyAppContext myapp = (MyAppContext) getApplication();
				SharedPreferences t_settings = getSharedPreferences(
						"iwt_login_set", MODE_PRIVATE);
				String login_user = t_settings.getString("username", "");
				String login_pwd = t_settings.getString("password", "");

				log("begin doLogin");
				synchronized (Alarmservice.this) {
					// The early return happens before the increment, so the count stays balanced.
					if (loginThreadCnt >= 1)// 后台登录线程只能有一个，防止多次同时在后台登录
					{
						return;
					}
					++loginThreadCnt;
				}

				log("TSV_C_LoginIsValid");
				if (clientJNI.TSV_C_LoginIsValid(myapp.hLoginId) == 0) {
					log("TSV_C_LogOut");
					MyAppContext.getInstance().setLogin(false);
					clientJNI.TSV_C_LogOut(myapp.hLoginId);
					myapp.hLoginId = 0;
				}

				try {
					Thread.sleep(delayMilliSeconds);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				log("bNeedLogin=" + bNeedLogin);
				// Each pass waits 1 s while there is no network, the screen is off, the app is in
				// the background or the link is direct; only then does it attempt a login.
				while (bNeedLogin)
				{
					if (!isNetConnected) {
						log("net unavailabe");
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					if ((!pm.isScreenOn())||(Alarmservice.isBackground(Alarmservice.getInstance()))) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					
					if (MyAppContext.getInstance().isLinkDirectly()) {
						try {
							Thread.sleep(1000);
							continue;
						} catch (Exception e) {

						}
					}
					log("before dologin");
					// A failed attempt waits 10 s before the next one.
					if (doLogin(login_user, login_pwd) != 0) {
						log("after doLogin, again......" + login_user);
						try {
							Thread.sleep(10000);// 登录失败后间隔10s再进行下一次登录
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						MyAppContext.getInstance().setLogin(true);
						clientJNI.TSV_C_Request_DeviceList(myapp.hLoginId, 0,
								Constant.DEVICELIST_FILEPATH + "devicelist.xml");
						log("after dologin");
						break;
					}
				}
				synchronized (Alarmservice.this) {
					--loginThreadCnt;
				}
				log("login thread exit");
			}
		}).start();
	}

	/**
	 * Returns the native result code, where 0 means success. suc starts at 61958 so that, if the
	 * native call throws, the method returns the code that the log describes as network
	 * unreachable. On success the login id, the login type and the user are stored in the
	 * application, and the credentials are saved for autoLogin.
	 */
	public int doLogin(String _userID, String _password) {
		int suc = 61958;
		long[] logid = new long[1];
		long[] logtype = new long[1];
		MyAppContext myapp = (MyAppContext) getApplication();
		log("TSV_C_Login");
		try {
			suc = clientJNI.TSV_C_Login(Constant.SERVER_ADDR,
					Constant.SERVER_PORT, _userID, _password, logid, 5000,
					logtype);
		} catch (Exception e) {

		}
		log("ret = " + suc);
		if (suc != 0) {
			if (suc == 61958) {
				log("login fail, network unreachable:" + Constant.SERVER_ADDR);
			} else if (suc == 57352) {
				log("login fail, wrong username or password:"
						+ Constant.SERVER_ADDR);
				SharedPreferences settings = getSharedPreferences(
						"iwt_login_set", MODE_PRIVATE);
				settings.edit().putString("username", _userID)
						.putString("password", _password).commit();
			} else {
				log("login fail, other reason,code=" + suc);
			}
		} else {
			myapp.hLoginId = logid[0];
			myapp.hLogType = (int) logtype[0];
			myapp.setUserId(_userID);
			SharedPreferences settings = getSharedPreferences(
					"iwt_login_set", MODE_PRIVATE);
			settings.edit().putString("username", _userID)
					.putString("password", _password).commit();
			log("login sucess");
		}
		return suc;
	}

	/**
	 * Handles only the cloud answer to command 100. The JSON host status is parsed into the
	 * current node's parameters and into a HostDatabase record keyed by GUID; if no record exists,
	 * one is created with the host number, an empty string and 0. Any exception sets arg2 to 1, so
	 * MyHandler reports 201.
	 */
	@Override
	public void onDispatchTextAnswer(int errorCode, String deviceId,
			String extraData, short cmdId, short cmdIdx) {
		switch (cmdId) {
		case 100:
			Message msg = new Message();
			msg.what = GET_HOST_STATUS;
			JsonParserHostStatus sax = new JsonParserHostStatus();

			try {
				int status = sax.getHostStatus(extraData);

				appContext.getCurrentNode().getAlarmCenterParam()
						.setHostNum(sax.getHostNumber());
				appContext.getCurrentNode().getAlarmCenterParam()
						.setMcuVersion(sax.getMcuVersion());
				appContext.getCurrentNode().getAlarmCenterParam()
						.setWifiVersion(sax.getWifiVersion());
				appContext.getCurrentNode().getAlarmCenterParam()
						.setProductName(sax.getProductName());
				appContext.getCurrentNode().getAlarmCenterParam()
						.setRFFormat(sax.getRFFormat());
				Log.i("xml", "status:" + status);
				msg.arg1 = status;
				msg.arg2 = errorCode;
				HostDatabase sql = new HostDatabase();
				HostInfo info = sql.getHostRecord(appContext, appContext
						.getCurrentNode().getGUID());
				if (info == null) {
					info = new HostInfo(appContext.getCurrentNode().getGUID(),
							sax.getHostNumber(), "",0);
				}
				info.setProduct_type(sax.getProductName());
				info.setRf_type(sax.getRFFormat());
				sql.updateHostRecord(appContext, info);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("xml", "Exception:");
				msg.arg2 = 1;
			}
			handler.sendMessage(msg);
			break;

		}
	}

	/**
	 * Sends the command to port 12368 on the LAN address from a background thread and always
	 * returns 0 at once; the real outcome reaches MyHandler as a GET_HOST_STATUS message. A null
	 * or "fail" answer clears lanIpaddr, so the next request goes through the cloud.
	 */
	private int IPC_DispatchText(final String ipaddr, final int cmdId,
			final int cmdIndex, final String xmlData) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				String ret = WifiIpc.TSV_C_SendXmlCommand(ipaddr,
						12368, cmdId, cmdIndex, xmlData);
				Message msg = new Message();
				msg.what = GET_HOST_STATUS;
				if (ret == null || ret.equals("fail") == true) {
					Log.i("iwtac", "TSV_C_SendXmlCommand failure");
					synchronized (MyAppContext.lanIpLock) {
						MyAppContext.lanIpaddr = null;
					}
					msg.arg2 = 1;
				} else {
					Log.i("iwtac", "TSV_C_SendXmlCommand success");
					msg.arg2 = 0;
					JsonParserHostStatus sax = new JsonParserHostStatus();

					try {
						int status = sax.getHostStatus(ret);
						msg.arg1 = status;

						appContext.getCurrentNode().getAlarmCenterParam()
								.setHostNum(sax.getHostNumber());
						appContext.getCurrentNode().getAlarmCenterParam()
								.setMcuVersion(sax.getMcuVersion());
						appContext.getCurrentNode().getAlarmCenterParam()
								.setWifiVersion(sax.getWifiVersion());
						appContext.getCurrentNode().getAlarmCenterParam()
								.setProductName(sax.getProductName());
						appContext.getCurrentNode().getAlarmCenterParam()
								.setRFFormat(sax.getRFFormat());
						HostDatabase sql = new HostDatabase();
						HostInfo info = sql.getHostRecord(appContext, appContext
								.getCurrentNode().getGUID());
						if (info == null) {
							info = new HostInfo(appContext.getCurrentNode().getGUID(),
									sax.getHostNumber(), "",0);
						}
						info.setProduct_type(sax.getProductName());
						info.setRf_type(sax.getRFFormat());
						sql.updateHostRecord(appContext, info);
						Log.i("xml", "status:" + status);
					} catch (Exception e) {
						e.printStackTrace();
						msg.arg2 = 1;
					}

				}
				handler.sendMessage(msg);

			}
		}).start();

		return 0;
	}

	public void addIPullMessageDoneListener(IPullMessageFromDeviceDone _listener) {
		synchronized (pullMessageDoneListeners) {
			pullMessageDoneListeners.add(_listener);
		}
	}

	public void removeIPullMessageDoneListener(
			IPullMessageFromDeviceDone _listener) {
		synchronized (pullMessageDoneListeners) {
			pullMessageDoneListeners.remove(_listener);
		}
	}

	/**
	 * Runs while holding the list lock; it is called from MyHandler and from getHostStatus.
	 */
	private void notifyIPullMessageDoneListener(int errorCode) {
		synchronized (pullMessageDoneListeners) {
			for (IPullMessageFromDeviceDone listener : pullMessageDoneListeners) {
				listener.onPullMessageDone(errorCode);
			}
		}
	}

	/**
	 * Returns -1 and reports 203 when there is no current device. It returns 0 with 200 when the
	 * status was already fetched, and -1 with 202 when the device's online flag is "0". Otherwise
	 * it sends command 100, index 100, with an empty payload, over the LAN when the probe has
	 * found an address and through the cloud otherwise. Since the LAN path always returns 0, the
	 * toast can appear only for a failed cloud dispatch.
	 */
	public int getHostStatus() {
		int ret = -1;
		log("getHostStatus enter");
		if (appContext.getCurrentNode() == null) {
			log("GetHostStatus device list is null");
			notifyIPullMessageDoneListener(203);
			return ret;
		}

		if (appContext.getCurrentNode().getAlarmCenterParam()
				.isGetHostStatusSuc() == true) { // 已经获取过主机状态
			log("has gotten host status");
			notifyIPullMessageDoneListener(200);
			return 0;
		} else if (MyAppContext.getInstance().getCurrentNode().getOnline()
				.equals("0")) {
			log("GetHostStatus device is offline");
			notifyIPullMessageDoneListener(202);
			return ret;
		}
		String lanip = null;
		// The address is read under the lock because the probe thread and IPC_DispatchText write
		// it.
		synchronized (MyAppContext.lanIpLock) {
			lanip = MyAppContext.lanIpaddr;
		}
		// 使用100命令和100指令号下发再次读取主机状态
		log("send command");
		if (lanip != null) {
			ret = IPC_DispatchText(lanip, 100,
					100, "");
		} else {
			ret = MyAppContext.DispatchText(MyAppContext.getInstance()
					.getCurrentNode().getGUID(),
					100,
					100, ""); // 获取主机状态
		}

		if (ret != 0) {
			Toast.makeText(MyAppContext.getInstance(),
					getString(R.string.toast_get_status_fail),
					Toast.LENGTH_SHORT).show();
		}
		return ret;
	}

	/**
	 * The login loop ends at its next check of bNeedLogin; a login already in progress still
	 * completes.
	 */
	public void stopLogin()
	{
		bNeedLogin = false;
	}
	
	//使用声音播放器播放提示音
	private MediaPlayer mMediaPlayer;
    /**
     * Releases any earlier prompt and then plays the resource once; the completion listener
     * releases the player. If creating or starting the player throws, the field is left null.
     */
    public void voicePrompt(int res_id) { 
    	
        try {
        	 if (mMediaPlayer != null) {
        		 mMediaPlayer.release();
        		mMediaPlayer=null;
			}
        	 mMediaPlayer = MediaPlayer.create(this, res_id); 
        	 //播放完成后，释放播放器
        	 mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
        		 	
    			@Override
    			public void onCompletion(MediaPlayer mp) {
    				mp.release();
    			}
    		});
        	 mMediaPlayer.start();
		} catch (Exception e) {
			mMediaPlayer=null;
		}
       
    }
    //循环播放提示音，持续指定时间后停止
    public void voicePrompt(int res_id ,int last_time) { 
    	
        try {
        	 if (mMediaPlayer != null) {
        		 mMediaPlayer.release();
        		mMediaPlayer=null;
			}
        	 mMediaPlayer = MediaPlayer.create(this, res_id); 
        	 mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
        		 	
    			@Override
    			public void onCompletion(MediaPlayer mp) {
    				mp.release();
    			}
    		});
        	 mMediaPlayer.start();
        	 mMediaPlayer.setLooping(true);
        	 final MediaPlayer player = mMediaPlayer;
        	 ScheduledExecutorService timeDelayExecutorService = new ScheduledThreadPoolExecutor(1);  
        	 timeDelayExecutorService.schedule(new Runnable() {  
        		 @Override  
        		 public void run() {
        			 
        			 if (mMediaPlayer == player) {
        				 mMediaPlayer.release();
        				mMediaPlayer=null;
        			}
        			  
        		 }
	         },last_time, TimeUnit.MILLISECONDS);  
        	 // shutdown does not cancel the delayed task already scheduled; it only lets the
        	 // executor's thread end after that task has run.
        	 timeDelayExecutorService.shutdown();
		} catch (Exception e) {
			mMediaPlayer=null;
		}
       
    }
    
    public void stopVoicePrompt()
    {
    	if (mMediaPlayer!=null) {
    		mMediaPlayer.release();
			mMediaPlayer=null;
		}
    }
	/**
	 * The broadcast receiver reports a null name when the network is lost.
	 */
	@Override
	public void onNetWorkChange(String netName) {
		// 网络状态的变更由广播事件通知
		if(netName == null)
			setNetConnected(false, null);
		else
			setNetConnected(true, netName);
	}

	public boolean isNetConnected() {
		return isNetConnected;
	}

	/**
	 * A disconnect marks the app as logged out. On a connect while logged out and not exiting, a
	 * network name without "IWTAC_" starts autoLogin after 2 s. A name containing "IWTAC_"
	 * switches the app into direct mode with the prefix and quotes removed, so "\"IWTAC_AB12\""
	 * gives device id "AB12". Any other name, or a disconnect, leaves direct mode.
	 */
	public void setNetConnected(boolean isNetConnected, String netName) {
		this.isNetConnected = isNetConnected;
		if(isNetConnected == false)
		{
			MyAppContext.getInstance().setLogin(false);
		}
		Log.i("iwtrace", "setNetConnected, isbackground="+isBackground(this)+" netName="+netName);

        if(isNetConnected && MyAppContext.getInstance().isLogin()==false && !MyAppContext.getInstance().isExit)
        {
            if (netName != null && !netName.contains("IWTAC_")) {	//连了云端
                autoLogin(2000);
            }
        }
		if(netName != null && netName.contains("IWTAC_") ) {
			final String deviceId = netName.replace("IWTAC_", "").replaceAll("\"","");

			//连上了设备Wi-Fi，立即进入直连模式
			MyAppContext.getInstance().setDirectMode(deviceId);
		}else {
			MyAppContext.getInstance().setDirectMode(null);
		}
	}
	/**
	 * 弹出告警窗口
	 * @param toastbuf
	 */
	public void toastAlarmPush(String toastbuf) {
		// The dialog is set up first, then a silent notification is posted, and then the alarm
		// sound plays for 10 s, or the phone vibrates in silent or vibrate mode. On M and later
		// the dialog is shown only when overlay drawing is allowed; otherwise the method returns
		// after the sound has started. Below M it always uses TYPE_PHONE.
		if (notice == null) {
			notice = new MyNoticeDialog(Alarmservice.this);
		}
		notice.setTitle(getString(R.string.alarm));
		notice.setContent(toastbuf);
		notice.setOnlyOkButton();
		{
			notice.setOnResultGet(new IOnResultListener() {

				@Override
				public void onOkClicked() {
					stopVoicePrompt();
				}

				@Override
				public void onCancelClicked() {
					stopVoicePrompt();
				}

				@Override
				public void onMiddleClicked() {
				}
			});
		}
		sendNotify(R.drawable.ic_notify, getString(R.string.notice),
				toastbuf, "nosound");// 先不播音，最后由弹窗播音

		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int RingerMode = audio.getRingerMode();

		if (RingerMode == AudioManager.RINGER_MODE_SILENT
				|| RingerMode == AudioManager.RINGER_MODE_VIBRATE) {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(5000L);
		} else {
			voicePrompt(R.raw.alarm,10000);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (Settings.canDrawOverlays(this)) {
				notice.getWindow().setType(
						WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
			}else {
				return;
			}
		}else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			if(Settings.canDrawOverlays(this)) {
				notice.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
			}else {
				return;
			}
		}else {
			notice.getWindow().setType(
					WindowManager.LayoutParams.TYPE_PHONE);
		}
		try {
			notice.show();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**仅推送通知，不弹窗
	 * @param toastbuf
	 */
	public void toastNotifyPush(String toastbuf,String sound) {
		// Sound handling follows sendNotify: "ding.wav", "nosound", or the system default for
		// anything else.
		sendNotify(R.drawable.ic_notify, getString(R.string.notice),
				toastbuf, sound);
		
	}

	/**
	 * Like sendNotify, but it passes the caller's specialtype to ShowNotificationActivity and
	 * always plays the default sound through ring(), which checks only the notification stream
	 * volume and not the ringer mode.
	 */
	public void toastSpecialNotifyPush(int specialtype,String toastbuf) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		CharSequence tickerText = getString(R.string.notice);
		Notification.Builder builder = new Notification.Builder(this);
		Intent notificationIntent;
		notificationIntent = new Intent(this, ShowNotificationActivity.class);
		// 通过Intent传递Notification的内容到下一个Activity
		notificationIntent.putExtra("message", toastbuf);
		notificationIntent.putExtra("specialtype", specialtype);
		// Start new activity when selected
		PendingIntent pendingIntent = PendingIntent.getActivity(this, mNotifyId,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentTitle(tickerText);
		builder.setContentText(toastbuf);
		builder.setSmallIcon(R.drawable.ic_notify);
		builder.setContentIntent(pendingIntent);

		Notification notification = builder.getNotification();
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		try {
			mNotificationManager.notify(mNotifyId++, notification);
			ring();			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

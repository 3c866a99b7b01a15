/*
 * Shows a three-page swipe view with dot indicators, plus shortcut tabs that open other screens or
 * an external camera app. It registers itself with the NotifyParser and MyAppContext singletons to
 * receive device events. Those events are mostly packed into Messages and shown on the UI thread
 * by a static handler that holds the activity only through a WeakReference. In direct-link mode a
 * background thread listens on UDP port 12901 and passes each datagram's text to NotifyParser. The
 * bStart flag and datagramSocket field are shared between the UI thread and that thread.
 * onDirectLinkChange and onDestroy turn the listener on and off through one synchronized method.
 */
package com.melnevik.smart.activitys;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.melnevik.device.NotifyParser;
import com.melnevik.jianshuzhineng.R;
import com.melnevik.services.NoticationService;
import com.melnevik.smart.adapters.MyFragmentStatePagerAdapter;
import com.melnevik.smart.fragments.HostConfigFragment;
import com.melnevik.smart.fragments.MainFragment;
import com.melnevik.smart.fragments.ZoneAttrFragment;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.widgets.MyNoticeDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the listener interfaces so this instance can be registered with NotifyParser and
 * MyAppContext in onCreate; onDestroy unregisters only the direct-link listener.
 */
@SuppressWarnings(value = { "all" })
@SuppressLint("NewApi")
public class MainActivity extends FragmentActivity implements View.OnClickListener, NotifyParser.IOnLearnResult, NotifyParser.IOnTestZone, MyAppContext.IOnLinkDirectChange, NotifyParser.IOnSmartZoneErr {

	// Cached singleton; the UDP receive thread also reads it to check whether WiFi is active.
	private MyAppContext appcontext = null;

	// Created lazily by start_listen_device_message and closed and set to null only by the receive
	// thread when it exits.
	DatagramSocket datagramSocket = null; // 监听设备udp消息的socket

	// Stays true until page 1 is first selected; refreshParams uses it to skip the host-status
	// request on that first selection.
	boolean bfirstTimeGetConfig = true;

	// The list order sets the page indexes: 0 zone attributes, 1 main, 2 host config.
	// refreshParams and the default setCurrentItem(1) rely on this order.
	public ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	MyHandler handler = null;

	FragmentManager fragManager = null;

	private MainFragment mainFragment = null;//主页面

	private ZoneAttrFragment zoneAttrFragment = null;// 防区属性

	private HostConfigFragment hostconfigFragment = null;// 设置页面

	private NewViewPager main_content_viewpager; // 用户主界面

	private LinearLayout lin_automation = null;

	private LinearLayout lin_fingerprint = null;

	private LinearLayout lin_history = null;

	private LinearLayout lin_monitor = null;

	private LinearLayout lin_community = null;

	private ImageView imv_monitor = null;

	private ImageView imv_automation = null;

	private ImageView imv_history = null;

	private ImageView imv_fingerprint = null;

	private ImageView imv_community = null;

	MyFragmentStatePagerAdapter pagerAdapter;

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	// Holds the three page dots in page-index order, so updateTabBarBackground can match index i
	// to page i.
	List<ImageView> tablist = new ArrayList<ImageView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Registers as the current activity and clears isExit, which onDestroy sets again.
		appcontext = MyAppContext.getInstance();
		appcontext.addActivity(this);
		appcontext.setCurrentActivity(this);
		appcontext.isExit = false;

		handler = new MyHandler(this);// 接收消息

		// Resets the alarm-center parameters of the selected node, when a node exists.
		if (appcontext.getCurrentNode() != null) {
			appcontext.getCurrentNode().getAlarmCenterParam().resetData();
		}

		main_content_viewpager = (NewViewPager) findViewById(R.id.main_content_viewpager);
		// The listener is attached before the adapter is set, so page changes made by
		// setCurrentItem can reach it.
		main_content_viewpager.addOnPageChangeListener(new MyOnPageChangeListener());

		lin_automation = (LinearLayout) findViewById(R.id.ll_automation);
		lin_fingerprint = (LinearLayout) findViewById(R.id.ll_fingerprint_lock);
		lin_history = (LinearLayout) findViewById(R.id.ll_history);
		lin_monitor = (LinearLayout) findViewById(R.id.ll_monitor);
		lin_community = (LinearLayout) findViewById(R.id.ll_community);
		imv_monitor = (ImageView) findViewById(R.id.imv_monitor);
		imv_automation = (ImageView) findViewById(R.id.imv_automation);
		imv_history = (ImageView) findViewById(R.id.imv_history);
		imv_fingerprint = (ImageView) findViewById(R.id.imv_fingerprint);
		imv_community = (ImageView) findViewById(R.id.imv_community);

		ImageView page1_dot = (ImageView) findViewById(R.id.page1_dot_imv);
		ImageView page2_dot = (ImageView) findViewById(R.id.page2_dot_imv);
		ImageView page3_dot = (ImageView) findViewById(R.id.page3_dot_imv);

		lin_automation.setOnClickListener(this);
		lin_fingerprint.setOnClickListener(this);
		lin_history.setOnClickListener(this);
		lin_monitor.setOnClickListener(this);
		lin_community.setOnClickListener(this);

		imv_monitor.setOnClickListener(this);// 监控
		imv_automation.setOnClickListener(this);// 联动
		imv_history.setOnClickListener(this);// 历史
		imv_fingerprint.setOnClickListener(this);// 指纹锁
		imv_community.setOnClickListener(this);// 社区服务

		tablist.clear();
		tablist.add(page1_dot);
		tablist.add(page2_dot);
		tablist.add(page3_dot);

		mainFragment = new MainFragment();
		hostconfigFragment = new HostConfigFragment();
		zoneAttrFragment = new ZoneAttrFragment();

		fragManager = getSupportFragmentManager();
		fragments.add(zoneAttrFragment);
		fragments.add(mainFragment);
		fragments.add(hostconfigFragment);

		pagerAdapter = new MyFragmentStatePagerAdapter(fragManager, fragments);
		main_content_viewpager.setAdapter(pagerAdapter);
		// Opens on index 1, the main page, instead of the zone page at index 0.
		main_content_viewpager.setCurrentItem(1);// 默认进入主页面

		PushManager.getInstance().initialize(this.getApplicationContext(), NoticationService.class);

		// The listeners registered below post to this handler, so it must already be assigned
		// before they can fire.
		handler = new MyHandler(this);// 接收消息

		// Registered here and again in onResume.
		setUpgradingListener();

		NotifyParser.GetInstance().setOnLearnResultListener(this);

		NotifyParser.GetInstance().setOnTestZoneListener(this);

		NotifyParser.GetInstance().setSmartZonErrListener(this);

		MyAppContext.getInstance().setLinkDirectListener(this);

		// Listening starts only if direct mode is already on; later switches arrive through
		// onDirectLinkChange.
		if (MyAppContext.getInstance().isLinkDirectly()) {
			start_listen_device_message(true);// 直连模式下一直监听，接收来自设备端的udp广播
		}

		// On API 23 and above, asks the user to grant the draw-over-other-apps permission if it is
		// missing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//android 6.0以上
			if (!Settings.canDrawOverlays(this)) {
				MyNoticeDialog dialog = new MyNoticeDialog(this);
				dialog.setContent(getString(R.string.please_enable_window_overlay));
				dialog.setTitle(getString(R.string.permissiondenied));
				dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
					@Override
					public void onOkClicked() {
						Intent intent = null;
						// On API 26 and above the intent carries no package URI, so Settings opens
						// the general overlay screen rather than this app's entry.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							intent = new Intent( "android.settings.action.MANAGE_OVERLAY_PERMISSION" );
						} else {
							intent = new Intent( "android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + getPackageName()));
						}

						// Any launch failure is ignored, so pressing OK cannot crash the activity.
						try {
							startActivity(intent);
						}catch(Exception ex){
							
						}

					}

					@Override
					public void onCancelClicked() {

					}

					@Override
					public void onMiddleClicked() {

					}
				});

				dialog.show();

			}
		}

		// Started after a login from a notification's Camera button: open the camera as the
		// monitor tab does.
		if ("Start_CameraListActivity".equals(getIntent().getAction())) {
			onClick(lin_monitor);
		}
	}

	/**
	 * 设备升级回调
	 */
	public void setUpgradingListener() {
		// Packs the upgrade type into arg1, the progress into arg2 and the status into the Bundle.
		// MyHandler decodes these fields under MSG_HOST_UPGRADING.
		NotifyParser.GetInstance().setOnDeviceUpgradingListener(new NotifyParser.IOnDeviceUpgrading() {
			@Override
			public void onDeviceUpgrading(String deviceId, int upgradeType, int upgrade_status, int upgradeProgresss) {
				Message msg = new Message();
				msg.what = MSG_HOST_UPGRADING;
				msg.arg1 = upgradeType;
				msg.arg2 = upgradeProgresss;
				Bundle data = new Bundle();
				data.putInt("upgrade_status", upgrade_status);
				msg.setData(data);
				handler.sendMessage(msg);
			}

		});

	}

	/**
	 * onDestroy
	 */
	@Override
	protected void onDestroy() {
		Log.i("iwtrace", "main activity destory");
		// Clears the direct-link listener first, so a later link change cannot restart UDP
		// listening for this finished activity. It then stops the receive thread.
		MyAppContext.getInstance().isExit = true;
		MyAppContext.getInstance().setLinkDirectListener(null);
		start_listen_device_message(false);
		super.onDestroy();
	}

	/**
	 * onSaveInstanceState
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i("iwtrace", "main activity onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	/**
	 * onPause
	 */
	protected void onPause() {
		super.onPause();
	}

	/**
	 * onResume
	 */
	protected void onResume() {
		Log.i("iwtrace", "MainActivity onResume");
		// When hLoginId is 0 and direct mode is off, reports login state 0 to Alarmservice, if
		// that service instance exists.
		if (MyAppContext.getInstance().hLoginId == 0 && !MyAppContext.getInstance().isLinkDirectly() && Alarmservice.getInstance() != null)
			Alarmservice.getInstance().onLoginSate(0, false);

		// Refreshes host status only when the activity resumes on the main page.
		if(main_content_viewpager.getCurrentItem() == 1 &&  Alarmservice.getInstance() != null) Alarmservice.getInstance().getHostStatus();

		setUpgradingListener();
		super.onResume();
	}

	
	/**
	 * 显示网络状态（空实现）
	 * @param binternet 网络是否可用
	 */
	public void showNetworkNotice(boolean binternet) {
	}

	// Message codes 0, 1, 11 and 12 select the branches of MyHandler and must stay distinct.
	private static final int MSG_HOST_UPGRADING = 11;

	private static final int MSG_SMARTZONE_ERROR = 12;
	@Override
	public void onSmartZoneError(String deviceId, int zoneno, String zoneName) {
		// Builds a text of the device id and a check notice, then a CRLF line break, then the zone
		// number and name. It is posted to the handler so the dialog opens on the UI thread.
		String strMsg = deviceId + " "+ getString(R.string.need_check_smartzone) + "\r\n"+ getString(R.string.zone_no) + zoneno + " " + zoneName ;
		Log.i("notify", "onSmartZoneError " + strMsg);
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("message", strMsg);
		msg.what = MSG_SMARTZONE_ERROR;
		msg.setData(data);
		handler.sendMessage(msg);
	}

	
	/**
	 * 更新底部3个切换小图标
	 * @param pageindex 0 防区页面 1 主页面 2设置页面
	 */
	private void updateTabBarBackground(int pageindex) {
		// For example, pageindex 2 sets dots 0 and 1 to dot_1 and dot 2 to dot_2; an index outside
		// 0 to 2 leaves every dot as dot_1.
		for (int i = 0; i < tablist.size(); i++) {
			if (i == pageindex) {
				tablist.get(i).setImageResource(R.drawable.dot_2);
			} else {
				tablist.get(i).setImageResource(R.drawable.dot_1);
			}
		}
	}

	/**
	 * 刷新信息，包括防区，及主机配置， 布防撤防
	 * 
	 * @param pageindex
	 *            0 防区详细 1主页 2设置
	 */
	private void refreshParams(int pageindex, boolean force) {
		// Each page refreshes its own data when selected: the zone page reloads its device list
		// and asks for the sensor-list CRC, the main page asks for host status, and the config
		// page requests the host configuration.
		switch (pageindex) {
		case 0:
			zoneAttrFragment.initDeviceList();
			zoneAttrFragment.askSensorListCrc();
			break;
		case 1:
			// The first selection of page 1 only clears the flag; every later selection asks
			// Alarmservice for host status.
			if (!bfirstTimeGetConfig) {//第一次已经在mainpage检查过了
				if (Alarmservice.getInstance() != null)
					Alarmservice.getInstance().getHostStatus();
			}else bfirstTimeGetConfig=false;
			break;
		case 2:
			hostconfigFragment.getConfig();
			break;
		default:
			break;
		}
	}

	final static long SAME_MESSAGE_INTER = 1000;

	/**
	 * 监听连接设备的 udp消息
	 */
	private boolean bStart = false;

	// Synchronized on the activity, like the thread's cleanup block, so a start or stop cannot
	// interleave with socket closing. A call with the current state returns at once. A failed
	// start puts bStart back to false so a later call can retry. A stop only clears the flag; the
	// thread ends on its next loop check.
	private synchronized void start_listen_device_message(boolean bstart) {

		if (bStart == bstart)
			return;

		bStart = bstart;

		if (bstart) {
			// Without active WiFi no socket or thread is created.
			final boolean isWifiUsable = MyAppContext.isWiFiActive(appcontext);
			if (!isWifiUsable) {
				bStart = false;
				return;
			}

			if (datagramSocket == null) {
				try {
					// Binds local UDP port 12901. The 500 ms timeout makes receive return
					// regularly, so the loop sees bStart turn false within about half a second.
					datagramSocket = new DatagramSocket(12901);
					datagramSocket.setReuseAddress(false);
					datagramSocket.setSoTimeout(500);
				} catch (SocketException e) {
					e.printStackTrace();
					bStart = false;
					return;
				}

			}
			// The thread keeps its own socket reference, so it closes that socket even if the
			// field later holds another one.
			final DatagramSocket socket = datagramSocket;

			new Thread(new Runnable() {

				@Override
				public void run() {

					Log.i("thread", "enter thread start_listen_device_message");
					byte message[] = new byte[1024];
					DatagramPacket datagramPacket = new DatagramPacket(message, message.length);

					while (bStart) {

						// While WiFi is down, the loop polls every 50 ms and does not read the
						// socket.
						boolean isWifiUsable = MyAppContext.isWiFiActive(appcontext);
						if (!isWifiUsable) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							continue;
						}

						try {
							socket.receive(datagramPacket);
						} catch (IOException e) {
							continue;
						}

						// Only the getLength() bytes of this message are decoded. trim() strips
						// leading and trailing chars up to U+0020.
						String strMsg = new String(datagramPacket.getData(), 0, datagramPacket.getLength());
						if (strMsg != null) {
							strMsg = strMsg.trim();
							Log.i("thread", "get message:" + strMsg + " message lenght=" + strMsg.length());
							// NotifyParser parses the text and calls the registered listeners,
							// which include this activity's callbacks.
							NotifyParser.GetInstance().setOneMessage(strMsg);
						}
					}

					// Only the receive thread closes and clears the socket, after the loop ends,
					// so the next start creates a fresh socket on port 12901. A start that came
					// meanwhile keeps the socket for its own thread.
					synchronized (MainActivity.this) {
						if (!bStart && datagramSocket == socket) {
							Log.i("thread", "datagramSocket.close()");
							datagramSocket.close();
							datagramSocket = null;
							System.gc();
						}
					}

					Log.i("thread", "leave thread start_listen_device_message");
				}
			}).start();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and stops the app context instead of doing the default back
		// navigation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			MyAppContext.getInstance().stop();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 处理事件回调
	 */
	@Override
	public void onClick(View arg0) {
		Intent intent;
		// Each shortcut has a layout id and an image id that lead to the same action.
		switch (arg0.getId()) {
		case R.id.ll_automation:
		case R.id.imv_automation:// 联动
			// Automation, fingerprint-lock and history need a selected node whose getOnline() is
			// not "0". Community needs only a node, and monitor needs neither.
			if (MyAppContext.getInstance().getCurrentNode() == null) {
				MyAppContext.makeToast(R.string.no_device);
				break;
			}
			if (MyAppContext.getInstance().getCurrentNode().getOnline().equals("0")) {
				MyAppContext.makeToast(R.string.offline);
				break;
			}
			intent = new Intent(MainActivity.this, DeviceListActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_fingerprint_lock:
		case R.id.imv_fingerprint:// 指纹锁
			if (MyAppContext.getInstance().getCurrentNode() == null) {
				MyAppContext.makeToast(R.string.no_device);
				break;
			}
			if (MyAppContext.getInstance().getCurrentNode().getOnline().equals("0")) {
				MyAppContext.makeToast(R.string.offline);
				break;
			}
			// 指纹锁列表
			intent = new Intent(MainActivity.this, FingerPrintLockListActivity.class);
			startActivity(intent);

			break;
		case R.id.ll_history:
		case R.id.imv_history:// 历史
			if (MyAppContext.getInstance().getCurrentNode() == null) {
				MyAppContext.makeToast(R.string.no_device);
				break;
			}
			if (MyAppContext.getInstance().getCurrentNode().getOnline().equals("0")) {
				MyAppContext.makeToast(R.string.offline);
				break;
			}
			intent = new Intent(MainActivity.this, HistoryActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_community:
		case R.id.imv_community:// 社区服务
			if (MyAppContext.getInstance().getCurrentNode() == null) {
				MyAppContext.makeToast(R.string.no_device);
				break;
			}
			intent = new Intent(MainActivity.this, ShowCommunityInfoActivity.class);
			// Passes the selected node's GUID as the deviceId extra.
			intent.putExtra("deviceId", MyAppContext.getInstance().getCurrentNode().getGUID());
			startActivity(intent);
			break;
		case R.id.ll_monitor:
		case R.id.imv_monitor:// 监控
			// Uses com.yoosee if it is installed, otherwise tries ismsee.ipcam. Each launcher
			// catches a failed start and shows the install-camera toast.
			if (isAppInstalled(this, "com.yoosee")) startYoosee(); else startIsmsee();
			break;
		default:
			break;
		}
	}

	/**
	 * 直接启动 com.yoosee 摄像头应用
	 */
	private void startYoosee() {
		try {
			Intent intent = new Intent();
			// An explicit component: startActivity throws if the package or activity is absent,
			// which the catch turns into a toast.
			ComponentName comp = new ComponentName("com.yoosee", "com.jwkj.activity.LoginActivity");
			intent.setComponent(comp);
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(MainActivity.this, getString(R.string.toast_install_camera), Toast.LENGTH_SHORT).show();
			return;
		}
	}
	
	/**
	 * 直接启动 ismsee.ipcam 摄像头应用
	 */
	private void startIsmsee() {
		try {
			Intent intent = new Intent();
			ComponentName comp = new ComponentName("ismsee.ipcam", "hsl.p2pipcam.activity.WelcomeActivity");
			intent.setComponent(comp);
			startActivity(intent);
		} catch (Exception noActivity) {
			Toast.makeText(MainActivity.this, getString(R.string.toast_install_camera), Toast.LENGTH_SHORT).show();
			return;
		}
	}

	/**
	 * 判断APP是否安装
	 * 
	 * @param context
	 * @param packagename
	 * @return
	 */
	private boolean isAppInstalled(Context context, String packagename) {
		PackageInfo packageInfo;
		try {
			// Flags 0 only test whether the package exists; NameNotFoundException means it is not
			// installed.
			packageInfo = context.getPackageManager().getPackageInfo(
					packagename,
					0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
			e.printStackTrace();
		}
		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}
	}// end func
	
	/**
	 * 广播消息 测试防区
	 */
	@Override
	public void onTestZone(final String deviceId, final int zoneNo, final String zoneName) {
		// Copies the device id, zone number and name into a Bundle so MyHandler can show the toast
		// on the UI thread.
		Message msg = new Message();
		msg.what = MSG_TEST_ZONE;
		Bundle data = new Bundle();
		data.putString("zoneName", zoneName);
		data.putInt("zoneNo", zoneNo);
		data.putString("deviceId", deviceId);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/**
	 * 广播消息 学习防区
	 */
	@Override
	public void onLearnResult(String deviceId, int zoneno, int zonestatus, String zoneName) {
		// Events for other devices, or for any device when no node is selected, are ignored. A
		// match updates the zone fragment with command 2, then broadcasts TSV_NEW_ZONE with the
		// same fields.
		if (appcontext.getCurrentNode() != null && deviceId.equals(appcontext.getCurrentNode().getGUID())) {
			zoneAttrFragment.notifyZoneListChanged(2, deviceId, zoneno, zoneName, zonestatus);
			Intent intent = new Intent();
			intent.setAction("com.melnevik.action.TSV_NEW_ZONE");
			intent.putExtra("cmd", 2);
			intent.putExtra("zoneName", zoneName);
			intent.putExtra("zoneNo", zoneno);
			intent.putExtra("deviceId", deviceId);
			intent.putExtra("status", zonestatus);
			sendBroadcast(intent);
		}

	}

	// On each page selection, highlights the matching dot and refreshes that page's data with
	// force false.
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		int lastPage = 1;

		@Override
		public void onPageSelected(int arg0) {
			// arg0 ;//哪页被选中

			updateTabBarBackground(arg0);

			refreshParams(arg0, false);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

	}

	private final static int MSG_SWITCH_PAGE = 0;

	private final static int MSG_TEST_ZONE = 1;

	// A static class with a WeakReference, so queued messages do not keep a destroyed activity
	// alive. A message that arrives after the activity is collected is dropped, and the
	// isDestroyed checks skip UI work on a finished activity.
	private static class MyHandler extends Handler {
		WeakReference<MainActivity> mActivity;

		MyHandler(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity theActivity = mActivity.get();
			if (theActivity != null) {
				switch (msg.what) {
				case MSG_SWITCH_PAGE:// 切换到 arg1 指定的页面
					if (!theActivity.isDestroyed()) {
						theActivity.main_content_viewpager.setCurrentItem(msg.arg1);
						theActivity.updateTabBarBackground(msg.arg1);
					}
					break;
				case MSG_TEST_ZONE:
					String deviceId = msg.getData().getString("deviceId");
					String zoneName = msg.getData().getString("zoneName");
					int zoneNo = msg.getData().getInt("zoneNo");

					// Masks the device id: "A1234567" becomes "A**4567". The id must have at least
					// four characters for the second substring to work.
					String formatDevId = deviceId.substring(0, 1) + "**" + deviceId.substring(deviceId.length() - 4);

					if (!theActivity.isDestroyed())
						Toast.makeText(theActivity, formatDevId + ":" + theActivity.getString(R.string.zone_no) + ":" + zoneNo + " " + theActivity.getString(R.string.name) + ":" + zoneName, Toast.LENGTH_SHORT).show();
					break;
				case MSG_HOST_UPGRADING:

					int upgradeType = msg.arg1;
					int upgradeProgress = msg.arg2;
					int upgradeStatus = msg.getData().getInt("upgrade_status");
					// upgradeType indexes this table, 0 to 5; any other value shows nothing.
					int[] strRes = { R.string.upgradefw, R.string.upgradevocie, R.string.upgradegprs, R.string.resdata, R.string.fontdata, R.string.sensordata };
					if (!theActivity.isDestroyed() && upgradeType >= 0 && upgradeType < strRes.length) {
						// Status 0 shows a progress toast, 1 and 2 a failure dialog, 3 a done
						// dialog; other statuses show nothing. For example, type 1, progress 40,
						// status 0 gives the upgradevocie text followed by " : 40%".
						if (upgradeStatus == 0) {
							MyAppContext.makeToast(theActivity.getString(strRes[upgradeType]) + " : " + upgradeProgress + "%");
						} else if (upgradeStatus == 1) {
							Utils.showMessage(theActivity, theActivity.getString(strRes[upgradeType]) + theActivity.getString(R.string.fail));
						} else if (upgradeStatus == 2) {
							Utils.showMessage(theActivity, theActivity.getString(strRes[upgradeType]) + theActivity.getString(R.string.fail));
						} else if (upgradeStatus == 3) {
							Utils.showMessage(theActivity, theActivity.getString(strRes[upgradeType]) + theActivity.getString(R.string.done));
						}

					}
					break;
				case MSG_SMARTZONE_ERROR:
					if (!theActivity.isDestroyed())
						Utils.showMessage(theActivity, msg.getData().getString("message"));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void onDirectLinkChange(boolean isLinkDirectly) {
		// Starts the UDP listener when direct mode turns on and stops it when it turns off;
		// repeated values do nothing because of the bStart check.
		start_listen_device_message(isLinkDirectly);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
	        super.onConfigurationChanged(newConfig);
	    }
}

/*
 * Entry screen that shows a four-page guide on a first start for this app version and in every
 * case works through missing runtime permissions before choosing where to go. Missing permissions
 * are kept as bits in mPermissionFlag and requested one at a time. Each result clears its bit in
 * doNext, which requests the next one or, once all are cleared, starts the automatic login unless
 * the guide is showing. With location permitted and the phone joined to a network whose SSID holds
 * the checked prefix, the app switches to direct mode and opens the main page without logging in.
 * The login runs on a worker thread and reports to MyHandler, which opens the main page on success
 * or the login page otherwise.
 */
package com.melnevik.smart.activitys;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.broadcast.TsvBroadcastReceiver;
import com.melnevik.smart.utils.AppAuthorityCheck;
import com.melnevik.smart.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tsvClient.pkg.clientJNI;

public class SplashActivity extends Activity {
	MyHandler handler = null;

	/**
	 * Minimum horizontal travel in pixels for a fling to leave the guide; set to 50 in onCreate.
	 */
	int flingMinDistance;

	private RelativeLayout splash_layout;
	private LayoutInflater mInflater;
	private ViewPager mViewPager;
	List<View> mPagers = new ArrayList<View>();
	GestureDetector gestureDetector;

	/**
	 * True while the guide is shown; permission handling then never starts the login, and only a
	 * fling on the last page does.
	 */
	private boolean firstStartFlag = false;

	private void log(String logMsg) {
		Log.i("SplashActivity", logMsg);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("iwtrace", "splash activity onCreate");
		mInflater = LayoutInflater.from(this);

		handler = new MyHandler(this);
		splash_layout = (RelativeLayout) mInflater.inflate(R.layout.splash_layout, null);
		mViewPager = (ViewPager) splash_layout.findViewById(R.id.whatsnew_viewpager);

		flingMinDistance = 50;

		gestureDetector = new GestureDetector(this, new GuideViewTouch());

		setContentView(splash_layout);
		// Marks the start as user-initiated and resets all device settings on the shared
		// application object before any route is chosen.
		MyAppContext.getInstance().isStartFromUser = true;
		MyAppContext.getInstance().resetAllDeviceConfig();
		LayoutInflater mLi = LayoutInflater.from(this);
		// The guide pages are built only when Utils reports a first start for this version.
		if (Utils.isFirstStartForThisVersion(SplashActivity.this, true)) {
			firstStartFlag = true;
			
			View view1 = mLi.inflate(R.layout.whatnew1, null);
			view1.findViewById(R.id.imv_whatnew).setBackgroundResource(R.drawable.whatnew1);

			View view2 = mLi.inflate(R.layout.whatnew2, null);
			view2.findViewById(R.id.imv_whatnew).setBackgroundResource(R.drawable.whatnew2);

			View view3 = mLi.inflate(R.layout.whatnew3, null);
			view3.findViewById(R.id.imv_whatnew).setBackgroundResource(R.drawable.whatnew3);

			View view4 = mLi.inflate(R.layout.whatnew4, null);
			view4.findViewById(R.id.imv_whatnew).setBackgroundResource(R.drawable.whatnew4);

			mPagers.add(view1);
			mPagers.add(view2);
			mPagers.add(view3);
			mPagers.add(view4);

			mViewPager.setAdapter(new PagerAdapter() {

				public int getCount() {

					return mPagers.size();
				}

				public boolean isViewFromObject(View view, Object object) {

					return view == object;
				}

				// Every page view is built up front, so items are only attached and detached here,
				// never inflated.
				public Object instantiateItem(ViewGroup container, int position) {

					container.addView(mPagers.get(position));
					return mPagers.get(position);
				}

				public void destroyItem(ViewGroup container, int position, Object object) {

					container.removeView(mPagers.get(position));
				}
			});

			mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				public void onPageSelected(int position) {

					// Lets GuideViewTouch tell when the last page is showing.
					currentItem = position;
				}

				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				public void onPageScrollStateChanged(int state) {

				}
			});

		}

		// Bits: 0x1 storage, 0x2 microphone, 0x4 camera, 0x8 location; the checks set them in this
		// order, but requests follow ascending bit order.
		if (!AppAuthorityCheck.HasStoragePemission(this)) {
			mPermissionFlag |= 0x0001;
		}

		if (!AppAuthorityCheck.HasCameraPemission(this)) {
			mPermissionFlag |= 0x0004;
		}

		if (!AppAuthorityCheck.HasMicPemission(this)) {
			mPermissionFlag |= 0x0002;
		}

		// The SSID is read only when location is already permitted; a match returns before any
		// other permission is requested.
		if (!AppAuthorityCheck.HasPositionPemission(this)) {
			mPermissionFlag |= 0x0008;
		}else{
			String mSSID = TsvBroadcastReceiver.getWIFISSID(this);
			if (null != mSSID && !"".equals(mSSID) && mSSID.contains("IWTAC_")) {
				// The prefix is stripped and the rest handed to setDirectMode, e.g. an SSID of
				// "IWTAC_X1" gives "X1".
				MyAppContext.getInstance().setDirectMode(mSSID.replace("IWTAC_", ""));
				startMain();
				return;
			}
		}

		if (0 == mPermissionFlag) {

			if (!firstStartFlag) {
				autoLogin();
			}

		} else {
			// Only the lowest missing bit is requested now; the rest follow one by one through
			// onRequestPermissionsResult and doNext.
			if (0 != (mPermissionFlag & 0x0001)) {
				ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						MY_PERMISSIONS_REQUEST_ACCESS_STORAGE);

			} else if (0 != (mPermissionFlag & 0x0002)) {
				ActivityCompat.requestPermissions(SplashActivity.this,
						new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);

			} else if (0 != (mPermissionFlag & 0x0004)) {
				ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.CAMERA},
						MY_PERMISSIONS_REQUEST_CAMERA);

			} else if (0 != (mPermissionFlag & 0x0008)) {
				ActivityCompat.requestPermissions(SplashActivity.this,
						new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
			}

		}

	}

	private static final int MY_PERMISSIONS_REQUEST_ACCESS_STORAGE = 1;
	private static final int MY_PERMISSIONS_REQUEST_CAMERA = 2;
	private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 3;
	private static final int MY_PERMISSIONS_REQUEST_LOCATION = 4;
	/**
	 * Bit set of permissions still to request; 0 means none are pending.
	 */
	private int mPermissionFlag = 0;

	/**
	 * Clears the bit for the answered request whatever grantResults holds, so a refused permission
	 * is not asked for again in this flow; e.g. flags 0x5 become 0x4 after the storage answer, the
	 * camera is requested next, and the following 0 starts the login.
	 */
	private void doNext(int requestCode, int[] grantResults) {

		if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_STORAGE) {
			mPermissionFlag &= ~0x0001;
		}
		if (requestCode == MY_PERMISSIONS_REQUEST_RECORD_AUDIO) {
			mPermissionFlag &= ~0x0002;
		}
		if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
			mPermissionFlag &= ~0x0004;
		}
		if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION) {
			mPermissionFlag &= ~0x0008;
		}

		// Checked first once the location bit is clear, as in onCreate: on the host's access point
		// direct mode starts the main page and skips the remaining requests and login.
		if (0 == (mPermissionFlag&0x0008)) {
			String mSSID = TsvBroadcastReceiver.getWIFISSID(this);
			if (null != mSSID && !"".equals(mSSID) && mSSID.contains("IWTAC_")) {
				MyAppContext.getInstance().setDirectMode(mSSID.replace("IWTAC_", ""));
				startMain();
				return;
			}
		}

		// With all bits cleared on a first start nothing more happens here; the fling on the
		// guide's last page starts the login instead.
		if (0 == mPermissionFlag) {
			if (!firstStartFlag) {
				autoLogin();
			}
		} else {
			if (0 != (mPermissionFlag & 0x0001)) {
				ActivityCompat.requestPermissions(SplashActivity.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_ACCESS_STORAGE);

			} else if (0 != (mPermissionFlag & 0x0002)) {
				ActivityCompat.requestPermissions(SplashActivity.this,
						new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);

			} else if (0 != (mPermissionFlag & 0x0004)) {
				ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.CAMERA},
						MY_PERMISSIONS_REQUEST_CAMERA);

			} else if (0 != (mPermissionFlag & 0x0008)) {
				ActivityCompat.requestPermissions(SplashActivity.this,
						new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
			}
		}
	}

	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		doNext(requestCode, grantResults);
	}

	int currentItem = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the splash and returns false, so the event is not marked handled; other keys
		// get the default handling.
		boolean bRet = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The detector reports handled only when onFling returns true; the event then reaches the
		// pager as a cancel, so the pager does not also act on the gesture.
		if (gestureDetector.onTouchEvent(event)) {
			event.setAction(MotionEvent.ACTION_CANCEL);
		}

		return super.dispatchTouchEvent(event);
	}

	/** Set by the first accepted fling on the last guide page, so only one login starts. */
	private boolean guideLoginStarted = false;

	private class GuideViewTouch extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean bRet = false;
			Log.i("debug", "currentItem=" + currentItem + " pager.size=" + mPagers.size());
			// Accepts only a mostly horizontal right-to-left fling of at least flingMinDistance on
			// the last page, e.g. from x 300 to 240 (60 ≥ 50).
			if (currentItem == mPagers.size() - 1) {
				if (Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY())) {
					// The outer test admits either direction and the inner one keeps only
					// right-to-left; a left-to-right fling returns false and is left to the pager.
					if (e1.getX() - e2.getX() <= -flingMinDistance || e1.getX() - e2.getX() >= flingMinDistance) {
						if ((e1.getX() - e2.getX() >= flingMinDistance)) {
							bRet = true;
							if (!guideLoginStarted) {
								guideLoginStarted = true;
								autoLogin();
							}
						}

					}
				}
			}
			return bRet;
		}
	}

	/** The action handed on to MainActivity; null but after a login from a camera start. */
	private String mainAction;

	/**
	 * Finishing after the start keeps back from returning to the splash.
	 */
	public void startMain() {
		Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
		mainIntent.setAction(mainAction);
		SplashActivity.this.startActivity(mainIntent);
		SplashActivity.this.finish();
	}

	/**
	 * CLEAR_TOP reuses a LoginActivity already in the task by closing the activities above it; the
	 * splash then finishes.
	 */
	public void startLogin() {
		Intent loginIntent = new Intent(SplashActivity.this, LoginActivity.class);
		loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		SplashActivity.this.startActivity(loginIntent);
		SplashActivity.this.finish();
	}

	/**
	 * On a worker thread, reads the stored credentials and the autologin switch from the
	 * "iwt_login_set" preferences; with the switch off it goes straight to the login page through
	 * message 1.
	 */
	private void autoLogin() {

		new Thread(new Runnable() {
			public void run() {
				MyAppContext myapp = (MyAppContext) getApplication();

				SharedPreferences t_settings = getSharedPreferences("iwt_login_set", MODE_PRIVATE);
				String login_user = t_settings.getString("username", "");
				String login_pwd = t_settings.getString("password", "");

				Boolean autoLogin = t_settings.getBoolean("autologin", false);

				if (!autoLogin) {
					handler.sendEmptyMessage(1);
				} else {
					log("begin doLogin");
					// An existing valid session is logged out and its handle zeroed before the new
					// login.
					if (clientJNI.TSV_C_LoginIsValid(myapp.hLoginId) == 1) {
						log("TSV_C_LogOut");
						clientJNI.TSV_C_LogOut(myapp.hLoginId);
						myapp.hLoginId = 0;
					}

					log("before dologin");
					if (0 == doLogin(login_user, login_pwd)) {
						// Message 0 is posted before the login flag is set and the device list is
						// requested; that request names devicelist.xml under
						// Constant.DEVICELIST_FILEPATH.
						handler.sendEmptyMessage(0);
						MyAppContext.getInstance().setLogin(true);
						clientJNI.TSV_C_Request_DeviceList(myapp.hLoginId, 0, Constant.DEVICELIST_FILEPATH
								+ "devicelist.xml");
						log("after dologin");
					} else {
						MyAppContext.getInstance().setLogin(false);
						handler.sendEmptyMessage(1);
					}
					log("login thread exit");
				}

			}
		}).start();
	}

	public int doLogin(String _userID, String _password) {
		// Starting at the code logged as network unreachable means an exception from the native
		// login is reported the same way.
		int suc = 0xF206;
		// One-element arrays receive the login handle and the login type from the native call.
		long[] logid = new long[1];
		long[] logtype = new long[1];

		MyAppContext myapp = (MyAppContext) getApplication();

		log("TSV_C_Login");
		try {
			suc = clientJNI.TSV_C_Login(Constant.SERVER_ADDR, Constant.SERVER_PORT, _userID, _password, logid, 5000,
					logtype);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		log("ret = " + suc);

		if (0 != suc) {
			if (0xF206 == suc) {
				log("login fail, network unreachable:" + Constant.SERVER_ADDR);
			} else if (0xe008 == suc) {
				log("login fail, wrong username or password:" + Constant.SERVER_ADDR);
				// For the code logged as a wrong username or password, the given credentials are
				// still saved, as they are on success.
				SharedPreferences settings = getSharedPreferences("iwt_login_set", MODE_PRIVATE);
				settings.edit().putString("username", _userID).putString("password", _password).commit();
			} else {
				log("login fail, other reason,code=" + suc);
			}
		} else {
			// Only a 0 result stores the handle, login type and user id on the application object.
			myapp.hLoginId = logid[0];
			myapp.hLogType = (int) logtype[0];

			myapp.setUserId(_userID);
			SharedPreferences settings = getSharedPreferences("iwt_login_set", MODE_PRIVATE);
			settings.edit().putString("username", _userID).putString("password", _password).commit();
			log("login sucess");
		}

		return suc;
	}

	/**
	 * Holds the activity weakly so a finished splash is not kept alive by a pending message;
	 * messages arriving after it is collected are dropped.
	 */
	private static class MyHandler extends Handler {
		WeakReference<SplashActivity> mActivity;

		MyHandler(SplashActivity activity) {
			mActivity = new WeakReference<SplashActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SplashActivity theActivity = mActivity.get();

			if (theActivity != null) {
				switch (msg.what) {
				case 0:
					// success, go to homepage; a start from a notification's Camera button hands its
					// action on, so the main page opens the camera
					if(theActivity.getIntent().getAction()!=null &&
							theActivity.getIntent().getAction().equals("Start_CameraListActivity")){
						theActivity.mainAction = "Start_CameraListActivity";
					}
					theActivity.startMain();
					break;
				case 1:
					// fail, go to loginpage
					theActivity.startLogin();
					break;
				}
			}
		}
	}
}

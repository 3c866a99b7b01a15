/*
 * Sends the home Wi-Fi name and password to the host over the LAN. A tap on OK checks that the
 * SSID is not empty and that a host LAN address is known. It then builds the JSON body, shows the
 * progress dialog and runs the send on a new thread. The thread posts SEND_RESULT to MyHandler,
 * which dismisses the dialog and shows the outcome.
 */
package com.melnevik.smart.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.tsvclient.ipc.WifiIpc;

import org.json.JSONArray;

import java.lang.ref.WeakReference;

/**
 * Host Wi-Fi setup for a phone on the host's own access point: sends the home network's SSID
 * and password to the host (command 224) over the LAN.
 */
public class SetUpWifiActivity extends Activity implements View.OnClickListener {
	/**
	 * Message what for the send result; arg1 is 1 on success and 0 on failure.
	 */
	static final int SEND_RESULT = 1;

	private EditText ssid;
	private EditText passwd;
	/**
	 * Static handler with a weak reference, so a reply that arrives after the screen is gone does
	 * not keep the activity alive.
	 */
	MyHandler handler = null;
	MyProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_up_wifi);
		MyAppContext.getInstance().addActivity(this);
		handler = new MyHandler(this);

		ssid = (EditText) findViewById(R.id.wifi_ssid);
		passwd = (EditText) findViewById(R.id.wifi_password);
		findViewById(R.id.backtolast).setOnClickListener(this);
		findViewById(R.id.account_ok).setOnClickListener(this);

		progressDialog = MyProgressDialog.createProgressDialog(this, false, 10000, null);
		progressDialog.setMessage("");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtolast:
			finish();
			break;
		case R.id.account_ok:
			onSend();
			break;
		default:
			break;
		}
	}

	private void onSend() {
		String name = ssid.getText().toString();
		// Only the SSID is checked; an empty password is sent as "".
		if (name.equals("")) {
			MyAppContext.makeToast(R.string.account_wifi_ssid_empty);
			return;
		}
		final String ipaddr;
		// The shared address is read once under the lock and kept in a final local, so the worker
		// thread uses exactly the value that was checked for null.
		synchronized (MyAppContext.lanIpLock) {
			ipaddr = MyAppContext.lanIpaddr;
		}
		if (ipaddr == null) {
			MyAppContext.makeToast(R.string.account_wifi_no_host);
			return;
		}
		// For SSID "home" and password "pw" the body is [224,["home","pw"]].
		final String body = new JSONArray().put(224)
				.put(new JSONArray().put(name).put(passwd.getText().toString())).toString();
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String ret = WifiIpc.TSV_C_SendXmlCommand(ipaddr, 12368, 224, 224, body);
				// Success means a non-null reply that is neither "fail" nor starts with "error".
				boolean ok = ret != null && !ret.equals("fail") && !ret.startsWith("error");
				handler.sendMessage(handler.obtainMessage(SEND_RESULT, ok ? 1 : 0, 0));
			}
		}).start();
	}

	private static class MyHandler extends Handler {
		WeakReference<SetUpWifiActivity> mActivity;

		MyHandler(SetUpWifiActivity activity) {
			mActivity = new WeakReference<SetUpWifiActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the activity has been collected, the message is dropped and nothing is shown.
			SetUpWifiActivity theActivity = mActivity.get();
			if (theActivity != null && msg.what == SEND_RESULT) {
				theActivity.progressDialog.dismiss();
				MyAppContext.makeToast(msg.arg1 == 1 ? R.string.account_wifi_sent : R.string.fail);
			}
		}
	}
}

/*
 * Edits a list of active-time entries passed in as JSON under "activeTimeJsonStr" and returns the
 * edited list as JSON under "activeTime" with RESULT_OK. onCreate parses the input, or a
 * three-entry default, into the adapter through updateView. Save rebuilds the JSON from the
 * adapter's data. getAutoArm sends command 115 either over the LAN or through the node's GUID.
 * Answers come back through onDispatchTextAnswer or the LAN worker thread and are posted to
 * MyHandler, which updates the screen.
 */
package com.melnevik.smart.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.adapters.ActiveTimeListViewAdapter;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smart.xmlparser.AlarmCenterConfig;
import com.melnevik.smart.xmlparser.JsonParserCenterConfig;
import com.melnevik.smart.xmlparser.JsonParserIfthenList;
import com.tsvclient.ipc.WifiIpc;

import java.lang.ref.WeakReference;
import java.util.List;

import tsvClient.pkg.clientJNI;

public class ActiveTimeActivity extends Activity implements View.OnClickListener,
		clientJNI.IDispatchTextAnswerListener {

	private TextView tv_backtolast;
	private TextView tv_save;

	private MyListView lv_timers;
	/**
	 * Filled by updateView from the JSON string and by the answer parsers for command 115; the
	 * adapter receives it only in updateView.
	 */
	private List<AlarmCenterConfig.Timeralm> timer;
	private ActiveTimeListViewAdapter adapter;
	/**
	 * Raw JSON of the entries; it is replaced by the default when the extra is absent, empty or
	 * cannot be parsed.
	 */
	private String activeTimeJsonStr = "";

	MyHandler handler;
	MyAppContext appcontext = null;
	Context context = null;
	MyProgressDialog progressdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appcontext = MyAppContext.getInstance();
		context = this;
		setContentView(R.layout.activity_active_time_layout);
		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		tv_save = (TextView) findViewById(R.id.save);
		lv_timers = (MyListView) findViewById(R.id.lv_autoarm);
		lv_timers.setRefreshEnable(false);
		lv_timers.setLoadEnable(false);
		tv_backtolast.setOnClickListener(this);
		tv_save.setOnClickListener(this);
		clientJNI.addDispatchTextAnswerListener(this);

		// The handler is created on the main thread, so the messages posted from answer callbacks
		// and the LAN worker thread are handled there.
		handler = new MyHandler(this);
		adapter = new ActiveTimeListViewAdapter(this);
		lv_timers.setAdapter(adapter);

		Intent intent = getIntent();
		activeTimeJsonStr = intent.getStringExtra("activeTimeJsonStr");
		if (activeTimeJsonStr == null || activeTimeJsonStr.isEmpty()) {
			activeTimeJsonStr = "[[127,0,0,23,59],[127,0,0,23,59],[127,0,0,23,59]]";
		}
		Log.d("updateView时", "activeTimeJsonStr: " + activeTimeJsonStr);
		updateView();
	}

	private void updateView() {

		JsonParserIfthenList sax = new JsonParserIfthenList();
		try {
			// A string that cannot be parsed gets the same three default entries as an empty one.
			timer = sax.getActiveTime(activeTimeJsonStr);
		} catch (Exception e) {
			e.printStackTrace();
			activeTimeJsonStr = "[[127,0,0,23,59],[127,0,0,23,59],[127,0,0,23,59]]";
			updateView();
		}
		// If the parser returns null, the adapter keeps whatever data it already had.
		if (timer != null) {
			adapter.setData(timer);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		clientJNI.removeDispatchTextAnswerListener(this);
	}

	/**
	 * With no current node it does nothing, and for an offline node ("0") it only shows a toast.
	 * Otherwise it prefers the LAN address, read under lanIpLock because the LAN worker thread may
	 * clear it. A zero return opens a progress dialog that times out after 8000 ms; that dialog
	 * also marks the request for the handler.
	 */
	private void getAutoArm() {
		int ret;
		if (appcontext.getCurrentNode() != null) {
			if (appcontext.getCurrentNode().getOnline().equals("0")) {
				MyAppContext.makeToast("Device offline");
			} else {
				String lanip = null;
				synchronized (MyAppContext.lanIpLock) {
					lanip = MyAppContext.lanIpaddr;
				}
				if (lanip != null) {
					// IPC_DispatchText always returns 0 at once, so on the LAN path the dialog is
					// always shown and the real outcome arrives later as a handler message.
					ret = IPC_DispatchText(lanip, 115, 115, "");
				} else {
					ret = MyAppContext.DispatchText(appcontext.getCurrentNode()
							.getGUID(), 115, 115, "");
				}

				if (ret != 0) {
					Toast.makeText(MyAppContext.getInstance(),
							getString(R.string.fail), Toast.LENGTH_SHORT)
							.show();
				} else {
					progressdialog = MyProgressDialog.createProgressDialog(
							this, false, 8000L,
							new MyProgressDialog.OnTimeOutListener() {

								@Override
								public void onTimeOut(MyProgressDialog dialog) {
									if (null != dialog) {
										Toast.makeText(
												MyAppContext.getInstance(),
												getString(R.string.ok),
												Toast.LENGTH_SHORT).show();
									}
								}
							});
					progressdialog.setMessage("");
					progressdialog.show();
				}

			}
		}
	}

	private void saveParamsAndFinish() {
		List<AlarmCenterConfig.Timeralm> timers = adapter.getData();
		String activeTimeJson = JsonParserIfthenList.buildActiveTime(timers);
		Log.d("有效时间", ": " + activeTimeJson);
		// The builder signals an end earlier than a start by putting this marker in its output; in
		// that case the screen stays open with the entries unchanged so they can be corrected.
		if (activeTimeJson.contains("ERROR_START_END")) {
			MyAppContext.makeToast(R.string.end_should_later_than_start);
		} else {
			Intent data = new Intent();
			data.putExtra("activeTime", activeTimeJson);
			ActiveTimeActivity.this.setResult(Activity.RESULT_OK, data);
			ActiveTimeActivity.this.finish();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtolast:
			finish();
			break;
		case R.id.save:
			saveParamsAndFinish();
			break;
		}
	}

	/**
	 * A static class holding only a weak reference, so pending messages do not keep a destroyed
	 * activity alive; a message that arrives after the activity is collected is ignored.
	 */
	private static class MyHandler extends Handler {
		WeakReference<ActiveTimeActivity> mActivity;

		MyHandler(ActiveTimeActivity activity) {
			mActivity = new WeakReference<ActiveTimeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ActiveTimeActivity theActivity = mActivity.get();
			if (theActivity != null) {
				// Messages carry what=0, the command id in arg2, and 0 in arg1 for success.
				// Answers come only to a request of this screen, which getAutoArm marks with
				// the progress dialog; without one the answer is another screen's.
				switch (msg.what) {
				case 0:
					if (theActivity.progressdialog == null)
						break;
					switch (msg.arg2) {
					case 109:
						if (msg.arg1 == 0) {
							Toast.makeText(theActivity,
									theActivity.getString(R.string.ok),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(theActivity,
									theActivity.getString(R.string.fail),
									Toast.LENGTH_SHORT).show();
						}
						theActivity.progressdialog.dismiss();
						theActivity.updateView();
						break;
					case 115:
						if (msg.arg1 == 0) {
							theActivity.updateView();
							Toast.makeText(theActivity,
									theActivity.getString(R.string.ok),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(theActivity,
									theActivity.getString(R.string.fail),
									Toast.LENGTH_SHORT).show();
						}
						theActivity.progressdialog.dismiss();
						break;
					}
					break;
				}
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Only commands 115 and 109 are handled. For 115, arg1 reports whether xmlData parsed and
	 * errCode is not checked; for 109, errCode is passed as arg1 unchanged.
	 */
	@Override
	public void onDispatchTextAnswer(final int errCode, final String guid,
			final String xmlData, final short cmdId, final short cmdIdx) {
		switch (cmdId) {
		case 115:
			Message msg = new Message();
			msg.what = 0;

			msg.arg2 = cmdId;
			JsonParserCenterConfig sax = new JsonParserCenterConfig();
			try {
				timer = sax.getAutoArm(xmlData);
				msg.arg1 = 0;
				Log.i("xml", "config:" + timer.toString());
			} catch (Exception e) {
				e.printStackTrace();
				msg.arg1 = 1;
			}
			handler.sendMessage(msg);
			break;
		case 109:
			msg = new Message();
			msg.what = 0;
			msg.arg1 = errCode;
			msg.arg2 = cmdId;
			handler.sendMessage(msg);
		}
	}

	/**
	 * The send runs on a new thread, and the return value does not reflect its outcome. A null or
	 * "fail" reply sets arg1 to 1 and clears lanIpaddr, so the next getAutoArm call goes through
	 * the node GUID instead.
	 */
	private int IPC_DispatchText(final String ipaddr, final int cmdId,
			final int cmdIndex, final String xmlData) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String ret = WifiIpc.TSV_C_SendXmlCommand(ipaddr, 12368,
						cmdId, cmdIndex, xmlData);
				Message msg = new Message();
				msg.what = 0;
				msg.arg2 = cmdId;
				if (ret == null || ret.equals("fail")) {
					Log.i("iwtac", "TSV_C_SendXmlCommand failure");
					msg.arg1 = 1;
					synchronized (MyAppContext.lanIpLock) {
						MyAppContext.lanIpaddr = null;
					}
				} else {
					msg.arg1 = 0;
					switch (cmdId) {
					case 115: {
						JsonParserCenterConfig sax = new JsonParserCenterConfig();
						try {
							timer = sax.getAutoArm(ret);

							msg.arg1 = 0;
							Log.i("xml", "config:" + timer.toString());
						} catch (Exception e) {
							e.printStackTrace();
							msg.arg1 = 1;
						}
						break;
					}
					}
				}
				handler.sendMessage(msg);
			}
		}).start();
		return 0;
	}

}

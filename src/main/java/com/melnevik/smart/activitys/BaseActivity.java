package com.melnevik.smart.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.tsvclient.ipc.WifiIpc;

import java.lang.ref.WeakReference;

import tsvClient.pkg.clientJNI;

/**
 * Base for activities that send commands to the current node; the Activity twin of BaseFragment.
 * The answer listener is registered from onCreate (commands sent there get their answers) and
 * then only while resumed. Subclasses override onSendCmdAnswer to
 * receive replies (on a worker thread) and onHandleMessage to act on the main thread; every
 * handler message first dismisses the wait dialog. When the wait dialog times out, the handler
 * gets what 0xFF with arg1 = the command that was waiting.
 */
public class BaseActivity extends Activity implements clientJNI.IDispatchTextAnswerListener {
	/** What of the message posted when the wait dialog times out; arg1 holds the command. */
	public static final int MSG_TIMEOUT = 0xFF;

	protected boolean isPaused = false;
	// 异步等待框
	protected MyProgressDialog progressdialog;
	// 异步消息处理
	protected MyHandler handler = new MyHandler(this);
	protected MyAppContext appcontext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appcontext = MyAppContext.getInstance();
		clientJNI.addDispatchTextAnswerListener(this);
	}

	@Override
	protected void onResume() {
		this.isPaused = false;
		clientJNI.addDispatchTextAnswerListener(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		this.isPaused = true;
		// Removed on pause, so replies that arrive while paused never reach onDispatchTextAnswer.
		clientJNI.removeDispatchTextAnswerListener(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Also cancels a pending wait-dialog timeout.
		if (progressdialog != null) {
			progressdialog.dismiss();
		}
		super.onDestroy();
	}

	/***
	 * 功能：异步等待框. Shows the 8-second wait dialog for cmd; on timeout the handler gets
	 * what 0xFF with arg1 = cmd.
	 */
	protected void waitForProcess(final int cmd) {
		if (isFinishing()) {
			return;
		}
		// One wait dialog at a time: a new command replaces the previous one and its timeout.
		dismissProcess();
		progressdialog = MyProgressDialog.createProgressDialog(this, false, 8000L,
				new MyProgressDialog.OnTimeOutListener() {
					@Override
					public void onTimeOut(MyProgressDialog dialog) {
						if (dialog != null) {
							MyAppContext.makeToast(R.string.fail);
							handler.sendMessage(handler.obtainMessage(MSG_TIMEOUT, cmd, 0));
						}
					}
				});
		progressdialog.setMessage("");
		progressdialog.show();
	}

	/***
	 * 功能：异步等待框消失
	 */
	protected void dismissProcess() {
		if (progressdialog != null) {
			progressdialog.dismiss();
		}
	}

	/**
	 * Returns -1 with no toast when there is no current node, and -1 with an offline toast when
	 * the node reports "0". A LAN address, when set, takes priority over the GUID route. Only a 0
	 * return opens the 8-second wait dialog.
	 */
	protected int sendXmlCmd(int cmd, int cmdidx, String xml) {
		int ret = -1;
		if (MyAppContext.getInstance().getCurrentNode() != null) {
			if ("0".equals(MyAppContext.getInstance().getCurrentNode().getOnline())) {
				MyAppContext.makeToast(R.string.offline);
			} else {
				String lanip;
				// The LAN address is read under MyAppContext.lanIpLock, then used outside it.
				synchronized (MyAppContext.lanIpLock) {
					lanip = MyAppContext.lanIpaddr;
				}
				if (lanip != null) {
					ret = this.IPC_DispatchText(lanip, cmd, cmdidx, xml);
				} else {
					ret = MyAppContext.DispatchText(MyAppContext.getInstance()
							.getCurrentNode().getGUID(), cmd, cmdidx, xml);
				}

				if (ret != 0) {
					MyAppContext.makeToast(R.string.fail);
				} else {
					this.waitForProcess(cmd);
				}
			}
		}
		return ret;
	}

	@Override
	public void onDispatchTextAnswer(int error, String GUID, String content,
			short cmd, short cmdidx) {
		// A literal "fail" body counts as an error even when the reported code is 0.
		if (content != null && content.equals("fail"))
			error = -1;
		if (content != null)
			Log.i("control_ret", content);
		this.onSendCmdAnswer(error, GUID, content, cmd, cmdidx);
	}

	/**
	 * Always returns 0, because the real result arrives later. onSendCmdAnswer then runs on this
	 * worker thread, not the main thread. A null or "fail" reply gives error -1.
	 */
	private int IPC_DispatchText(final String ipaddr, final int cmd,
			final int cmdidx, final String xml) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String str = WifiIpc.TSV_C_SendXmlCommand(ipaddr, 12368, cmd,
						cmdidx, xml);
				int error = 0;
				if (str == null || str.equals("fail"))
					error = -1;
				if (str != null)
					Log.i("ipc", str);
				if (MyAppContext.getInstance().getCurrentNode() != null) {
					onSendCmdAnswer(error, MyAppContext.getInstance()
							.getCurrentNode().getGUID(), str, (short) cmd,
							(short) cmdidx);
				} else {
					// With no current node, the answer carries an empty GUID.
					onSendCmdAnswer(error, "", str, (short) cmd, (short) cmdidx);
				}
			}
		}).start();
		return 0;
	}

	/** Reply to a command sent with sendXmlCmd; runs on a worker thread. */
	public void onSendCmdAnswer(int error, String GUID, String content,
			short cmd, short cmdidx) {
		Log.i("BaseActivity", "BaseActivity.onSendCmdAnswer：" + content);
	}

	/***
	 * 功能：异步消息处理. Runs on the main thread after the wait dialog is dismissed.
	 */
	public void onHandleMessage(Message msg) {
		Log.i("BaseActivity", "BaseActivity.onHandleMessage");
	}

	/***
	 * 功能：内部类. Dismisses the wait dialog, then passes the message to onHandleMessage.
	 */
	protected static class MyHandler extends Handler {
		/**
		 * Held weakly so pending messages do not keep a destroyed activity alive; messages for a
		 * collected activity are dropped.
		 */
		WeakReference<BaseActivity> mActivity = null;

		MyHandler(BaseActivity ma) {
			super(Looper.getMainLooper());
			mActivity = new WeakReference<BaseActivity>(ma);
		}

		@Override
		public void handleMessage(Message msg) {
			BaseActivity theActivity = mActivity.get();
			if (theActivity != null) {
				if (theActivity.progressdialog != null) {
					theActivity.progressdialog.dismiss();
				}
				theActivity.onHandleMessage(msg);
			}
		}
	}

}

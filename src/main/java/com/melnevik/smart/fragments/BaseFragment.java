/*
 * Base for fragments that send XML commands to the current device and wait for the reply.
 * sendXmlCmd uses a LAN socket call when a LAN address is known and the JNI DispatchText call
 * otherwise; on a zero return it shows a progress dialog that times out after 8000 ms. Replies
 * from either path end in onSendCmdAnswer, which subclasses override. Subclasses can post to
 * handler, whose messages first close the dialog and then reach onHandleMessage. The JNI reply
 * listener is registered only between onResume and onPause.
 */
package com.melnevik.smart.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.tsvclient.ipc.WifiIpc;

import java.lang.ref.WeakReference;

import tsvClient.pkg.clientJNI;

public abstract class BaseFragment extends Fragment implements clientJNI.IDispatchTextAnswerListener {
	/**
	 * Set in onPause and cleared in onResume.
	 */
	boolean isPaused = false;
	// 异步等待框
	MyProgressDialog progressdialog;
	// 异步消息处理
	MyHandler handler = new MyHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onPause() {
		this.isPaused = true;
		// While paused, JNI replies are not delivered here; replies from the LAN thread still
		// reach onSendCmdAnswer.
		clientJNI.removeDispatchTextAnswerListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		this.isPaused = false;
		clientJNI.addDispatchTextAnswerListener(this);
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/***
	 * 功能：异步等待框
	 */
	void waitForProcess() {
		if (getContext() != null) {
			progressdialog = MyProgressDialog.createProgressDialog(
					getContext(), false, 8000L,
					new MyProgressDialog.OnTimeOutListener() {
						@Override
						public void onTimeOut(MyProgressDialog dialog) {
							if (dialog != null) {
								MyAppContext.makeToast(R.string.fail);
								// Sends a what of 0xFF, so the handler closes the dialog and
								// subclasses see a message with that code.
								handler.sendEmptyMessage(0xFF);
							}

						}
					});
			progressdialog.setMessage("");
			progressdialog.show();
		}
	}

	/***
	 * 功能：异步等待框消失
	 */
	void dismissProcess() {
		if (progressdialog != null) {
			progressdialog.dismiss();
		}
	}

	int sendXmlCmd(int cmd, int cmdidx, String xml) {
		// Stays -1 when there is no current node or the node reports online as "0".
		int ret = -1;
		if (MyAppContext.getInstance().getCurrentNode() != null) {
			if (MyAppContext.getInstance().getCurrentNode().getOnline()
					.equals("0")) {
				MyAppContext.makeToast(R.string.offline);
			} else {

				String lanip;
				// The LAN address is read under lanIpLock, and the local copy is used for the rest
				// of the call.
				synchronized (MyAppContext.lanIpLock) {
					lanip = MyAppContext.lanIpaddr;
				}
				if (lanip != null) {
					// The LAN path returns 0 at once; the reply comes later from the worker
					// thread.
					ret = this.IPC_DispatchText(lanip, cmd, cmdidx, xml);
				} else {
					ret = MyAppContext.DispatchText(MyAppContext.getInstance()
							.getCurrentNode().getGUID(), cmd, cmdidx, xml);
				}

				// Only a zero return opens the wait dialog; any other value shows the fail toast
				// and is returned.
				if (ret != 0) {
					MyAppContext.makeToast(R.string.fail);
				} else {
					this.waitForProcess();
				}
			}
		}
		return ret;
	}

	@Override
	public void onDispatchTextAnswer(int error, String GUID, String content,
			short cmd, short cmdidx) {
		// A reply body of "fail" is treated as an error even when the error code is 0.
		if (content != null && content.equals("fail"))
			error = -1;
		if (content != null)
			Log.i("control_ret", content);
		this.onSendCmdAnswer(error, GUID, content, cmd, cmdidx);
	}

	private int IPC_DispatchText(final String ipaddr, final int cmd,
			final int cmdidx, final String xml) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Blocking send to port 12368 on a new thread, so the caller's thread is not held;
				// a null reply or "fail" gives error -1.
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
					// With no current node, the reply is reported with an empty GUID.
					onSendCmdAnswer(error, "", str, (short) cmd, (short) cmdidx);

				}
			}
		}).start();
		return 0;
	}

	public void onSendCmdAnswer(int error, String GUID, String content,
			short cmd, short cmdidx) {
		Log.i("BaseFragment", "BaseFragment.onSendCmdAnswer：" + content);
	}

	/***
	 * 功能：异步消息处理
	 */
	public void onHandleMessage(Message msg) {
		Log.i("BaseFragment", "BaseFragment.onHandleMessage");
	}

	/***
	 * 功能：内部类
	 * 
	 */
	static class MyHandler extends Handler {
		WeakReference<BaseFragment> mFragment = null;

		MyHandler(BaseFragment mf) {
			mFragment = new WeakReference<BaseFragment>(mf);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the fragment has been collected, the message is dropped.
			BaseFragment theFragment = mFragment.get();
			if (theFragment != null) {
				if (theFragment.progressdialog != null) {
					theFragment.progressdialog.dismiss();
				}
				theFragment.onHandleMessage(msg);
			}
		}
	}

}

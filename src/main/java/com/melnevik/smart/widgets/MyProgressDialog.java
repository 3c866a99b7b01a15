package com.melnevik.smart.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Window;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;

/**
 * A wait dialog with a spinner and an optional message. Each show() starts a timer; if the dialog
 * is still showing when it runs out, the dialog closes and the listener's onTimeOut is called on
 * the main thread. dismiss() cancels the timer.
 */
public class MyProgressDialog extends Dialog {

	/** Called when a shown dialog was not dismissed within the timeout. */
	public interface OnTimeOutListener {
		void onTimeOut(MyProgressDialog dialog);
	}

	private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
	private long timeoutMs;
	private OnTimeOutListener timeOutListener;
	private TextView tvMessage;

	private final Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			if (isShowing()) {
				dismiss();
				if (timeOutListener != null) {
					timeOutListener.onTimeOut(MyProgressDialog.this);
				}
			}
		}
	};

	private MyProgressDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.widget_progress_dialog);
		tvMessage = (TextView) findViewById(R.id.widget_progress_message);
	}

	/**
	 * Builds the dialog without showing it. cancelable: whether Back closes it; timeoutMs: how
	 * long each show() waits before reporting a timeout.
	 */
	public static MyProgressDialog createProgressDialog(Context context, boolean cancelable,
			long timeoutMs, OnTimeOutListener listener) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.timeoutMs = timeoutMs;
		dialog.timeOutListener = listener;
		return dialog;
	}

	/** An empty message shows the default "please wait" text. */
	public void setMessage(String message) {
		if (TextUtils.isEmpty(message)) {
			tvMessage.setText(R.string.widget_please_wait);
		} else {
			tvMessage.setText(message);
		}
	}

	@Override
	public void show() {
		super.show();
		timeoutHandler.removeCallbacks(timeoutTask);
		timeoutHandler.postDelayed(timeoutTask, timeoutMs);
	}

	@Override
	public void dismiss() {
		timeoutHandler.removeCallbacks(timeoutTask);
		super.dismiss();
	}
}

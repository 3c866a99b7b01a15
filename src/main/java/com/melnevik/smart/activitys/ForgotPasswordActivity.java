/*
 * Asks the cloud server to reset the password of a user id. The typed id is sent by
 * clientJNI.TSV_C_ResetPassword on a new thread while a wait dialog is shown. The result comes
 * back through a handler to the main thread, which closes the dialog and shows a toast.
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

import java.lang.ref.WeakReference;

import tsvClient.pkg.clientJNI;

/** Forgotten password: asks the cloud to reset the password of a user id. */
public class ForgotPasswordActivity extends Activity implements View.OnClickListener {
	/**
	 * The what of the only message this screen's handler acts on.
	 */
	static final int RESET_RESULT = 1;

	private EditText userId;
	/**
	 * Created in onCreate on the main thread, so the handler's messages run on that thread.
	 */
	MyHandler handler = null;
	MyProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		MyAppContext.getInstance().addActivity(this);
		handler = new MyHandler(this);

		userId = (EditText) findViewById(R.id.account_user);
		findViewById(R.id.backtolast).setOnClickListener(this);
		findViewById(R.id.account_ok).setOnClickListener(this);

		// One dialog is reused for every reset; its timeout has no listener.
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
			onReset();
			break;
		default:
			break;
		}
	}

	private void onReset() {
		// The id is sent as typed, without trimming.
		final String user = userId.getText().toString();
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				int ret = clientJNI.TSV_C_ResetPassword(Constant.SERVER_ADDR,
						Constant.SERVER_PORT, user, 5000);
				// arg1 carries the server's return value.
				handler.sendMessage(handler.obtainMessage(RESET_RESULT, ret, 0));
			}
		}).start();
	}

	private static class MyHandler extends Handler {
		WeakReference<ForgotPasswordActivity> mActivity;

		MyHandler(ForgotPasswordActivity activity) {
			mActivity = new WeakReference<ForgotPasswordActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ForgotPasswordActivity theActivity = mActivity.get();
			if (theActivity != null && msg.what == RESET_RESULT) {
				theActivity.progressDialog.dismiss();
				// 0 means the reset was done; any other value is reported as an unknown user.
				MyAppContext.makeToast(msg.arg1 == 0 ? R.string.account_reset_done
						: R.string.account_unknown_user);
			}
		}
	}
}

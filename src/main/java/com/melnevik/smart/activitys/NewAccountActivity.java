/*
 * Checks that the user id and both password fields are filled and that the two passwords match,
 * then shows a progress dialog and calls the cloud registration on a worker thread, with a 5000
 * timeout. The result code comes back as arg1 of a REGISTER_RESULT message to a static handler.
 * The handler dismisses the dialog, toasts the outcome and closes the screen only when the code is
 * 0.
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

/** Sign-up screen: creates a cloud account from a user id and a password typed twice. */
public class NewAccountActivity extends Activity implements View.OnClickListener {
	static final int REGISTER_RESULT = 1;

	private EditText userId;
	private EditText passwd;
	private EditText passwdAgain;
	MyHandler handler = null;
	MyProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_account);
		MyAppContext.getInstance().addActivity(this);
		handler = new MyHandler(this);

		userId = (EditText) findViewById(R.id.account_user);
		passwd = (EditText) findViewById(R.id.account_password);
		passwdAgain = (EditText) findViewById(R.id.account_password_again);
		findViewById(R.id.backtolast).setOnClickListener(this);
		findViewById(R.id.account_ok).setOnClickListener(this);

		// One dialog is created here and reused by every register attempt on this screen.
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
			onRegister();
			break;
		default:
			break;
		}
	}

	private void onRegister() {
		final String user = userId.getText().toString();
		final String pwd = passwd.getText().toString();
		String pwdAgain = passwdAgain.getText().toString();
		// The fields are compared untrimmed, so a field holding only spaces counts as filled and
		// passes this check.
		if (user.equals("") || pwd.equals("") || pwdAgain.equals("")) {
			MyAppContext.makeToast(R.string.account_fill_all);
			return;
		}
		if (!pwd.equals(pwdAgain)) {
			MyAppContext.makeToast(R.string.account_password_mismatch);
			return;
		}
		progressDialog.show();
		// The native call blocks, so it runs off the main thread; user and pwd are captured as
		// final locals.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int ret = clientJNI.TSV_C_RegisterUser(Constant.SERVER_ADDR,
						Constant.SERVER_PORT, user, pwd, 5000);
				// The native return code is passed unchanged in arg1; handleMessage reads 0 as
				// success.
				handler.sendMessage(handler.obtainMessage(REGISTER_RESULT, ret, 0));
			}
		}).start();
	}

	/**
	 * The handler is static and holds the screen weakly, so a late answer does not keep a closed
	 * screen alive; if the screen is gone, the result is dropped.
	 */
	private static class MyHandler extends Handler {
		WeakReference<NewAccountActivity> mActivity;

		MyHandler(NewAccountActivity activity) {
			mActivity = new WeakReference<NewAccountActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			NewAccountActivity theActivity = mActivity.get();
			if (theActivity != null && msg.what == REGISTER_RESULT) {
				theActivity.progressDialog.dismiss();
				if (msg.arg1 == 0) {
					MyAppContext.makeToast(R.string.account_created);
					theActivity.finish();
				} else {
					MyAppContext.makeToast(R.string.account_create_fail);
				}
			}
		}
	}
}

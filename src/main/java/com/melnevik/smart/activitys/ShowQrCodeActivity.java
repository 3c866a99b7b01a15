/*
 * onCreate reads the current device node from the application and leaves at once when there is
 * none or its GUID is empty. Otherwise it renders the GUID as a 350-pixel QR code beside the
 * device name and the member list. Tapping the release button shows a progress dialog with a 5000
 * ms timeout and runs the unbind call on a worker thread. That thread posts the result code to
 * MyHandler. On the main thread the handler dismisses the dialog, drops the device from the
 * application's list on success, toasts the outcome and closes the screen.
 */
package com.melnevik.smart.activitys;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.adapters.FamilyMemberAdapter;
import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.zxing.encoding.EncodingHandler;

import java.lang.ref.WeakReference;

import tsvClient.pkg.clientJNI;

/**
 * Displays the current device's GUID as a QR code, lets the user unbind that device from the
 * account, and lists the family members bound to it.
 */
public class ShowQrCodeActivity extends Activity implements View.OnClickListener {

	/**
	 * Set to this activity only after both early exits pass; the handler and the worker thread use
	 * it for their toasts.
	 */
	Context context = null;
	MyHandler handler = null;
	ImageView qrcode_show_imageview = null;
	TextView qrcode_show_contents_textview = null; // 设备名
	Button release_binding_button = null;
	TextView qrcode_show_back_textview = null;

	MyAppContext appcontext;

	private void log(String logMsg) {
		Log.i("ShowQrCodeFragment", logMsg);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appcontext = (MyAppContext) getApplication();

		handler = new MyHandler(this);

		DeviceNode curNode = appcontext.getCurrentNode();

		// Both early exits run before setContentView, so no view field is set when the screen
		// closes this way.
		if (curNode == null) {
			Toast.makeText(this, getString(R.string.no_device), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		String contentString = curNode.getGUID();

		if (null == contentString || contentString.equals("")) {
			log("null == contentString ||  contentString.equals ");
			Toast.makeText(this, getString(R.string.toast_device_id_empty), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		context = this;

		setContentView(R.layout.qrcode_show_layout);
		qrcode_show_imageview = (ImageView) findViewById(R.id.qrcode_show_imageview);
		qrcode_show_contents_textview = (TextView) findViewById(R.id.qrcode_show_contents_textview);
		qrcode_show_back_textview = (TextView) findViewById(R.id.backtolast);
		qrcode_show_back_textview.setOnClickListener(this);
		release_binding_button = (Button) findViewById(R.id.release_binding_button);
		release_binding_button.setOnClickListener(this);
		ListView family_member_listview = (ListView) findViewById(R.id.family_member_listview);
		family_member_listview.setAdapter(new FamilyMemberAdapter(this).setData(curNode.getMembers()));

		try {
			// A WriterException leaves the image and the device name unset, while the member list
			// adapter is already attached.
			Bitmap qrCodeBitmap = EncodingHandler.createQRCode(contentString, 350);
			qrcode_show_imageview.setImageBitmap(qrCodeBitmap);
			qrcode_show_contents_textview.setText(MyAppContext.getInstance().getCurrentNode().getDeviceName());
		} catch (WriterException e) {
			e.printStackTrace();
		}
		log("onCreate");

	}

	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.backtolast:
			finish();
			break;
		case R.id.release_binding_button:

			// The timeout listener only toasts and dismisses the dialog; a result arriving later
			// still reaches the handler, which finishes the screen.
			progressDialog = MyProgressDialog.createProgressDialog(this, false, 5000, new MyProgressDialog.OnTimeOutListener() {
				@Override
				public void onTimeOut(MyProgressDialog progressdialog) {
					if (progressdialog != null) {
						Toast.makeText(MyAppContext.getInstance(), getString(R.string.timeout), Toast.LENGTH_SHORT)
								.show();
						progressdialog.dismiss();
					}
				}
			});

			new Thread(new Runnable() {
				public void run() {
					if (null == appcontext.getCurrentNode()) {
						Toast.makeText(context, getString(R.string.no_device), Toast.LENGTH_SHORT).show();
					} else {
						// Passes 1 as the admin flag when the user administers this device, else
						// 0, and waits up to 5000 ms; the returned code travels in arg1 of message
						// 0.
						int ret = clientJNI.TSV_C_UnBindDeviceFromUser(appcontext.hLoginId, appcontext.getCurrentNode()
								.getGUID(), appcontext.getLoginUserId(), appcontext.isAdminOfCurrentDev() ? 1 : 0, 5000);
						Message msg = new Message();
						msg.what = 0;
						msg.arg1 = ret;
						Bundle data = new Bundle();
						data.putString("deviceId", appcontext.getCurrentNode().getGUID());
						msg.setData(data);
						handler.sendMessage(msg);
					}

				}
			}).start();

			break;

		default:
			break;
		}
	}

	/**
	 * Created anew on each release tap; dismissed by the handler on a result or by its own
	 * timeout.
	 */
	MyProgressDialog progressDialog;

	/**
	 * Holds the activity weakly so a pending message does not keep a closed screen alive; messages
	 * arriving after it is collected are dropped.
	 */
	private static class MyHandler extends Handler {
		WeakReference<ShowQrCodeActivity> mActivity;

		MyHandler(ShowQrCodeActivity activity) {
			mActivity = new WeakReference<ShowQrCodeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ShowQrCodeActivity theActivity = mActivity.get();

			if (theActivity != null) {
				switch (msg.what) {
				case 0:
					theActivity.progressDialog.dismiss();
					// Both 0 and the code shown with the not-bound toast remove the current device
					// from the application's list; any other code only reports failure, and every
					// case finishes the screen.
					if (msg.arg1 == 0xe112) {
						Toast.makeText(theActivity.context, theActivity.getString(R.string.toast_device_not_bind), Toast.LENGTH_SHORT)
								.show();
						theActivity.appcontext.removeDevNodeFromList(theActivity.appcontext.getCurrentNode().getGUID());
					} else if (msg.arg1 == 0) {
						Toast.makeText(theActivity.context, theActivity.getString(R.string.ok), Toast.LENGTH_SHORT).show();
						theActivity.appcontext.removeDevNodeFromList(theActivity.appcontext.getCurrentNode().getGUID());
					} else {
						Toast.makeText(theActivity.context, theActivity.getString(R.string.fail), Toast.LENGTH_SHORT).show();
					}

					theActivity.finish();
					break;
				}
				super.handleMessage(msg);
			}
		}
	}
}

/*
 * Reads the host's Contact-ID reporting settings into a checkbox and three text fields, and writes
 * them back. onCreate sends 213, and its reply is parsed on the worker thread in onSendCmdAnswer
 * and handed over to onHandleMessage, which fills the fields. Save packs the fields into a 214
 * request, and the screen closes once the host accepts it.
 */
package com.melnevik.smart.activitys;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melnevik.jianshuzhineng.R;

import org.json.JSONArray;


/**
 * The Contact-ID centre of the host: read with 213 ({@code [213,[enable, account, phone1,
 * phone2]]}, enable 0/1), saved with 214 in the same shape.
 */
public class CIDSettingActivity extends BaseActivity implements View.OnClickListener {
	private CheckBox cb_enable;
	private EditText ed_account;
	private EditText ed_phone1;
	private EditText ed_phone2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cid_setting);
		findViewById(R.id.backtolast).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		cb_enable = (CheckBox) findViewById(R.id.cb_enable);
		ed_account = (EditText) findViewById(R.id.ed_account);
		ed_phone1 = (EditText) findViewById(R.id.ed_phone1);
		ed_phone2 = (EditText) findViewById(R.id.ed_phone2);
		sendXmlCmd(213, 213, "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtolast:
			finish();
			break;
		case R.id.save:
			// The order must match the 213 reply: enable (1 when checked, else 0), then account,
			// phone1 and phone2, each trimmed, all wrapped as [214,[...]].
			JSONArray values = new JSONArray().put(cb_enable.isChecked() ? 1 : 0)
					.put(ed_account.getText().toString().trim())
					.put(ed_phone1.getText().toString().trim())
					.put(ed_phone2.getText().toString().trim());
			sendXmlCmd(214, 214, new JSONArray().put(214).put(values).toString());
			break;
		}
	}

	/** Worker thread: parses 213 here and hands the values over in msg.obj. */
	@Override
	public void onSendCmdAnswer(int errorCode, String deviceId, String extraData, short cmdId,
			short cmdIdx) {
		if (cmdId != 213 && cmdId != 214) {
			return;
		}
		// arg1 carries the reply's error code, and onHandleMessage treats 0 as success for both
		// commands.
		Message msg = handler.obtainMessage(cmdId, errorCode, 0);
		if (cmdId == 213 && errorCode == 0) {
			try {
				msg.obj = new JSONArray(extraData).getJSONArray(1);
			} catch (Exception e) {
				// A 213 body that cannot be parsed becomes a failure, so onHandleMessage never
				// casts a missing obj.
				msg.arg1 = -1;
			}
		}
		handler.sendMessage(msg);
	}

	@Override
	public void onHandleMessage(Message msg) {
		// Other messages, such as the wait-dialog timeout (what 0xFF), are ignored here.
		if (msg.what != 213 && msg.what != 214) {
			return;
		}
		if (msg.arg1 != 0) {
			MyAppContext.makeToast(R.string.fail);
			return;
		}
		MyAppContext.makeToast(R.string.ok);
		if (msg.what == 213) {
			JSONArray values = (JSONArray) msg.obj;
			// optInt and optString fall back to 0 or an empty string when the reply has fewer than
			// four values.
			cb_enable.setChecked(values.optInt(0) != 0);
			ed_account.setText(values.optString(1));
			ed_phone1.setText(values.optString(2));
			ed_phone2.setText(values.optString(3));
		} else {
			finish();
		}
	}
}

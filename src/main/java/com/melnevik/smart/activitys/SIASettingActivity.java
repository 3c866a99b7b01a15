/*
 * Fills the form with SiaParam defaults, then asks the host for its SIA settings with command 211.
 * Answers reach onSendCmdAnswer, are parsed there and are posted through the inherited handler to
 * onHandleMessage. That method either shows the read values or, after a successful 212 save,
 * closes the screen. Saving parses the two numeric fields first; if either is not a number,
 * nothing is sent.
 */
package com.melnevik.smart.activitys;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.data.SiaParam;
import com.melnevik.smart.xmlparser.JsonParserSiaParam;


/**
 * The SIA centre parameters of the host: read with 211 (JsonParserSiaParam.getSiaParam), saved
 * with 212 (buildSiaParamJson).
 */
public class SIASettingActivity extends BaseActivity implements View.OnClickListener {
	private CheckBox cb_enable;
	private CheckBox cb_encryption;
	private EditText ed_ip;
	private EditText ed_port;
	private EditText ed_account;
	private EditText ed_receiver;
	private EditText ed_prefix;
	private EditText ed_aeskey;
	private EditText ed_event_flag;
	private EditText ed_heart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sia_setting);
		findViewById(R.id.backtolast).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		cb_enable = (CheckBox) findViewById(R.id.cb_enable);
		cb_encryption = (CheckBox) findViewById(R.id.cb_encryption);
		ed_ip = (EditText) findViewById(R.id.ed_ip);
		ed_port = (EditText) findViewById(R.id.ed_port);
		ed_account = (EditText) findViewById(R.id.ed_account);
		ed_receiver = (EditText) findViewById(R.id.ed_receiver);
		ed_prefix = (EditText) findViewById(R.id.ed_prefix);
		ed_aeskey = (EditText) findViewById(R.id.ed_aeskey);
		ed_event_flag = (EditText) findViewById(R.id.ed_event_flag);
		ed_heart = (EditText) findViewById(R.id.ed_heart);
		// Defaults stay visible until the 211 answer arrives, and they remain if the read fails.
		showParam(new SiaParam());
		sendXmlCmd(211, 211, "");
	}

	private void showParam(SiaParam p) {
		cb_enable.setChecked(p.enable);
		cb_encryption.setChecked(p.enableEncryption);
		ed_ip.setText(p.CSR_IP_Addr);
		ed_port.setText(String.valueOf(p.CSR_port));
		ed_account.setText(p.account);
		ed_receiver.setText(p.receiver);
		ed_prefix.setText(p.prefix);
		ed_aeskey.setText(p.aeskey);
		ed_event_flag.setText(p.eventFlag);
		ed_heart.setText(String.valueOf(p.heart));
	}

	private static String text(EditText ed) {
		return ed.getText().toString().trim();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtolast:
			finish();
			break;
		case R.id.save:
			SiaParam p = new SiaParam();
			// Both numbers are parsed before any other field is read. Empty text, letters, or a
			// value beyond int range such as "99999999999" throws here. The break then leaves the
			// switch with only a toast, and no 212 is sent.
			try {
				p.CSR_port = Integer.parseInt(text(ed_port));
				p.heart = Integer.parseInt(text(ed_heart));
			} catch (NumberFormatException e) {
				MyAppContext.makeToast(R.string.invalidnumber);
				break;
			}
			p.enable = cb_enable.isChecked();
			p.enableEncryption = cb_encryption.isChecked();
			p.CSR_IP_Addr = text(ed_ip);
			p.account = text(ed_account);
			p.receiver = text(ed_receiver);
			p.prefix = text(ed_prefix);
			p.aeskey = text(ed_aeskey);
			p.eventFlag = text(ed_event_flag);
			// Command id and index are both 212, so onSendCmdAnswer can match the answer by cmdId
			// alone.
			sendXmlCmd(212, 212, JsonParserSiaParam.buildSiaParamJson(212, p));
			break;
		}
	}

	/** Worker thread: parses 211 here and hands the SiaParam over in msg.obj. */
	@Override
	public void onSendCmdAnswer(int errorCode, String deviceId, String extraData, short cmdId,
			short cmdIdx) {
		// Answers to any other command are ignored here.
		if (cmdId != 211 && cmdId != 212) {
			return;
		}
		// The message carries the command id as what and the host's error code as arg1.
		Message msg = handler.obtainMessage(cmdId, errorCode, 0);
		if (cmdId == 211 && errorCode == 0) {
			try {
				// obj is set only for a successful 211. A parse failure is turned into arg1 -1, so
				// onHandleMessage reports a failure instead of casting a missing object.
				msg.obj = new JsonParserSiaParam().getSiaParam(extraData);
			} catch (Exception e) {
				msg.arg1 = -1;
			}
		}
		handler.sendMessage(msg);
	}

	@Override
	public void onHandleMessage(Message msg) {
		if (msg.what != 211 && msg.what != 212) {
			return;
		}
		// A non-zero arg1 means either a host error or a parse failure of the 211 answer.
		if (msg.arg1 != 0) {
			MyAppContext.makeToast(R.string.fail);
			return;
		}
		MyAppContext.makeToast(R.string.ok);
		// A successful read fills the form; a successful save closes the screen.
		if (msg.what == 211) {
			showParam((SiaParam) msg.obj);
		} else {
			finish();
		}
	}
}

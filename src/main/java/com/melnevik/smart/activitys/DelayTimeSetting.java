/*
 * Lets the user change the two delays of the alarm-centre config that the caller passes in, then
 * sends the whole config back to the host. The config arrives as the serializable extra "config".
 * Save parses both fields, writes them into that same object and sends it with 107. The reply is
 * forwarded to the main thread, where success stores the config on the current node and returns it
 * to the caller.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.xmlparser.AlarmCenterConfig;
import com.melnevik.smart.xmlparser.JsonParserCenterConfig;

/**
 * Edits the exit (arm) and entry (alarm) delay of the "config" extra and sends the whole config
 * with 107; on success returns result 0 with "config", as EditVolumActivity does.
 */
public class DelayTimeSetting extends BaseActivity implements View.OnClickListener {
	private EditText ed_arm_delay;
	private EditText ed_alarm_delay;
	AlarmCenterConfig mconfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delay_time_setting);
		findViewById(R.id.backtolast).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		ed_arm_delay = (EditText) findViewById(R.id.ed_arm_delay);
		ed_alarm_delay = (EditText) findViewById(R.id.ed_alarm_delay);
		mconfig = (AlarmCenterConfig) getIntent().getSerializableExtra("config");
		// Without a config there is nothing to edit, so the caller gets result -1.
		if (mconfig == null) {
			setResult(-1);
			finish();
			return;
		}
		ed_arm_delay.setText(String.valueOf(mconfig.getArmDelay()));
		ed_alarm_delay.setText(String.valueOf(mconfig.getAlarmDelay()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtolast:
			finish();
			break;
		case R.id.save:
			try {
				// Both fields must parse as integers; an empty or non-numeric field shows a toast
				// and sends nothing.
				mconfig.setArmDelay(Integer.parseInt(ed_arm_delay.getText().toString().trim()));
				mconfig.setAlarmDelay(Integer.parseInt(ed_alarm_delay.getText().toString().trim()));
			} catch (NumberFormatException e) {
				MyAppContext.makeToast(R.string.invalidnumber);
				break;
			}
			sendXmlCmd(107, 107, JsonParserCenterConfig.buildConfigXml(107, mconfig));
			break;
		}
	}

	@Override
	public void onSendCmdAnswer(int errorCode, String deviceId, String extraData, short cmdId,
			short cmdIdx) {
		if (cmdId == 107) {
			// arg1 holds the host's error code; arg2 holds the command, which onHandleMessage does
			// not read.
			handler.sendMessage(handler.obtainMessage(1, errorCode, cmdId));
		}
	}

	@Override
	public void onHandleMessage(Message msg) {
		// Only message 1 counts, so the wait-dialog timeout (what 0xFF) is dropped here.
		if (msg.what != 1) {
			return;
		}
		if (msg.arg1 == 0) {
			MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().setHostConfig(mconfig);
			MyAppContext.makeToast(R.string.ok);
			setResult(0, new Intent().putExtra("config", mconfig));
			finish();
		} else {
			MyAppContext.makeToast(R.string.fail);
		}
	}
}

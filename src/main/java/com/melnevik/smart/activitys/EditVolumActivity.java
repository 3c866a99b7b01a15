/*
 * Shows four volume wheels (prompt, message, alarm, speech) for an AlarmCenterConfig passed in the
 * "config" extra, each offering mute, low and loud. On save it writes the chosen positions back
 * into that config and sends it as command 107. The reply becomes a handler message: on success
 * the config is stored on the current node and returned to the caller with result code 0, while a
 * missing config ends the screen at once with result -1.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.adapters.TextPickerAdapter;
import com.melnevik.smart.wheel.widgets.WheelView;
import com.melnevik.smart.xmlparser.AlarmCenterConfig;
import com.melnevik.smart.xmlparser.JsonParserCenterConfig;

import java.util.ArrayList;
import java.util.List;

public class EditVolumActivity extends BaseActivity implements View.OnClickListener {
	private WheelView voicePromptVolumPicker;//语音提示
	private WheelView voiceMessageVolumPicker;
	private WheelView alarmVolunmPicker;
	private WheelView speechVolunmPicker;
	private TextView tv_backtolast;
	private TextView tv_save;
	AlarmCenterConfig mconfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_volume);
		voicePromptVolumPicker = (WheelView) findViewById(R.id.voicePromptVolumPicker);//语音提示
		voiceMessageVolumPicker = (WheelView) findViewById(R.id.voiceMessageVolumPicker);
		alarmVolunmPicker = (WheelView) findViewById(R.id.alarmVolunmPicker);
		speechVolunmPicker=(WheelView) findViewById(R.id.speechVolunmPicker);
		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		tv_save = (TextView) findViewById(R.id.save);
		tv_backtolast.setOnClickListener(this);
		tv_save.setOnClickListener(this);
		mconfig = (AlarmCenterConfig) getIntent().getSerializableExtra("config");
		if(mconfig == null){
			setResult(-1);
			finish();
			return;
		}

		// List positions 0, 1 and 2 are the values read from and written to the config, so a wheel
		// position is used directly as the volume level.
		List<String> strlist = new ArrayList<String>();
		strlist.add(getString(R.string.mute));
		strlist.add(getString(R.string.low));
		strlist.add(getString(R.string.loud));
		// One adapter feeds all four wheels, since they offer the same three options.
		TextPickerAdapter adapter = new TextPickerAdapter(this);
		adapter.setData(strlist);
		//语音提示
		voicePromptVolumPicker.setTitle(getString(R.string.promptvol));
		voicePromptVolumPicker.setViewAdapter(adapter);
		voicePromptVolumPicker.setCurrentItem(mconfig.getvolume() ); //语音提示
		
		voicePromptVolumPicker.setVisibleItems(3);
		
		voiceMessageVolumPicker.setTitle(getString(R.string.messagevol));
		voiceMessageVolumPicker.setViewAdapter(adapter);
		voiceMessageVolumPicker.setCurrentItem(mconfig.getMessageVol());
		voiceMessageVolumPicker.setVisibleItems(3);

		alarmVolunmPicker.setTitle(getString(R.string.alarmvol));
		alarmVolunmPicker.setViewAdapter(adapter);
		alarmVolunmPicker.setCurrentItem(mconfig.getAlarmVolume());
		alarmVolunmPicker.setVisibleItems(3);
		
		speechVolunmPicker.setTitle(getString(R.string.speechvol));
		speechVolunmPicker.setViewAdapter(adapter);
		speechVolunmPicker.setCurrentItem(mconfig.getGsmVol());
		speechVolunmPicker.setVisibleItems(3);
	}

	@Override 	
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtolast:
			finish();
			break;
		case R.id.save:
			saveconfig();
			break;
		}
	}
	/**
	 * Writes each wheel's current position into mconfig itself and returns that same object, so a
	 * second call gives the same values unless the wheels have moved.
	 */
	private AlarmCenterConfig getConfigFromView(){
		mconfig.setMessageVolume(voiceMessageVolumPicker.getCurrentItem());
		mconfig.setAlarmVolume(alarmVolunmPicker.getCurrentItem());
		//语音提示音量
		mconfig.setvolume(voicePromptVolumPicker.getCurrentItem());
		mconfig.setGsmVol(speechVolunmPicker.getCurrentItem());
		return mconfig;
	}
	
	/**
	 * The config is updated from the wheels before the command text is built, so the values sent
	 * match the screen.
	 */
	private void saveconfig(){
		getConfigFromView();
		String xml = JsonParserCenterConfig.buildConfigXml(
				107, mconfig);
		sendXmlCmd(107,
				107, xml);
	}

	@Override
	public void onSendCmdAnswer(int errorCode, String deviceId,
			String extraData, short cmdId, short cmdIdx) {
		switch (cmdId) {
		case 107:
			// arg1 carries the error code; what is 1 for every 107 reply, the only command handled
			// here.
			Message msg = new Message();
			msg.what = 1;
			msg.arg1 = errorCode;
			msg.arg2 = cmdId;
			handler.sendMessage(msg);
			break;
		}
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			progressdialog.dismiss();
			if (msg.arg1 == 0){
				// The node keeps the same config object that was sent; it is read from the wheels
				// again before being returned under "config".
				MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().setHostConfig(mconfig);
				Intent data = new Intent();
				mconfig = getConfigFromView();
				data.putExtra("config", mconfig);
				
				MyAppContext.makeToast(R.string.ok);
				setResult(0, data);
				finish();
				
			}else
				MyAppContext.makeToast(R.string.fail);
			break;
		default:
			break;
		}
	}

}

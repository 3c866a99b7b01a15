package com.melnevik.smart.activitys;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.melnevik.device.NotifyParser;
import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;

/**
 * Control screen of a two-way device (types 140-144): the actions of FitDeviceTypeActivity plus
 * the device's state, read with 139 on opening and kept current by the host's relay status
 * notifications while the screen exists.
 */
public class FitDeviceTypeBidirectionalActivity extends FitDeviceTypeActivity implements
		NotifyParser.IOnRelayStatusChanged {
	private static final int STATE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing())
			return;
		tv_state.setVisibility(View.VISIBLE);
		NotifyParser.GetInstance().setOnRelayStatusChangedListener(this);
		sendXmlCmd(139, 139, JsonParserPeripheralList.buildGetDeviceStatus(139, devId));
	}

	@Override
	protected void onDestroy() {
		NotifyParser.GetInstance().setOnRelayStatusChangedListener(null);
		super.onDestroy();
	}

	/** Runs on the notifying thread; the state is shown through the handler. */
	@Override
	public void onRelayStatusChanged(String devid, int dev_type, int irkey_type, int irk_idx,
			String irkey_name, int ir_status) {
		if (devid.equals(guid) && dev_type == devType && irk_idx == devId)
			handler.sendMessage(handler.obtainMessage(STATE, ir_status, 0));
	}

	@Override
	public void onSendCmdAnswer(int error, String GUID, String content, short cmd, short idx) {
		if (cmd != 139) {
			super.onSendCmdAnswer(error, GUID, content, cmd, idx);
		} else if (error == 0) {
			handler.sendMessage(handler.obtainMessage(STATE, JsonParserPeripheralList.getDeviceStatus(content), 0));
		} else {
			handler.sendEmptyMessage(CONTROL_FAIL);
		}
	}

	@Override
	public void onHandleMessage(Message msg) {
		if (msg.what != STATE) {
			super.onHandleMessage(msg);
			return;
		}
		String name = MyAppContext.device_type_list.getActionName(devType, subType, msg.arg1);
		tv_state.setText(getString(R.string.automation_state, name != null ? name : String.valueOf(msg.arg1)));
	}
}

/*
 * Reads the auto arm / disarm timers with 115 and parses the answer into a list of Timeralm. That
 * list goes to the main thread through the handler. The adapter edits the same objects in place,
 * so the save button sends them with 109 unchanged in identity. A successful 115 fills the list. A
 * successful 109 closes the screen, and any failure only shows a toast.
 */
package com.melnevik.smart.activitys;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.adapters.ActiveTimeListViewAdapter;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.xmlparser.AlarmCenterConfig;
import com.melnevik.smart.xmlparser.JsonParserCenterConfig;

import java.util.List;


/**
 * The host's auto arm / disarm timers: read with 115, edited in place in an
 * ActiveTimeListViewAdapter (days, arm time, disarm time, on/off), saved with 109.
 */
public class SubAutoArmSettingActivity extends BaseActivity implements View.OnClickListener {
	private ActiveTimeListViewAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub_auto_arm_setting);
		findViewById(R.id.backtolast).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		MyListView lv_timers = (MyListView) findViewById(R.id.lv_autoarm);
		// The timer list is fixed in size, so pull-to-refresh and load-more are turned off.
		lv_timers.setRefreshEnable(false);
		lv_timers.setLoadEnable(false);
		adapter = new ActiveTimeListViewAdapter(this);
		lv_timers.setAdapter(adapter);
		sendXmlCmd(115, 115, "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtolast:
			finish();
			break;
		case R.id.save:
			// Nothing was read, so there is nothing to save.
			if (adapter.getData() == null) {
				MyAppContext.makeToast(R.string.fail);
				break;
			}
			// getData returns the list from the 115 answer, with the row edits already applied to
			// its objects.
			sendXmlCmd(109, 109, JsonParserCenterConfig.buildAutoArm(109, adapter.getData()));
			break;
		}
	}

	/** Worker thread: parses 115 here and hands the list to the main thread in msg.obj. */
	@Override
	public void onSendCmdAnswer(int errorCode, String deviceId, String extraData, short cmdId,
			short cmdIdx) {
		if (cmdId != 115 && cmdId != 109) {
			return;
		}
		// what is the command id, so onHandleMessage can tell the read from the save; arg1 carries
		// the error code.
		Message msg = handler.obtainMessage(cmdId, errorCode, 0);
		// Only a successful 115 carries data to parse; a 109 answer is reported by its error code
		// alone.
		if (cmdId == 115 && errorCode == 0) {
			try {
				msg.obj = new JsonParserCenterConfig().getAutoArm(extraData);
			} catch (Exception e) {
				// A parse failure is reported as a failure. The adapter keeps no data, so saving
				// stays blocked.
				msg.arg1 = -1;
			}
		}
		handler.sendMessage(msg);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onHandleMessage(Message msg) {
		if (msg.what != 115 && msg.what != 109) {
			return;
		}
		if (msg.arg1 != 0) {
			MyAppContext.makeToast(R.string.fail);
			return;
		}
		// The same ok toast serves both a finished read and a finished save.
		MyAppContext.makeToast(R.string.ok);
		if (msg.what == 115) {
			adapter.setData((List<AlarmCenterConfig.Timeralm>) msg.obj);
			adapter.notifyDataSetChanged();
		} else {
			// A successful save closes the screen.
			finish();
		}
	}
}

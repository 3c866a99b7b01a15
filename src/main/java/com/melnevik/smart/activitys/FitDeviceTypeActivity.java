/*
 * Builds a control panel for one peripheral of the current host from the device-type catalogue in
 * MyAppContext. onCreate looks up the device's subtype in the stored peripherals, then asks the
 * catalogue for its node count and action names and adds one button per action. A click maps the
 * button's name back to an action id and sends 0x89 with the device, node and action. The reply
 * becomes a success or failure toast on the main thread.
 */
package com.melnevik.smart.activitys;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;

/**
 * Control screen of one peripheral: one button per action of its type in the catalogue, and a
 * node choice when the device has more than one node. A button sends 0x89 to the host.
 */
public class FitDeviceTypeActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Protected so that a subclass can post the same results from its own replies.
	 */
	protected static final int CONTROL_OK = 0;
	protected static final int CONTROL_FAIL = 1;

	protected int devType;
	protected int subType;
	protected int devId;
	protected String guid;
	protected TextView tv_state;
	private Spinner sp_node;
	private boolean multiNode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fit_device_type);
		findViewById(R.id.backtolast).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("devicename"));
		tv_state = (TextView) findViewById(R.id.tv_state);
		sp_node = (Spinner) findViewById(R.id.sp_node);
		// Without a current node the screen closes; a subclass checks isFinishing before using the
		// fields set below.
		if (MyAppContext.getInstance().getCurrentNode() == null) {
			finish();
			return;
		}
		guid = MyAppContext.getInstance().getCurrentNode().getGUID();
		devType = getIntent().getIntExtra("devicetype", 0);
		devId = getIntent().getIntExtra("deviceid", 0);
		// The subtype is not passed; the stored device record has it.
		for (DeviceSensor dev : new SqlPeripheral(this, MyAppContext.getInstance().getLoginUserId()).getPeripherals(guid)) {
			// The last stored record with the same index and type wins; with no match, subType
			// stays 0.
			if (dev.index == devId && dev.type == devType)
				subType = dev.subType;
		}
		int nodes = MyAppContext.device_type_list.getDeviceNodeNumber(devType, subType);
		// Only devices with more than one node show the node picker.
		multiNode = nodes > 1;
		if (multiNode) {
			ArrayAdapter<String> nodeAdp = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
					MyAppContext.device_type_list.getDevNodes(nodes));
			nodeAdp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp_node.setAdapter(nodeAdp);
			findViewById(R.id.ll_node).setVisibility(View.VISIBLE);
		}
		LinearLayout ll_actions = (LinearLayout) findViewById(R.id.ll_actions);
		String[] actions = MyAppContext.device_type_list.getCmdTypes(devType, subType);
		// An empty action list shows a placeholder text instead of buttons.
		if (actions.length == 0) {
			TextView none = new TextView(this);
			none.setText(R.string.automation_no_action);
			ll_actions.addView(none);
		}
		for (String name : actions) {
			Button b = new Button(this);
			b.setText(name);
			// The tag keeps the action name for onClick, which maps it back to an action id.
			b.setTag(name);
			b.setOnClickListener(this);
			ll_actions.addView(b);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backtolast) {
			finish();
			return;
		}
		int action = MyAppContext.device_type_list.getActionId(devType, subType, (String) v.getTag());
		// The spinner position is the node number; single-node devices always use node 0.
		int node = multiNode ? sp_node.getSelectedItemPosition() : 0;
		sendXmlCmd(0x89, 0x89, JsonParserPeripheralList.buildControlDevice(0x89, devId, node, action));
	}

	@Override
	public void onSendCmdAnswer(int error, String GUID, String content, short cmd, short idx) {
		// Each 0x89 reply gives one toast whatever its body; the timeout message falls to the
		// default case in onHandleMessage.
		if (cmd == 0x89)
			handler.sendEmptyMessage(error == 0 ? CONTROL_OK : CONTROL_FAIL);
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case CONTROL_OK:
			MyAppContext.makeToast(R.string.ok);
			break;
		case CONTROL_FAIL:
			MyAppContext.makeToast(R.string.fail);
			break;
		default:
			break;
		}
	}
}

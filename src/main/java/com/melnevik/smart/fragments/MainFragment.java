/*
 * Host callbacks are turned into handler messages and handled in onHandleMessage, which updates
 * the current host's arm state through setState and redraws through showHost. The pull-done
 * listener, when the service exists, and the status listener are added in onResume and removed in
 * onPause, so reports reach this page only while it is resumed. Arm buttons send command 101, and
 * its answer arrives through onSendCmdAnswer as message 101. The host picker changes the current
 * node in MyAppContext and asks again for status.
 */
package com.melnevik.smart.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnevik.device.NotifyParser;
import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.Alarmservice;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.activitys.ShowQrCodeActivity;
import com.melnevik.smart.adapters.MyAlertDialogAdapter;
import com.melnevik.smart.data.DeviceNode;

import java.util.List;

import org.json.JSONArray;

/**
 * Page 1 of MainActivity: the current host (name, online, arm state), away arm / stay arm /
 * disarm (command 101), the host picker (tap the name) and the host's QR code. It asks for the
 * host status the first time it shows and follows status reports while resumed.
 */
public class MainFragment extends BaseFragment implements View.OnClickListener,
		Alarmservice.IPullMessageFromDeviceDone, NotifyParser.IOnHostStatusChanged {

	/**
	 * Message codes for the handler; the command answer uses 101 itself as its code, so these must
	 * stay different from 101.
	 */
	private static final int MSG_PULL_DONE = 1;
	private static final int MSG_STATE_CHANGED = 2;

	TextView tv_host_name;
	TextView tv_host_online;
	TextView tv_host_state;
	/**
	 * Per fragment instance, so the status is requested on the first resume only; later resumes
	 * just redraw.
	 */
	boolean statusAsked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main, container, false);
		tv_host_name = (TextView) view.findViewById(R.id.tv_host_name);
		tv_host_online = (TextView) view.findViewById(R.id.tv_host_online);
		tv_host_state = (TextView) view.findViewById(R.id.tv_host_state);
		tv_host_name.setOnClickListener(this);
		view.findViewById(R.id.tv_qrcode).setOnClickListener(this);
		view.findViewById(R.id.bt_awayarm).setOnClickListener(this);
		view.findViewById(R.id.bt_stayarm).setOnClickListener(this);
		view.findViewById(R.id.bt_disarm).setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without the service there is no pull listener and no status request; statusAsked stays
		// false, so a later resume with the service still asks.
		if (Alarmservice.getInstance() != null) {
			Alarmservice.getInstance().addIPullMessageDoneListener(this);
		}
		NotifyParser.GetInstance().addHostStatusChangeListener(this);
		showHost();
		// MainActivity skips the first request of page 1: the main page asks itself.
		if (!statusAsked && Alarmservice.getInstance() != null) {
			statusAsked = true;
			Alarmservice.getInstance().getHostStatus();
		}
	}

	@Override
	public void onPause() {
		if (Alarmservice.getInstance() != null) {
			Alarmservice.getInstance().removeIPullMessageDoneListener(this);
		}
		NotifyParser.GetInstance().removeHostStatusChangeListener(this);
		super.onPause();
	}

	/** Shows name, online state and arm state of the current host. */
	void showHost() {
		DeviceNode node = MyAppContext.getInstance().getCurrentNode();
		if (node == null) {
			tv_host_name.setText(R.string.no_device);
			tv_host_online.setText("");
			tv_host_state.setText("");
			return;
		}
		tv_host_name.setText(node.getDeviceName());
		// Only "0" counts as offline; any other value, null included, shows online.
		tv_host_online.setText("0".equals(node.getOnline()) ? R.string.main_offline : R.string.main_online);
		int[] states = { R.string.main_state_unknown, R.string.awayarm, R.string.stayarm, R.string.disarm };
		int state = node.getAlarmCenterParam().getHostStatus();
		// States 1 away arm, 2 stay arm and 3 disarm index the table directly; anything else, such
		// as 0 or 4, falls back to the unknown text at position 0.
		tv_host_state.setText(states[state > 0 && state <= 3 ? state : 0]);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_awayarm:
			// The mode in the payload uses the same numbers as the state table: 1 away, 2 stay, 3
			// disarm.
			sendXmlCmd(101, 101, "[101,[1]]");
			break;
		case R.id.bt_stayarm:
			sendXmlCmd(101, 101, "[101,[2]]");
			break;
		case R.id.bt_disarm:
			sendXmlCmd(101, 101, "[101,[3]]");
			break;
		case R.id.tv_qrcode:
			startActivity(new Intent(getActivity(), ShowQrCodeActivity.class));
			break;
		case R.id.tv_host_name:
			pickHost();
			break;
		default:
			break;
		}
	}

	/** With more than one host, lists them (online, name, current mark) to pick the current one. */
	private void pickHost() {
		final List<String> ids = MyAppContext.getInstance().getDevIdList();
		// With zero hosts or one host there is nothing to choose, so the name tap does nothing.
		if (ids.size() < 2) {
			return;
		}
		new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom))
				.setTitle(R.string.main_pick_host)
				.setAdapter(new MyAlertDialogAdapter(getActivity(), ids), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the row position in the same ids list the adapter shows.
						MyAppContext.getInstance().setCurrentNode(ids.get(which));
						showHost();
						if (Alarmservice.getInstance() != null) {
							Alarmservice.getInstance().getHostStatus();
						}
					}
				}).create().show();
	}

	@Override
	public void onPullMessageDone(int errorCode) {
		handler.sendMessage(handler.obtainMessage(MSG_PULL_DONE, errorCode, 0));
	}

	@Override
	public void onHostStatusChanged(String devid, int state) {
		handler.sendMessage(handler.obtainMessage(MSG_STATE_CHANGED, state, 0, devid));
	}

	@Override
	public void onSendCmdAnswer(int error, String GUID, String content, short cmd, short cmdidx) {
		// Answers to other commands are left for other listeners.
		if (cmd != 101) {
			return;
		}
		int state = 0;
		try {
			// For content "[101,[2]]" the second element is [2], so state becomes 2 (stay arm);
			// content that does not parse sets error to -1, so the answer counts as failed.
			state = new JSONArray(content).getJSONArray(1).getInt(0);
		} catch (Exception e) {
			error = -1;
		}
		// The message holds the error in arg1, the state in arg2 and the host GUID in obj.
		handler.sendMessage(handler.obtainMessage(101, error, state, GUID));
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case MSG_PULL_DONE:
			// 200 ok, 201 request error, 202 offline, 203 no host.
			if (msg.arg1 == 201) {
				// Only a request error shows a toast; the page is redrawn for every code.
				MyAppContext.makeToast(R.string.toast_get_status_fail);
			}
			showHost();
			break;
		case 101:
			MyAppContext.makeToast(msg.arg1 == 0 ? R.string.ok : R.string.fail);
			if (msg.arg1 == 0) {
				// The state from the answer is applied only on success.
				setState((String) msg.obj, msg.arg2);
			}
			break;
		case MSG_STATE_CHANGED:
			setState((String) msg.obj, msg.arg1);
			break;
		default:
			break;
		}
	}

	/** Records and shows a new arm state when it is the current host's. */
	private void setState(String guid, int state) {
		DeviceNode node = MyAppContext.getInstance().getCurrentNode();
		// Reports about other hosts change nothing, so the page always shows the current host.
		if (node != null && node.getGUID().equals(guid)) {
			node.getAlarmCenterParam().setHostStatus(state);
			showHost();
		}
	}
}

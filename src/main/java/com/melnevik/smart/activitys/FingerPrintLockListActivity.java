/*
 * Lists the fingerprint locks of the current host from the local database and keeps that copy in
 * step with the host. onCreate shows the stored list and sends 160. Its reply carries a checksum
 * that is compared with the one stored in SqlFeatureValue, and a mismatch starts a paged 165
 * download. Each reply is parsed on the worker thread and turned into a handler message. The main
 * thread then grows lockList, asks for the next page, and after the last page rewrites the
 * database and stores the new checksum. Renames send 166 and update the stored lock once the host
 * accepts.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.adapters.FingerPrintLockListAdp;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.sql.SqlFeatureValue;
import com.melnevik.smart.sql.SqlFingerPrintLock;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.widgets.MyTextEntryDialog;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;

import java.util.List;

import org.json.JSONArray;

/**
 * The fingerprint locks of the current host. Shows the copy in SqlFingerPrintLock, and syncs it
 * page by page (165) when the host's lock checksum (160, slot 3) differs from the stored one.
 * A lock is renamed with its edit / save buttons (166); a row opens FPLockPersonNameActivity.
 */
public class FingerPrintLockListActivity extends BaseActivity implements View.OnClickListener,
		FingerPrintLockListAdp.IOnButtonClick, MyTextEntryDialog.IOnTextSetListener,
		AdapterView.OnItemClickListener {
	/**
	 * Locks asked for in each 165 request: askLockList(1) asks for 1 to 10, askLockList(11) for 11
	 * to 20.
	 */
	private static final int PAGE_SIZE = 10;
	private static final int START_SYNC = 0;
	private static final int SYNC_ING = 1;
	private static final int SYNC_DONE = 2;
	private static final int NO_NEED_SYNC = 3;
	private static final int OPERATION_FAIL = 4;
	private static final int RENAME_OK = 5;

	MyListView listview;
	FingerPrintLockListAdp adp;
	List<DeviceSensor> lockList;
	/**
	 * Last parsed page. It is written on the worker thread and read by the handler, and only one
	 * page is requested at a time, because the next request is sent from the handler after this
	 * page is appended.
	 */
	List<DeviceSensor> tmplist;
	/**
	 * Checksum from the latest 160 reply; it is saved only when a full sync finishes.
	 */
	String newCrc;
	String cur_device_id;
	/**
	 * The lock whose rename is waiting for its 166 reply.
	 */
	DeviceSensor renamed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_fingerprint_lock_list);
		if (MyAppContext.getInstance().getCurrentNode() == null) {
			MyAppContext.makeToast(R.string.no_device);
			finish();
			return;
		}
		cur_device_id = MyAppContext.getInstance().getCurrentNode().getGUID();
		findViewById(R.id.backtolast).setOnClickListener(this);
		listview = (MyListView) findViewById(R.id.fingerlock_mylistview);
		listview.setLoadEnable(false);
		listview.setRefreshEnable(false);
		listview.setOnItemClickListener(this);
		lockList = new SqlFingerPrintLock(this, MyAppContext.getInstance().getLoginUserId()).getSensors(cur_device_id);
		adp = new FingerPrintLockListAdp(this, true);
		adp.setData(lockList);
		adp.setListener(this);
		listview.setAdapter(adp);
		sendXmlCmd(160, 160, "");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backtolast) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions past the end of the list are ignored.
		if (position < lockList.size()) {
			DeviceSensor lock = lockList.get(position);
			startActivity(new Intent(this, FPLockPersonNameActivity.class)
					.putExtra("index", lock.index).putExtra("name", lock.name));
		}
	}

	@Override
	public void onEditClicked(int position) {
		MyTextEntryDialog entry = new MyTextEntryDialog(this, position, getString(R.string.edit),
				lockList.get(position).name);
		entry.setOnTextSetListener(this);
		entry.show();
	}

	@Override
	public void onTextSet(int identify, String content) {
		// The list shows the new name at once, before the host has answered.
		lockList.get(identify).name = content;
		adp.notifyDataSetChanged();
		onSaveClicked(identify, content);
	}

	@Override
	public void onSaveClicked(int position, String newName) {
		renamed = lockList.get(position);
		JSONArray body = new JSONArray().put(renamed.index).put(newName);
		sendXmlCmd(166, 166, new JSONArray().put(166).put(body).toString());
	}

	/** Replies become handler messages; list, adapter and database change in onHandleMessage. */
	@Override
	public void onSendCmdAnswer(int error, String GUID, String content, short cmd, short cmdidx) {
		// A failed 160, 165 or 166 reply ends here; replies to other commands fall through to the
		// switch.
		if (error != 0 && (cmd == 160 || cmd == 165 || cmd == 166)) {
			handler.sendEmptyMessage(OPERATION_FAIL);
			return;
		}
		switch (cmd) {
		case 160: {
			String lastCrc = new SqlFeatureValue(this, MyAppContext.getInstance().getLoginUserId())
					.getValue(cur_device_id, SqlFeatureValue.FINP_VALUE);
			// The checksum slot is one below the feature key used for the stored value.
			newCrc = new JsonParserPeripheralList().parserCrc(content, SqlFeatureValue.FINP_VALUE - 1);
			if (newCrc == null) {
				handler.sendEmptyMessage(OPERATION_FAIL);
			} else if (newCrc.equalsIgnoreCase(lastCrc) && !"".equals(lastCrc)) {
				handler.sendEmptyMessage(NO_NEED_SYNC);
			} else {
				handler.sendEmptyMessage(START_SYNC);
			}
			break;
		}
		case 165: {
			JsonParserPeripheralList json = new JsonParserPeripheralList();
			try {
				tmplist = json.parserPeripheralList(content);
				// The next page starts after the last lock received, and is asked for while next
				// is at most the total. With 23 locks, start 1 and count 10 give 11, so the sync
				// goes on; start 21 and count 3 give 24, which is not below 24, so the sync is
				// done.
				int next = json.getStartIndex() + json.getCount();
				if (next < json.getSumCount() + 1) {
					handler.sendMessage(handler.obtainMessage(SYNC_ING, next, 0));
				} else {
					handler.sendEmptyMessage(SYNC_DONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(OPERATION_FAIL);
			}
			break;
		}
		case 166:
			// A reply body that begins with "error[" counts as a refusal even when the error code
			// is 0.
			handler.sendEmptyMessage(content != null && content.startsWith("error[") ? OPERATION_FAIL : RENAME_OK);
			break;
		default:
			break;
		}
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case START_SYNC:
			// The on-screen list is emptied and then refilled page by page from the host.
			lockList.clear();
			adp.notifyDataSetChanged();
			MyAppContext.makeToast(R.string.needsyncdevicelist);
			askLockList(1);
			break;
		case SYNC_ING:
			lockList.addAll(tmplist);
			adp.notifyDataSetChanged();
			askLockList(msg.arg1);
			break;
		case SYNC_DONE:
			lockList.addAll(tmplist);
			adp.notifyDataSetChanged();
			String userId = MyAppContext.getInstance().getLoginUserId();
			// The database copy and the checksum are replaced only after the last page. An
			// interrupted sync leaves the old copy and the old checksum in place, so the next
			// visit tries again.
			new SqlFingerPrintLock(this, userId).resetSensors(lockList, cur_device_id);
			new SqlFeatureValue(this, userId).updateValue(cur_device_id, SqlFeatureValue.FINP_VALUE, newCrc);
			break;
		case RENAME_OK:
			// When the rename came through onTextSet, renamed already holds the new name.
			new SqlFingerPrintLock(this, MyAppContext.getInstance().getLoginUserId()).updateSensor(renamed, cur_device_id);
			MyAppContext.makeToast(R.string.ok);
			break;
		case OPERATION_FAIL:
			MyAppContext.makeToast(R.string.fail);
			break;
		default:
			break;
		}
	}

	private void askLockList(int start) {
		sendXmlCmd(165, 165, JsonParserPeripheralList.buildAskPeripheralList(165, start, start + PAGE_SIZE - 1));
	}
}

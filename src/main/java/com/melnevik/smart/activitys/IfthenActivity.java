/*
 * Lists the automation rules of the current host from SqlIfthen and keeps them in step with the
 * host. onCreate shows the stored rules and sends 160. When the host's checksum differs from the
 * stored one, the rules are fetched in 151 pages into syncList, and after the last page they
 * replace the stored rules. Rule deletes and enable switches go to the host first; the database
 * changes only in onHandleMessage after success, and loadFromSql then rebuilds the adapter from
 * the database. Replies are handled on the worker thread and passed on as handler messages.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.adapters.IfthenListAdapter;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.Ifthen;
import com.melnevik.smart.sql.SqlFeatureValue;
import com.melnevik.smart.sql.SqlIfthen;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.sql.SqlScene;
import com.melnevik.smart.sql.SqlSensor;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.xmlparser.JsonParserIfthenList;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;

import java.util.ArrayList;
import java.util.List;

/**
 * The if-then rules of the current host, as stored in SqlIfthen; synced from the host (151 pages)
 * when its rule checksum (160) differs. Add / tap open EditIfthenActivity, which saves the rule
 * itself; the enable box sends the rule with 154; a long press deletes it with 152.
 */
public class IfthenActivity extends BaseActivity implements View.OnClickListener,
		IfthenListAdapter.IOnEnableChangedListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	private static final int PAGE_SIZE = 10;
	private static final int START_SYNC = 0;
	private static final int SYNC_ING = 1;
	private static final int SYNC_DONE = 2;
	private static final int NO_NEED_SYNC = 3;
	private static final int OPERATION_FAIL = 4;
	private static final int FORMAT_ERR = 5;
	private static final int DELETE_OK = 6;
	private static final int ENABLE_OK = 7;
	private static final int ENABLE_FAIL = 8;

	private MyListView listview;
	private IfthenListAdapter adp;
	private List<Ifthen> rules;
	private List<DeviceSensor> devices;
	/**
	 * Last parsed 151 page. It is written by the worker thread and read by the handler before the
	 * next page is asked for.
	 */
	private List<Ifthen> page;
	/**
	 * Rules gathered from the host during a sync; the list is cleared when a sync starts.
	 */
	private List<Ifthen> syncList = new ArrayList<Ifthen>();
	private String guid;
	private String uid;
	/**
	 * Host checksum from the latest 160 reply; it is stored only after a full sync.
	 */
	private String newCrc;
	/**
	 * The rule chosen for deletion, kept until the 152 reply arrives.
	 */
	private Ifthen toDelete;
	/**
	 * The rule whose enable flag was changed, kept until the 154 reply arrives.
	 */
	private Ifthen toggled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ifthen);
		findViewById(R.id.backtolast).setOnClickListener(this);
		findViewById(R.id.addnew).setOnClickListener(this);
		listview = (MyListView) findViewById(R.id.lv_ifthen);
		listview.setRefreshEnable(false);
		listview.setLoadEnable(false);
		listview.setOnItemClickListener(this);
		listview.setOnItemLongClickListener(this);
		// The list is set up before this check; without a current node the adapter is never
		// created.
		if (MyAppContext.getInstance().getCurrentNode() == null) {
			finish();
			return;
		}
		guid = MyAppContext.getInstance().getCurrentNode().getGUID();
		uid = MyAppContext.getInstance().getLoginUserId();
		adp = new IfthenListAdapter(this);
		adp.setOnEnableChangedListener(this);
		loadFromSql();
		listview.setAdapter(adp);
		sendXmlCmd(160, 160, "");
	}

	/** Shows the stored rules; positions match getIfttts, as EditIfthenActivity expects. */
	private void loadFromSql() {
		// rules and devices are kept for the click handlers; the adapter also gets the stored
		// scenes and sensors.
		rules = new SqlIfthen(this, uid).getIfttts(guid);
		devices = new SqlPeripheral(this, uid).getPeripherals(guid);
		adp.setDataEx(rules, new SqlScene(this, uid).getScenes(guid), devices,
				new SqlSensor(this, uid).getSensors(guid));
		adp.notifyDataSetChanged();
	}

	private void askRules(int start) {
		sendXmlCmd(151, 151, JsonParserIfthenList.buildGetifthenListJson(151, start, start + PAGE_SIZE - 1));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backtolast) {
			finish();
		} else if (v.getId() == R.id.addnew) {
			// Add and edit both use request code 1, and any result reloads the list in
			// onActivityResult.
			startActivityForResult(new Intent(this, EditIfthenActivity.class).putExtra("mode", "ADD_MODE"), 1);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position < rules.size()) {
			Intent intent = new Intent(this, EditIfthenActivity.class);
			intent.putExtra("mode", "EDIT_MODE");
			intent.putExtra("index", position);
			startActivityForResult(intent, 1);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (position >= rules.size())
			return true;
		final Ifthen rule = rules.get(position);
		MyNoticeDialog dialog = new MyNoticeDialog(this);
		dialog.setTitle(getString(R.string.title_areyousure));
		dialog.setContent(getString(R.string.automation_sure_delete_rule));
		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
			@Override
			public void onOkClicked() {
				toDelete = rule;
				// toDelete is set before sending, so that DELETE_OK knows which rule to remove.
				sendXmlCmd(152, 152, JsonParserIfthenList.buildDelIfthen(152, rule));
			}

			@Override
			public void onMiddleClicked() {
			}

			@Override
			public void onCancelClicked() {
			}
		});
		dialog.show();
		return true;
	}

	@Override
	public void onEnableChanged(int index, boolean newstatus) {
		toggled = rules.get(index);
		// The flag is changed on the listed rule itself, so the list shows the change before the
		// host answers.
		toggled.enable = newstatus ? 1 : 0;
		// The adapter puts an air conditioner's command into thenCmdId; on the wire it is 2.
		if (toggled.thenType == 1) {
			for (DeviceSensor dev : devices) {
				if (dev.index == toggled.thenDevId && dev.type == 133)
					toggled.thenCmdId = 2;
			}
		}
		// A nonzero return (no current node, an offline host or a failed send) means no reply will
		// come, so the list is reloaded from the database to undo the change.
		if (sendXmlCmd(154, 154, JsonParserIfthenList.buildAddOrSetIfthen(154, toggled)) != 0)
			loadFromSql();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		loadFromSql();
	}

	@Override
	public void onSendCmdAnswer(int errno, String GUID, String content, short cmd, short idx) {
		switch (cmd) {
		case 160:
			// Slot 4 of the 160 reply holds the rule checksum; a failed reply gives null and a
			// failure toast.
			newCrc = errno == 0 ? new JsonParserPeripheralList().parserCrc(content, 4) : null;
			if (newCrc == null) {
				handler.sendEmptyMessage(OPERATION_FAIL);
			} else {
				String lastCrc = new SqlFeatureValue(this, uid).getValue(guid, SqlFeatureValue.IFTTT_VALUE);
				// A null stored value never matches and an empty one counts as unknown, so both
				// start a sync.
				handler.sendEmptyMessage(newCrc.equalsIgnoreCase(lastCrc) && !"".equals(lastCrc) ? NO_NEED_SYNC : START_SYNC);
			}
			break;
		case 151:
			if (errno != 0) {
				handler.sendEmptyMessage(OPERATION_FAIL);
				break;
			}
			try {
				JsonParserIfthenList p = new JsonParserIfthenList();
				page = p.parserJson(content);
				// next is the first rule after this page, and it is asked for while it is at most
				// the total. It travels in arg2, which SYNC_ING reads.
				int next = p.getStartIndex() + p.getCount();
				if (next < p.getSumCount() + 1)
					handler.sendMessage(handler.obtainMessage(SYNC_ING, 0, next));
				else
					handler.sendEmptyMessage(SYNC_DONE);
			} catch (Exception e) {
				e.printStackTrace();
				// Any parse error ends the sync with a format-error toast and leaves the stored
				// rules unchanged.
				handler.sendEmptyMessage(FORMAT_ERR);
			}
			break;
		case 152:
			handler.sendEmptyMessage(errno == 0 ? DELETE_OK : OPERATION_FAIL);
			break;
		case 154:
			handler.sendEmptyMessage(errno == 0 ? ENABLE_OK : ENABLE_FAIL);
			break;
		default:
			break;
		}
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case START_SYNC:
			syncList.clear();
			MyAppContext.makeToast(R.string.needsyncdevicelist);
			askRules(1);
			break;
		case SYNC_ING:
			syncList.addAll(page);
			askRules(msg.arg2);
			break;
		case SYNC_DONE:
			syncList.addAll(page);
			// The stored rules and checksum are replaced only here, so a sync broken by a failure
			// is retried on the next visit.
			new SqlIfthen(this, uid).resetIfthenList(syncList, guid);
			new SqlFeatureValue(this, uid).updateValue(guid, SqlFeatureValue.IFTTT_VALUE, newCrc);
			loadFromSql();
			MyAppContext.makeToast(R.string.done);
			break;
		case NO_NEED_SYNC:
			MyAppContext.makeToast(R.string.done);
			break;
		case OPERATION_FAIL:
			MyAppContext.makeToast(R.string.fail);
			break;
		case FORMAT_ERR:
			MyAppContext.makeToast(R.string.formaterror);
			break;
		case DELETE_OK:
			// The rule is removed from the database only after the host confirms.
			new SqlIfthen(this, uid).deleteIfthen(toDelete, guid);
			loadFromSql();
			MyAppContext.makeToast(R.string.ok);
			break;
		case ENABLE_OK:
			new SqlIfthen(this, uid).updateIfthen(toggled, guid);
			loadFromSql();
			MyAppContext.makeToast(R.string.ok);
			break;
		case ENABLE_FAIL:
			// A timeout or refusal leaves the stored rule as it was.
			MyAppContext.makeToast(R.string.fail);
			loadFromSql();
			break;
		case MSG_TIMEOUT:
			// Only a 154 timeout needs the reload, because the enable flag was already changed in
			// memory; other timeouts get only the base class's failure toast.
			if (msg.arg1 == 154)
				loadFromSql();
			break;
		default:
			break;
		}
	}
}

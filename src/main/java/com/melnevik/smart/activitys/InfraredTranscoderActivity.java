/*
 * Shows the infrared remotes attached to one host device and lets the user add, open, edit and
 * delete them. On start it asks for the remote list in pages of PAGE_SIZE with command 0xF0. Each
 * answer is parsed into tmpRemoteList, and onHandleMessage appends that page to remoteList and
 * asks for the next range until the totals show the list is complete. Deletes go out as command
 * 0xEF, and the row leaves remoteList and the local SqlPeripheral store only after a successful
 * answer. Adds and edits run in EditDeviceActivity and come back through onActivityResult.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.adapters.DeviceListAdapterA;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.OperationError;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.xmlparser.JsonParserError;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class InfraredTranscoderActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, MyListView.OnLoadListener,
		DeviceListAdapterA.IOnOffClickedListener {

	/**
	 * Request codes for startActivityForResult, which onActivityResult uses to tell edit results
	 * from add results; ACTIVITY_INFRARED_TRANSCODER is instead passed as the result code when
	 * leaving through the back button.
	 */
	private final static int ACTIVITY_CODE_EDIT_DEV = 1;
	private final static int ACTIVITY_CODE_ADD_DEV = 2;
	private static final int ACTIVITY_INFRARED_TRANSCODER = 3;

	/**
	 * Number of remotes asked for per request; with 10, the first request covers items 1 to 10 and
	 * each later one covers the next ten.
	 */
	private final int PAGE_SIZE = 10;

	private TextView tv_backtolast = null;
	private TextView tv_add = null;

	MyListView listview = null;
	DeviceListAdapterA adp;
	/**
	 * remoteList backs the adapter; tmpRemoteList holds only the page from the latest 0xF0 answer
	 * until onHandleMessage appends it to remoteList.
	 */
	List<DeviceSensor> remoteList = new ArrayList<DeviceSensor>();
	List<DeviceSensor> tmpRemoteList = new ArrayList<DeviceSensor>();

	/**
	 * Set when a delete is requested and read back when the 0xEF answer arrives, so the DELETE_OK
	 * branch knows whether to clear the whole list or remove only the row at todelete_index.
	 */
	private int todelete_index;
	private boolean delete_all;
	/**
	 * GUID of the current node, used as the owner key for SqlPeripheral reads and writes; it stays
	 * null when no node is selected.
	 */
	private String cur_device_id;

	/**
	 * Message codes dispatched in onHandleMessage; onSendCmdAnswer posts the sync, failure and
	 * delete results so that list and adapter changes happen there.
	 */
	private static final int START_SYNC_REMOTELIST = 0;
	private static final int SYNC_REMOTELIST_DONE = 1;
	private static final int SYNC_REMOTELIST_ING = 2;
	private static final int NO_NEED_SYNC = 3;
	private static final int OPERATION_FAIL = 4;

	private static final int OPERATION_OK = 5;
	private static final int OPERATION_FAIL_FORMAT_ERR = 6;

	private static final int DELETE_OK = 8;
	private static final int DELETE_FAIL_REASON = 9;

	/**
	 * Host device number from the launching intent, 0 when absent; it scopes list requests,
	 * delete-all and the add screen.
	 */
	int devNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_infraredtranscoder);

		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		tv_add = (TextView) findViewById(R.id.addnew);
		tv_backtolast.setOnClickListener(this);
		tv_add.setOnClickListener(this);

		devNo = getIntent().getIntExtra("devNo", 0);

		listview = (MyListView) findViewById(R.id.lv_remotelist);
		listview.setPageSize(PAGE_SIZE);
		listview.setOnLoadListener(this);
		listview.setRefreshEnable(false);
		listview.setOnItemClickListener(this);
		listview.setOnItemLongClickListener(this);

		// Without a current node, cur_device_id stays null and initRemoteList does nothing, so no
		// adapter is set and no list is requested.
		if (MyAppContext.getInstance().getCurrentNode() != null) {
			cur_device_id = MyAppContext.getInstance().getCurrentNode()
					.getGUID();
		}
		initRemoteList();
	}

	/**
	 * Starts a fresh load: a new adapter is bound to the emptied remoteList and items 1 to
	 * PAGE_SIZE are requested; later pages follow through the paging in onSendCmdAnswer.
	 */
	private void initRemoteList() {

		if (MyAppContext.getInstance().getCurrentNode() != null) {

			adp = new DeviceListAdapterA(this);
			adp.setOnOffClickedListener(this);
			remoteList.clear();
			adp.setData(remoteList);
			listview.setAdapter(adp);
			askRemoteList(devNo, 1, PAGE_SIZE);
		}
	}

	/**
	 * Builds the 0xF0 list request for the given inclusive item range of host devNo and sends it;
	 * the answer comes back to onSendCmdAnswer under the same command id.
	 */
	private void askRemoteList(int devNo, int start, int end) {

		String json = JsonParserPeripheralList.buildAskInfraredRemoteList(0xF0,
				devNo, start, end);
		sendXmlCmd(0xF0, 0xF0, json);
	}

	@Override
	public void onSendCmdAnswer(int errorCode, String deviceId,
			String extraData, final short cmdId, short cmdIdx) {

		switch (cmdId) {

		// Answer to a delete request. A zero errorCode counts as success when extraData is null or
		// lacks the error[ prefix; a prefixed payload carries the device's failure reason instead.
		case 0xEF://EF infrared remote
		{
			if (0 == errorCode) {

				Message msg = new Message();
				msg.what = DELETE_OK;
				if (null != extraData) {

					if (extraData.startsWith("error[")) {
						// Replacing the prefix with a bare bracket leaves a JSON array for
						// JsonParserError, so error[{...}] becomes [{...}]; if that parse throws,
						// the result falls back to OPERATION_FAIL.
						String s = extraData.replace("error[", "[");
						try {
							msg.what = DELETE_FAIL_REASON;
							OperationError error = JsonParserError
									.getErrMessage(s);
							Bundle data = new Bundle();
							data.putString("message", error.toString());
							data.putInt("reason", error.nReason);
							data.putInt("type", error.nType);
							data.putInt("index", error.nNumber);
							msg.setData(data);

						} catch (JSONException e) {
							e.printStackTrace();
							msg.what = OPERATION_FAIL;
						}
					}
				}
				handler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = errorCode;
				handler.sendMessage(msg);
			}

		}
			break;

		// Answer to a list page; besides the remotes, the parser reports the total item count, the
		// page's first item number and its item count.
		case 0xF0:
		{
			if (0 == errorCode) {

				JsonParserPeripheralList json = new JsonParserPeripheralList();
				try {
					tmpRemoteList = json.parserPeripheralList(extraData);
					int sum = json.getSumCount();
					int index = json.getStartIndex();
					int count = json.getCount();

					Log.i("json", "tmpRemoteList" + tmpRemoteList + " size="
							+ tmpRemoteList.size() + " sum=" + sum + " index="
							+ index + " count=" + count);

					// More pages remain while the last received item number, index + count - 1, is
					// below sum. With sum 25, pages start at 1, 11 and 21; the third answer has
					// index 21 and count 5, so 26 < 26 is false and the sync ends.
					if ((index + count) < (sum + 1)) {

						Message msg = new Message();
						msg.what = SYNC_REMOTELIST_ING;
						msg.arg1 = sum;// total
						msg.arg2 = index + count;// current index
						handler.sendMessage(msg);

					} else {
						handler.sendEmptyMessage(SYNC_REMOTELIST_DONE);
					}

				} catch (Exception e) {
					// A malformed page stops the sync; pages already appended stay in remoteList.
					e.printStackTrace();
					handler.sendEmptyMessage(OPERATION_FAIL_FORMAT_ERR);
				}
			} else {

				Message msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = errorCode;
				handler.sendMessage(msg);
			}

		}
			break;
		default:
			break;
		}
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {

		// Clears what has been shown and restarts the sync from item 1.
		case START_SYNC_REMOTELIST: {

			remoteList.clear();
			adp.notifyDataSetChanged();
			MyAppContext.makeToast(R.string.needsyncdevicelist);
			askRemoteList(devNo, 1, PAGE_SIZE);
		}
			break;

		// The final page is appended here too, so the list is complete only after this case runs.
		case SYNC_REMOTELIST_DONE: {

			listview.onLoadComplete();
			listview.setResultSize(1);
			remoteList.addAll(tmpRemoteList);
			adp.notifyDataSetChanged();
			MyAppContext.makeToast(R.string.done);
		}
			break;

		case SYNC_REMOTELIST_ING: {
			remoteList.addAll(tmpRemoteList);
			adp.notifyDataSetChanged();
			// The next range is inclusive: arg2 of 11 with PAGE_SIZE 10 asks for items 11 to 20.
			askRemoteList(devNo, msg.arg2, (msg.arg2 + PAGE_SIZE - 1));
		}
			break;

		case NO_NEED_SYNC: {

			listview.onLoadComplete();
			listview.setResultSize(1);
			MyAppContext.makeToast(R.string.done);
		}
			break;

		case OPERATION_FAIL:
			MyAppContext.makeToast(R.string.fail);
			break;
		case OPERATION_OK:
			MyAppContext.makeToast(R.string.ok);
			break;
		case OPERATION_FAIL_FORMAT_ERR:
			MyAppContext.makeToast(R.string.formaterror);
			break;

		// Removal runs only after the device confirmed the delete. Each removed remote is also
		// deleted from the local store under cur_device_id, which keeps the database matching the
		// list.
		case DELETE_OK: {

			SqlPeripheral sql = new SqlPeripheral(this, MyAppContext
					.getInstance().getLoginUserId());
			if (delete_all) {
				for (DeviceSensor dev : remoteList) {
					sql.deletePeripheral(dev, cur_device_id);
				}
				remoteList.clear();
			} else {
				// todelete_index is the row chosen at the long press; the row is read before
				// removal so that the same object goes to deletePeripheral.
				DeviceSensor dev = remoteList.get(todelete_index);
				remoteList.remove(todelete_index);
				sql.deletePeripheral(dev, cur_device_id);
			}
			adp.notifyDataSetChanged();
		}
			break;
		case DELETE_FAIL_REASON:
			int reason = msg.getData().getInt("reason");
			showDeleteError(reason, msg.getData().getString("message"));
			break;

		default:
			break;
		}
	}

	/**
	 * Shows the device's error message in a confirm dialog that has only an OK button.
	 */
	private void showDeleteError(final int reason, String message) {
		MyNoticeDialog dialog = new MyNoticeDialog(this);
		dialog.setTitle(getString(R.string.confirm));
		dialog.setOnlyOkButton();
		dialog.setContent(message);
		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {

			@Override

			public void onOkClicked() {
				if (reason == 1) {

				}
			}

			@Override
			public void onCancelClicked() {
			}

			@Override
			public void onMiddleClicked() {
			}
		});
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Adding needs a current node that is online; otherwise only a toast is shown and
		// EditDeviceActivity is not opened.
		case R.id.addnew: {
			if (MyAppContext.getInstance().getCurrentNode() == null) {
				MyAppContext.makeToast(R.string.no_device);

			} else if (MyAppContext.getInstance().getCurrentNode().isOnline()) {

				Intent intent = new Intent(this, EditDeviceActivity.class);
				intent.putExtra("mode", "ADD_INFRARED_REMOTE_MODE");
				intent.putExtra("devNo", devNo);
				startActivityForResult(intent, ACTIVITY_CODE_ADD_DEV);

			} else {
				MyAppContext.makeToast(R.string.offline);
			}
		}
			break;

		case R.id.backtolast: {

			// Back returns ACTIVITY_INFRARED_TRANSCODER as the result code to the caller; the
			// intent only carries the result.
			Intent intent = new Intent(InfraredTranscoderActivity.this,
					DeviceListActivity.class);
			setResult(ACTIVITY_INFRARED_TRANSCODER, intent);
			finish();
		}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Opens EditDeviceActivity in EDIT_MODE for the remote at the given row.
	 */
	@Override
	public void onEditClicked(final int index, View view) {

		Log.d("ddd", "onEditClicked:index " + index);

		Intent intent = new Intent(this, EditDeviceActivity.class);
		intent.putExtra("mode", "EDIT_MODE");
		// The edit screen takes the remote's position in the host's peripheral list.
		List<DeviceSensor> devs = new SqlPeripheral(this, MyAppContext.getInstance()
				.getLoginUserId()).getPeripherals(cur_device_id);
		// Linear search by the index field. Stored indices 3, 5, 7 with a row index of 5 give
		// position 1, and no match leaves position equal to devs.size().
		int position = 0;
		while (position < devs.size() && devs.get(position).index != remoteList.get(index).index) {
			position++;
		}
		intent.putExtra("index", position);
		startActivityForResult(intent, ACTIVITY_CODE_EDIT_DEV);
	}

    /**
     * Callback method to be invoked when an item in this AdapterView has
     * been clicked.
     *
     * Implementers can call getItemAtPosition(position) if they need
     * to access the data associated with the selected item.
     *
     * @param parent   The AbsListView where the click happened
     * @param view     The view within the AbsListView that was clicked
     * @param position The position of the view in the list
     * @param id       The row id of the item that was clicked
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only rows whose type is 133 open ControllerAirconditionActivity, with the DeviceSensor
		// passed as the device extra; a tap on any other row does nothing.
		DeviceSensor dev = (DeviceSensor) adp.getItem(position);

		Log.i("remoteList", "onItemClick pos=" + position + " dev=" + dev);

		if (dev != null && dev.type == 133) {
			Intent intent = new Intent(this,
					ControllerAirconditionActivity.class);
			intent.putExtra("device", dev);
			startActivity(intent);
		}
    }

    /**
     * Callback method to be invoked when an item in this view has been
     * clicked and held.
     * <p/>
     * Implementers can call getItemAtPosition(position) if they need to access
     * the data associated with the selected item.
     *
     * @param parent   The AbsListView where the click happened
     * @param view     The view within the AbsListView that was clicked
     * @param position The position of the view in the list
     * @param id       The row id of the item that was clicked
     * @return true if the callback consumed the long click, false otherwise
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {

		// Rows outside remoteList are ignored. The long click is still reported as consumed by
		// returning true, so it does not also count as a tap.
		if (position < remoteList.size() && position >= 0) {
			MyNoticeDialog dialog = new MyNoticeDialog(this);
			dialog.setTitle(getString(R.string.title_areyousure));
			dialog.setContent(getString(R.string.sure_delete));
			dialog.setThreeButtons(getString(R.string.confirm),
					getString(R.string.deleteall), getString(R.string.cancel));
			// Stored before the dialog is shown because the confirm listener reads it when
			// pressed; the middle button deletes all remotes of devNo instead.
			todelete_index = position;
			dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {

				@Override
				public void onOkClicked() {
					deleteRemote(todelete_index);
				}

				@Override
				public void onCancelClicked() {
				}

				@Override
				public void onMiddleClicked() {
					deleteAllRemote();
				}
			});
			dialog.show();
		}
		return true;
    }

	/**
	 * Clears delete_all so the later DELETE_OK removes only one row. Only remotes of type 133 or
	 * 135 send a 0xEF request; for other types, or an index past the end, nothing is sent and
	 * nothing changes.
	 */
	private void deleteRemote(int index) {
		delete_all = false;
		if (index < remoteList.size()) {
			DeviceSensor dev = remoteList.get(index);
			if (dev.type == 133
					|| dev.type == 135) {

				String json = JsonParserPeripheralList
						.buildDelSingleDeviceJson(0xEF,dev);
				sendXmlCmd(0xEF, 0xEF, json);
			}
		}
	}

	/**
	 * Sets delete_all so a successful answer clears every row and every stored remote in this
	 * list.
	 */
	private void deleteAllRemote() {
		delete_all = true;
		String json = JsonParserPeripheralList.buildDelAllRemoteJson(
				0xEF,devNo);
		sendXmlCmd(0xEF, 0xEF, json);
	}

	@Override
	public void onLoad() {
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("requestCode", "onActivityResult: " + requestCode);

        switch (requestCode) {

            // After an edit, the list is reloaded from item 1 through initRemoteList rather than
            // patched.
            case ACTIVITY_CODE_EDIT_DEV:

                initRemoteList();
                adp.setData(remoteList);
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
                break;
            case ACTIVITY_CODE_ADD_DEV:

                // An added remote arrives as the InfraredRemote parcelable; it is appended to the
                // list and inserted into the local store under cur_device_id. A null intent
                // changes nothing.
                if (null != intent) {
                    DeviceSensor dev = intent.getParcelableExtra("InfraredRemote");
                    remoteList.add(dev);
                    adp.setData(remoteList);
                    SqlPeripheral sql = new SqlPeripheral(this, MyAppContext.getInstance().getLoginUserId());
                    sql.insertPeripheral(dev, cur_device_id);
                    if (adp != null) {
                        adp.notifyDataSetChanged();
                    }

                }
                break;
        }
    }
}

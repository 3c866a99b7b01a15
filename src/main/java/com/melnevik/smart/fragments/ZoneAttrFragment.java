/*
 * Shows the sensor (zone) list for the current node and keeps it in step with the device through
 * numbered commands sent with sendXmlCmd. Device answers arrive in onSendCmdAnswer, which only
 * parses them and posts codes to handler; onHandleMessage then changes devList, the adapter and
 * the local database. A sync starts with a CRC query (160). A matching stored CRC ends it;
 * otherwise the list is cleared and fetched page by page with 102 until the reported total is
 * reached, and then the new CRC and list are saved. Single deletes (131) and delete-all (202) go
 * through confirmation dialogs, and a delete-all success starts a new CRC check.
 */
package com.melnevik.smart.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.activitys.SubDetectorSettingActivity;
import com.melnevik.smart.adapters.AreaListViewAdapter;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.OperationError;
import com.melnevik.smart.sql.SqlFeatureValue;
import com.melnevik.smart.sql.SqlSensor;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smart.xmlparser.JsonParserAreaList;
import com.melnevik.smart.xmlparser.JsonParserError;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import tsvClient.pkg.clientJNI;

public class ZoneAttrFragment extends BaseFragment implements View.OnClickListener,clientJNI.IDispatchTextAnswerListener, AdapterView.OnItemClickListener, MyListView.OnLoadListener,AdapterView.OnItemLongClickListener, MyNoticeDialog.IOnResultListener{
	/**
	 * Used both as the list's page size and as the number of entries requested per 102 command.
	 */
	static final int PAGE_SIZE = 10;
	MyAppContext appcontext;
	TextView tv_add;
	MyProgressDialog progressdialog;
	MyListView arealist = null;
	AreaListViewAdapter adapter;
	/**
	 * lastCrc is read from SqlFeatureValue on each 160 answer; newCrc comes from that answer and
	 * is kept until SYNC_DEVLIST_DONE stores it.
	 */
	private String lastCrc = null;
	private String newCrc = null;
	/**
	 * Rows shown by the adapter through setData; it is replaced by database reads or cleared and
	 * refilled during a sync.
	 */
	private List<DeviceSensor> devList = new ArrayList<DeviceSensor>();
	/**
	 * Written on the answer path and read in onHandleMessage. Pages cannot overlap because the
	 * next page is only requested after the handler has appended this one.
	 */
	List<DeviceSensor> tmpdevlist;
	List<DeviceSensor> loadingData = null;
	/**
	 * Position sent for deletion, used when DELETE_OK arrives to drop the same row locally and in
	 * the database.
	 */
	private int mToDelIndex = -1;
	/**
	 * Set on long-click and read later, when the dialog's OK is pressed.
	 */
	private int todelete_index;
	private String cur_device_id;
	/**
	 * Message codes posted to handler and dispatched in onHandleMessage.
	 */
	private static final int START_SYNC_DEVLIST = 10;
	private static final int SYNC_DEVLIST_DONE = 11;
	private static final int SYNC_DEVLIST_ING = 12;
	private static final int NO_NEED_SYNC = 13;
	private static final int OPERATION_FAIL = 14;
	private static final int OPERATION_OK = 15;
	private static final int OPERATION_FAIL_FORMAT_ERR = 16;
	private static final int NEED_REFRESH = 17;
	private static final int DELETE_OK = 18;
	private static final int DELETE_FAIL_REASON = 19;
	private static final int LAN_MESSAGE = 20;

	private static final int REQUEST_CODE_EDIT_SENSOR = 1;
	private static final int REQUEST_CODE_ADD_SENSOR = 2;
	/**
	 * True while the add-sensor activity is open, so a LAN notice can still show although this
	 * fragment is paused; onResume clears it.
	 */
	boolean isInAddnewActivity = false;
	LinearLayout zoneattr_layout;
	private MyNoticeDialog dialog_notice;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reused by showNoticeDialog, which also rebuilds it if it is null.
		dialog_notice = new MyNoticeDialog(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		zoneattr_layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.zone_attribution_layout, null);
		arealist = (MyListView) zoneattr_layout.findViewById(R.id.lv_arealist);
		tv_add = (TextView) zoneattr_layout.findViewById(R.id.addnew);
		tv_add.setOnClickListener(this);
		// Pull-to-refresh is off, and onLoad does nothing, so only the CRC sync fills the list
		// from the device.
		arealist.setRefreshEnable(false);
		adapter = new AreaListViewAdapter(getActivity());
		arealist.setPageSize(PAGE_SIZE);
		arealist.setOnItemClickListener(this);
		arealist.setOnItemLongClickListener(this);
		arealist.setAdapter(adapter);
		arealist.setOnLoadListener(this);

		return zoneattr_layout;
	}

	/**
	 * Builds a fresh adapter only when attached to an activity; otherwise adapter keeps its old
	 * value.
	 */
	private void initAdapter() {
		if(getActivity()!=null) {
			adapter = new AreaListViewAdapter(getActivity());
			arealist.setAdapter(adapter);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Fills the list from the local database only, with no device command; with no current node it
	 * does nothing.
	 */
	public void initDeviceList() {

		if(MyAppContext.getInstance().getCurrentNode()!=null){
			cur_device_id = MyAppContext.getInstance().getCurrentNode().getGUID();
			Context ctx = getActivity();
			// Detached fragment: a failure toast is shown and the list is left as it was.
			if(ctx == null){
				MyAppContext.makeToast(MyAppContext.getInstance().getString(R.string.sensorlist)+MyAppContext.getInstance().getString(R.string.fail));
				return;
			}
			SqlSensor sql = new SqlSensor(MyAppContext.getInstance(),MyAppContext.getInstance().getLoginUserId());
			// 连接数据库并在ListView中显示记录
			devList = sql.getSensors(cur_device_id);
			Log.i("sql", "initDeviceList devList.size="+devList.size());
			if(adapter==null){
				initAdapter();
			}
			adapter.setData(devList);
			adapter.notifyDataSetChanged();

		}
	}
	/**
	 * Entry point of every sync; the answer is handled in case 160 of onSendCmdAnswer.
	 */
	public void askSensorListCrc() {
		sendXmlCmd(160, 160,"");  //发送查询CRC
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		isInAddnewActivity = false;
		adapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.addnew: {
			if(MyAppContext.getInstance().getCurrentNode()!=null){
				if(getActivity()!=null) {
					Intent intent = new Intent(getActivity(), SubDetectorSettingActivity.class);
					// Passes -1, where onItemClick passes the row position, under the same extra
					// name.
					intent.putExtra("detectorDataIndex", -1);
					intent.putExtra("defaultDevice", 0);
					startActivityForResult(intent, REQUEST_CODE_ADD_SENSOR);
					isInAddnewActivity = true;
				}
			} else {
				MyAppContext.makeToast(R.string.no_device);
			}
			break;
		}
		}
	}
	
	/**
	 * Maps a list position to the sensor's index field; an out-of-range position yields 0.
	 */
	private int getZoneNumberByIndex(int position){
		if(position<devList.size() && position >=0){
			DeviceSensor dev = devList.get(position);
			return dev.index;
		}
		return 0;
	}
	/**
	 * Only sends the command; the row is removed later, on DELETE_OK. The return value is always
	 * 0.
	 */
	private int deleteSensor(int position){
		mToDelIndex = position;
		int number = getZoneNumberByIndex(position);
		String xml = JsonParserAreaList.buildDeleteArea(131, number);
		sendXmlCmd(131, 131,xml);
		return 0;
	}
	/**
	 * Reason 1 re-runs the CRC check when OK is pressed; other reasons just close the dialog.
	 */
	private void showDeleteError(final int reason,String message){
		if(getActivity()!=null){
			MyNoticeDialog dialog = new MyNoticeDialog(getActivity());
			dialog.setTitle(getString(R.string.confirm));
			dialog.setOnlyOkButton();
			dialog.setContent(message);
			dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
				@Override
				public void onOkClicked() {
					if(reason==1){
						askSensorListCrc();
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
	}
	/**
	 * Ranges are 1-based and inclusive: the first page asks 1 to 10, the next 11 to 20 with
	 * PAGE_SIZE 10.
	 */
	private void askDeviceList(int startIndex,int endIndex){
		String xml = JsonParserAreaList.buildAskArea(102, startIndex, endIndex);
		sendXmlCmd(102, 102,xml);
		Log.i("json", "askDeviceList==");
	}
	
	private void sendDelAllSensor(){
		sendXmlCmd(202, 202,"");  //发送xml
	}
	
	/**
	 * Asks for confirmation first; only OK sends command 202.
	 */
	private void deleteAllSensor(){
		if(getActivity()!=null) {
			MyNoticeDialog dialog = new MyNoticeDialog(getActivity());
			dialog.setTitle(getString(R.string.title_areyousure));
			dialog.setContent(getString(R.string.content_delete_sensor));
			dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {

				@Override
				public void onOkClicked() {
					sendDelAllSensor();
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
	}

	@Override
	public void onItemClick(AdapterView<?> v, View view, int position, long id) {
		Log.i("ZoneAttrFragment", "onItemClick");
		// Ignores positions past the adapter's rows.
		if(position<adapter.getCount()) {
			if(getActivity()!=null) {
				Intent intent = new Intent(getActivity(), SubDetectorSettingActivity.class);
				intent.putExtra("detectorDataIndex", position);
				startActivityForResult(intent, REQUEST_CODE_EDIT_SENSOR);
			}
		}
	}

@Override
public void onLoad() {
}

@Override
public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
		long arg3) {
	// Returns true in every case, so the long press is consumed even for out-of-range positions.
	if(position<devList.size() && position >=0) {
		if(getActivity()!=null) {
			MyNoticeDialog dialog = new MyNoticeDialog(getActivity());
			dialog.setTitle(getString(R.string.title_areyousure));
			dialog.setContent(getString(R.string.content_delete_sensor));
			// The middle button becomes delete-all, which opens a second confirmation.
			dialog.setThreeButtons(getString(R.string.confirm), getString(R.string.deleteall), getString(R.string.cancel));
			todelete_index = position;
			dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {

				@Override
				public void onOkClicked() {
					deleteSensor(todelete_index);
				}

				@Override
				public void onCancelClicked() {

				}

				@Override
				public void onMiddleClicked() {
					deleteAllSensor();
				}
			});
			dialog.show();
		}
	}
	return true;
}

/**
 * 当设置情况发生改变时发送的消息
 */
public void notifyZoneListChanged(int cmd, String deviceId, int zoneNo, String zoneName, int zoneType){
	// Posting through handler lets callers on other threads have the work done in onHandleMessage;
	// only cmd is read there.
	Message msg = new Message();
	msg.what = LAN_MESSAGE;
	Bundle data = new Bundle();
	data.putInt("cmd", cmd);
	data.putString("zoneName", zoneName);
	data.putInt("zoneNo", zoneNo);
	data.putString("deviceId", deviceId);
	data.putInt("zoneType", zoneType);
	msg.setData(data);
	handler.sendMessage(msg);
}

	@Override
	public void onOkClicked() {
		askSensorListCrc();
	}

	@Override
	public void onCancelClicked() {

	}

	@Override
	public void onMiddleClicked() {

	}

/*****************************************************************************
 *   回调函数
 ******************************************************************************/


	@Override
	public void onSendCmdAnswer(int answer_result, String GUID,
			String content, short cmd, short cmdidx) {
		// Runs as the client's answer callback; each case only parses and posts a handler code,
		// leaving list, adapter and database work to onHandleMessage.
		switch(cmd){
		case 102:  //获取区域列表
			
			if(answer_result==0){
				JsonParserPeripheralList json = new JsonParserPeripheralList();
				 try {
					tmpdevlist = json.parserPeripheralList(content);
					int size = json.getSumCount();
					int start = json.getStartIndex();
					 int count = json.getCount();
				    Log.i("json", "size="+tmpdevlist.size());
					// With 25 sensors: start 1, count 10 gives 11 < 26, so page 11 to 20 is asked;
					// start 11 gives 21 < 26; start 21, count 5 gives 26, not below 26, so the
					// sync is done.
					if(start+count<size+1) //continue sync
					{
						Message msg = new Message();
						msg.what = SYNC_DEVLIST_ING;
						msg.arg1 = size;
						msg.arg2 = start+count;
						 handler.sendMessage(msg);
					}
					else {
					//update all devices. update databass.save crc
						handler.sendEmptyMessage(SYNC_DEVLIST_DONE);
					}
				} catch (Exception e) {
					
					e.printStackTrace();
					//New devices list sync fail
					 handler.sendEmptyMessage(OPERATION_FAIL_FORMAT_ERR);
				}
	
			}else{
				Message msg = new android.os.Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = answer_result;
				handler.sendMessage(msg);
			}
			
			break;
		case 131:
			if(answer_result==0){
				Message m = new Message();
				m.what = DELETE_OK;
				// The "error[" prefix is swapped for "[" so JsonParserError can read the rest.
				// Because what is changed before parsing, a JSONException still posts
				// DELETE_FAIL_REASON with an empty bundle, giving reason 0 and a null message.
				if(content!=null && content.startsWith("error[")){
					content = content.replace("error[", "[");
					try {
						m.what = DELETE_FAIL_REASON;
						OperationError error = JsonParserError.getErrMessage(content);
						Bundle data = new Bundle();
						data.putString("message", error.toString());
						data.putInt("reason", error.nReason);
						data.putInt("type", error.nType);
						data.putInt("index", error.nNumber);
						m.setData(data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				handler.sendMessage(m);
  			} else {
  				handler.sendEmptyMessage(OPERATION_FAIL);
  			}
			break;
		case 160:
			if(answer_result==0){
				JsonParserPeripheralList json = new JsonParserPeripheralList();
				 // A null CRC is reported as OPERATION_FAIL with arg1 0, since answer_result was 0
				 // here.
				 newCrc = json.parserCrc(content, 0);
				 SqlFeatureValue sqlnumber = new SqlFeatureValue(MyAppContext.getInstance(),MyAppContext.getInstance().getLoginUserId());
				 lastCrc = sqlnumber.getValue(MyAppContext.getInstance().getCurrentNode().getGUID(), SqlFeatureValue.SENSOR_VALUE);
				 Log.i("json", "lastcrc="+lastCrc+" newCrc="+newCrc);
				 if(newCrc==null){
					 Message msg = new android.os.Message();
					 msg.what = OPERATION_FAIL;
					 msg.arg1 = answer_result;
					 handler.sendMessage(msg);
					 break;
				 }
				 // Sync is skipped only when both CRCs match ignoring case and the stored one is
				 // not empty, so an empty stored value always forces a full sync.
				 if(lastCrc.equalsIgnoreCase(newCrc) && !lastCrc.equals("")){
					 handler.sendEmptyMessage(NO_NEED_SYNC);
				 }
				 else{
					 //Sync the devices list
					 handler.sendEmptyMessage(START_SYNC_DEVLIST);
					 Log.i("json","START_SYNC_DEVLIST=======");
				 }
			}else{
				Message msg = new android.os.Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = answer_result;
				handler.sendMessage(msg);
			}
			break;
		case 202:
			
			// A delete-all success leads to NEED_REFRESH, which starts a CRC check and so a full
			// resync.
			if(answer_result==0){
				//第一步获取最新的设备列表Crc
				 handler.sendEmptyMessage(NEED_REFRESH);
			}else{
				 handler.sendEmptyMessage(OPERATION_FAIL);
			}
			break;
		}		
	}
	
	@Override
	public void onHandleMessage(Message msg){
	switch(msg.what){
	case START_SYNC_DEVLIST:
		// The list is emptied before the first page request so pages are appended onto a clean
		// list.
		devList.clear();
		adapter.notifyDataSetChanged();
		MyAppContext.makeToast(R.string.needsyncdevicelist);
		Log.i("json","START_SYNC_ sensor LIST********");
		askDeviceList(1, PAGE_SIZE);
		break;
		case NEED_REFRESH:
			askSensorListCrc();
			break;
	case NO_NEED_SYNC:
		arealist.onLoadComplete();
		arealist.setResultSize(1);
		MyAppContext.makeToast(R.string.done);
		break;
	case SYNC_DEVLIST_ING:
		// Appends the page just parsed, then asks for the next range starting at arg2.
		devList.addAll(tmpdevlist);
		adapter.notifyDataSetChanged();
		askDeviceList(msg.arg2,msg.arg2+PAGE_SIZE-1);
		break;
	case OPERATION_FAIL:	
		MyAppContext.makeToast(R.string.fail);
		break;
	case OPERATION_FAIL_FORMAT_ERR:
		MyAppContext.makeToast(R.string.formaterror);
		break;
	case OPERATION_OK:
		MyAppContext.makeToast(R.string.ok);
		break;
	case SYNC_DEVLIST_DONE:
		arealist.onLoadComplete();
		arealist.setResultSize(1);
		// The final page is appended before saving, so the CRC and the database are written only
		// once the whole list is in memory.
		devList.addAll(tmpdevlist);
		adapter.setData(devList);
		adapter.notifyDataSetChanged();
		//updatecrc
		SqlFeatureValue sqlnumber = new SqlFeatureValue(MyAppContext.getInstance(),MyAppContext.getInstance().getLoginUserId());
		sqlnumber.updateValue(MyAppContext.getInstance().getCurrentNode().getGUID(), SqlFeatureValue.SENSOR_VALUE,newCrc);
		
		//update to database
		SqlSensor sql = new SqlSensor(MyAppContext.getInstance(),MyAppContext.getInstance().getLoginUserId());
		// The database is replaced with the synced list for the node captured in cur_device_id.
		sql.resetSensors(devList,cur_device_id);
		MyAppContext.makeToast(R.string.done);
		break;
	case DELETE_OK:
		// Only the upper bound is checked here; the position was range-checked when the long-click
		// chose it.
		if(mToDelIndex <devList.size()) {
			DeviceSensor dev = devList.get(mToDelIndex);
			SqlSensor sql_ = new SqlSensor(MyAppContext.getInstance(),MyAppContext.getInstance().getLoginUserId());
			sql_.deleteSensor(dev,cur_device_id);
			devList.remove(mToDelIndex);
			adapter.notifyDataSetChanged();
		}
		break;
	case DELETE_FAIL_REASON:
		int reason = msg.getData().getInt("reason");
		String mesString = msg.getData().getString("message");
		showDeleteError(reason, mesString);
		break;
	case LAN_MESSAGE: {
		int commandId = msg.getData().getInt("cmd");
		// Only command 2 is acted on, and only while this page is showing or the add activity is
		// open.
		if(commandId==2) {
			if (isInAddnewActivity||!isPaused) { //本页页面已显示
				showNoticeDialog();
			}
		}
		break;
	}
	}
	}

	private void showNoticeDialog() {
		// Rebuilt when missing if a context is available; without one no dialog is shown.
		if (dialog_notice == null) {
			if(getContext()!=null)
				dialog_notice = new MyNoticeDialog(getContext());
		}
		if (dialog_notice!=null) {
			dialog_notice.setTitle(getString(R.string.notice));
			dialog_notice.setContent(getString(R.string.notice_new_zone));
			dialog_notice.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
				@Override
				public void onOkClicked() {
					askSensorListCrc();
				}

				@Override
				public void onCancelClicked() {

				}

				@Override
				public void onMiddleClicked() {

				}
			});
			dialog_notice.show();
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both request codes reload the list from the database whatever resultCode is, so edits
		// and additions saved by the activity appear.
		switch (requestCode) {
			case REQUEST_CODE_EDIT_SENSOR: {
				SqlSensor sql = new SqlSensor(getContext(), MyAppContext.getInstance().getLoginUserId());
				devList = sql.getSensors(cur_device_id);
				adapter.setData(devList);
				adapter.notifyDataSetChanged();
			}
			break;

			case REQUEST_CODE_ADD_SENSOR:
				SqlSensor sql = new SqlSensor(getContext(), MyAppContext.getInstance().getLoginUserId());
				devList = sql.getSensors(cur_device_id);
				adapter.setData(devList);
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
		}
	}
}

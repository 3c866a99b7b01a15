/*
 * Shows the peripherals attached to the current node and keeps that list matched to the node.
 * onCreate loads the list from the local SQL store, then asks the node for a checksum with command
 * 160. If the checksum differs from the stored one, the list is fetched page by page with command
 * 138. Replies arrive in onSendCmdAnswer, which turns them into handler codes; onHandleMessage
 * then updates devList, the adapter and the database. devList, tmpdevlist, newCrc and
 * todelete_index carry state from a command reply to its handler step. Long clicks delete one
 * device or all devices, and the add button either starts sensor learning or opens
 * EditDeviceActivity.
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
import com.melnevik.smart.broadcast.TsvBroadcastReceiver;
import com.melnevik.smart.data.DeviceCap;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.HostInfo;
import com.melnevik.smart.data.OperationError;
import com.melnevik.smart.sql.HostDatabase;
import com.melnevik.smart.sql.SqlFeatureValue;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.xmlparser.JsonParserError;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class DeviceListActivity extends BaseActivity implements View.OnClickListener,MyListView.OnLoadListener,MyListView.OnRefreshListener,DeviceListAdapterA.IOnOffClickedListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener, TsvBroadcastReceiver.IonNewSensorDeviceListener{
	MyListView listview = null;
	DeviceListAdapterA adp;
	List<DeviceSensor> devList = new ArrayList<DeviceSensor>();
	List<DeviceSensor> tmpdevlist = null;
	private static final int ACTIVITY_CODE_EDIT_DEV = 1;
	private static final int ACTIVITY_CODE_ADD_DEV = 2;
	private static final int ACTIVITY_INFRARED_TRANSCODER = 3;
	private static final int ACTIVITY_CONTROLLER_AIRCONDITION = 4;
	/**
	 * Sets both the list view's page size and the width of each index range requested during sync,
	 * so the two stay equal.
	 */
	private final int PAGE_SIZE = 10;
	/**
	 * Codes posted from onSendCmdAnswer to the handler and dispatched in onHandleMessage; each
	 * names the outcome of a command reply.
	 */
	private final static int START_SYNC_DEVLIST = 0;
	private final static int SYNC_DEVLIST_DONE = 1;
	private final static int SYNC_DEVLIST_ING = 2;
	private final static int NO_NEED_SYNC = 3;
	private final static int OPERATION_FAIL = 4;
	private final static int OPERATION_OK = 5;
	private final static int OPERATION_FAIL_FORMAT_ERR = 6;
	private final static int NEED_REFRESH = 7;
	private final static int DELETE_OK = 8;
	private final static int DELETE_FAIL_REASON = 9;
	/**
	 * lastCrc is the checksum stored in SqlFeatureValue for this node; newCrc is the one just
	 * reported by the node, and it is saved only after a full sync finishes.
	 */
	private String lastCrc = null;
	private String newCrc = null;
	/**
	 * Captured once in onCreate and used as the key for every SqlPeripheral read and write, so a
	 * node change while this screen is open is not picked up.
	 */
	private String cur_device_id = null;
	private MyNoticeDialog dialog_notice;
	MyNoticeDialog canceldialog;
	boolean isRefreshing = false;
	private TextView tv_backtolast = null;
	private TextView tv_add = null;
	private TextView tv_scene = null;
	private TextView tv_ifttt = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_relay_relevant);
		dialog_notice = new MyNoticeDialog(this);
		tv_backtolast = (TextView) this.findViewById(R.id.backtolast);
		tv_add = (TextView) this.findViewById(R.id.addnew);
		tv_scene = (TextView)this.findViewById(R.id.tv_sceneenter);
		tv_ifttt = (TextView)this.findViewById(R.id.tv_ifttt);
		tv_backtolast.setOnClickListener(this);
		tv_ifttt.setOnClickListener(this);
		tv_add.setOnClickListener(this);
		tv_scene.setOnClickListener(this);
		listview = (MyListView)this.findViewById(R.id.lv_devicelist);
		listview.setPageSize(PAGE_SIZE);
		listview.setOnLoadListener(this);
		listview.setRefreshEnable(false);
		listview.setOnItemClickListener(this);
		listview.setOnItemLongClickListener(this);

		// With no current node, cur_device_id stays null and initDeviceList returns early, leaving
		// adp unset.
		if(MyAppContext.getInstance().getCurrentNode()!=null)
		{
			cur_device_id = MyAppContext.getInstance().getCurrentNode().getGUID();
		}
		// The receiver keeps a single listener, so onDestroy clears it to stop callbacks reaching
		// this finished activity.
		TsvBroadcastReceiver.setNewSensorDeviceListener(this);
		initDeviceList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TsvBroadcastReceiver.setNewSensorDeviceListener(null);
	}

	/**
	 * Shows the cached list straight away from the database, then starts the checksum check that
	 * may replace it.
	 */
	private void initDeviceList(){
		if(MyAppContext.getInstance().getCurrentNode()==null){
			return;
		}
		SqlPeripheral sql = new SqlPeripheral(this, MyAppContext.getInstance().getLoginUserId());
		devList = sql.getPeripherals(cur_device_id);

		adp = new DeviceListAdapterA(this);
		adp.setData(devList);
		adp.setOnOffClickedListener(this);
		listview.setAdapter(adp);
		askDeviceListCrc();
	}

	void askDeviceListCrc()
	{
		sendXmlCmd(160,160, "");
	}

	/**
	 * start and end are the inclusive index range to fetch; the first request uses 1 to PAGE_SIZE,
	 * so indices start at 1.
	 */
	private void askDeviceList(int start,int end)
	{
		String json = JsonParserPeripheralList.buildAskPeripheralList(138,start,end);
		sendXmlCmd(138, 138, json);
	}

	private void cancelLearning()
	{
		sendXmlCmd(163,163, "");
	}

	/**
	 * Kept in a field so onNewSensorDevice can dismiss it when learning succeeds; its single
	 * button sends command 163 to stop learning.
	 */
	private void showWaitDialog()
	{
		canceldialog = new MyNoticeDialog(this);
		canceldialog.setTitle(getString(R.string.confirm));
		canceldialog.setContent(getString(R.string.islearningsensor));
		canceldialog.setOnlyOkButton();
		canceldialog.setButtonText(getString(R.string.cancel),"");
		canceldialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {

			@Override
			public void onOkClicked() {
				cancelLearning();
			}

			@Override
			public void onMiddleClicked() {

			}

			@Override
			public void onCancelClicked() {

			}
		});
		canceldialog.show();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.addnew:
			HostDatabase sql = new HostDatabase();
			if(MyAppContext.getInstance().getCurrentNode()==null){
				MyAppContext.makeToast(R.string.no_device);
				return;
			}
			// When offline only a toast is shown, so no command is sent and no screen opens.
			if(!MyAppContext.getInstance().getCurrentNode().isOnline()){
				MyAppContext.makeToast(R.string.offline);
			}
			else{
				// Double quotes are stripped from the GUID before the host record lookup, so the
				// stored key is matched without them.
				HostInfo info = sql.getHostRecord(this,MyAppContext.getInstance().getCurrentNode().getGUID().replaceAll("\"", ""));
				
				
				// A non-zero rf_type decides the add path through DeviceCap: 2.4G or 868 support
				// starts on-node learning with command 157 and a wait dialog, and any other radio
				// opens the manual add screen.
				if(info!=null && info.getRf_type()!=0){
					DeviceCap cap = new DeviceCap(info.getRf_type());
					if(cap.has2DOT4G()||cap.has868()){
						sendXmlCmd(157,157,"");
						showWaitDialog();
					}else{
						Intent intent = new Intent(this, EditDeviceActivity.class);
						intent.putExtra("mode", "ADD_MODE");
						startActivityForResult(intent, ACTIVITY_CODE_ADD_DEV);
					}
				}else{
					// With rf_type zero, only one product type string starts learning; any other
					// product, or a missing host record, falls back to the manual add screen.
					if(info!=null){
						if(info.getProduct_type().equals("TSV011-2")){
							sendXmlCmd(157,157,"");
							showWaitDialog();
						}else{
							Intent intent_add = new Intent(this, EditDeviceActivity.class);
							intent_add.putExtra("mode", "ADD_MODE");
							startActivityForResult(intent_add, ACTIVITY_CODE_ADD_DEV);
						}
					}else{
						Intent intent_add = new Intent(this, EditDeviceActivity.class);
						intent_add.putExtra("mode", "ADD_MODE");
						startActivityForResult(intent_add, ACTIVITY_CODE_ADD_DEV);
					}
				}
			}
			break;

		case R.id.backtolast:
			this.finish();
			break;

		case R.id.tv_ifttt:
			Intent inte = new Intent(this, IfthenActivity.class);
			this.startActivity(inte);
			break;
			
		case R.id.tv_sceneenter:
			Intent intent = new Intent(this,SceneListActivity.class);
			this.startActivity(intent);
			break;
		default:
			break;
		}

	}

	@Override
	public void onLoad() {
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onSendCmdAnswer(int errno,String deviceId,String extra_info,short message_id,short subid) {
		switch(message_id){
		// Checksum reply: a null parse result counts as a failure; otherwise a match skips sync
		// only when the stored value is non-empty, so an empty stored checksum always forces a
		// full fetch.
		case 160:
			if(errno==0){

				JsonParserPeripheralList p = new JsonParserPeripheralList();
				newCrc = p.parserCrc(extra_info, 1);
				SqlFeatureValue sqlnumber = new SqlFeatureValue(this, MyAppContext.getInstance().getLoginUserId());
				lastCrc = sqlnumber.getValue(MyAppContext.getInstance().getCurrentNode().getGUID(), SqlFeatureValue.DEVICE_VALUE);
				Log.i("json", "lastcrc="+lastCrc+" newCrc="+newCrc);
				if(newCrc==null)
				{
					Message msg = new Message();
					msg.what = OPERATION_FAIL;
					msg.arg1 = errno;
					handler.sendMessage(msg);
					return;
				}
				if(lastCrc.equalsIgnoreCase(newCrc)&& !lastCrc.equals("")){
					handler.sendEmptyMessage(NO_NEED_SYNC);
				}else{
					handler.sendEmptyMessage(START_SYNC_DEVLIST);
				}
			}else{
				Message msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = errno;
				handler.sendMessage(msg);
			}
			break;
		// Page reply: the parsed page is held in tmpdevlist until the handler appends it. Example
		// with sum 25 and pages of 10: index 1 count 10 gives 11 < 26, so ask 11..20; index 11
		// gives 21 < 26, so ask 21..30; index 21 count 5 gives 26, not below 26, so the sync is
		// done.
		case 138:
			if(errno==0){

				JsonParserPeripheralList json = new JsonParserPeripheralList();
				try {
					tmpdevlist = json.parserPeripheralList(extra_info);
					int sum = json.getSumCount();
					int index = json.getStartIndex();
					int count = json.getCount();
					Log.i("json", "size="+tmpdevlist.size());
					// The next request starts at index+count, passed to the handler in arg2 with
					// the total in arg1.
					if(index+count<sum+1)
					{
						Message msg = new Message();
						msg.what = SYNC_DEVLIST_ING;
						msg.arg1 = sum;
						msg.arg2 = index+count;
						handler.sendMessage(msg);
					}else{
						handler.sendEmptyMessage(SYNC_DEVLIST_DONE);
					}
				}catch(Exception ex){
					ex.printStackTrace();
					handler.sendEmptyMessage(OPERATION_FAIL_FORMAT_ERR);
					return;
				}
			}else{
				Message msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = errno;
				handler.sendMessage(msg);
			}
			break;
		case 163:
			handler.sendEmptyMessage(OPERATION_OK);
			break;

		case 157:
			if(errno==0){
				handler.sendEmptyMessage(OPERATION_OK);
			}else{
				handler.sendEmptyMessage(OPERATION_FAIL);
			}
			break;

		// Single-device delete replies for both command variants end here. A reply text starting
		// with "error[" is turned into a JSON array by replacing that prefix with "[", then parsed
		// into a reason, a type and an index for the failure dialog.
		case 136:
		case 239:
			if(errno ==0){
				Message msg = new Message();
				msg.what = DELETE_OK;
				if(extra_info!=null) {
					if(extra_info.startsWith("error[")){
						String str = extra_info.replace("error[", "[");
						OperationError err;
						try {
							// The code is switched before parsing, so a JSONException still posts
							// DELETE_FAIL_REASON but with no data bundle.
							msg.what = DELETE_FAIL_REASON;
							err = JsonParserError.getErrMessage(str);
							Bundle b = new Bundle();
							b.putString("message", err.toString());
							b.putInt("reason", err.nReason);
							b.putInt("type", err.nType);
							b.putInt("index", err.nNumber);
							msg.setData(b);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					handler.sendMessage(msg);
				}
			}else{
				Message msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = errno;
				handler.sendMessage(msg);
			}
			break;

		case 137:
			if(errno==0){
				Message msg = new Message();
				msg.what = OPERATION_OK;
				handler.sendMessage(msg);
			}else{
				Message msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = errno;
				handler.sendMessage(msg);
			}
			break;

		// Command 203 is the delete-all request; on success the whole list is checked again
		// through the checksum rather than cleared here.
		case 203:
			if(errno==0){
				handler.sendEmptyMessage(NEED_REFRESH);
			}else{
				Message msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = errno;
				handler.sendMessage(msg);
			}
			break;
		default :
			break;
		}
	}

	@Override
	public void onHandleMessage(Message msg) {	
		switch(msg.what)
		{
		// Clears the visible list before the first page is requested, since each later page is
		// appended to devList.
		case START_SYNC_DEVLIST:
			devList.clear();
			adp.notifyDataSetChanged();
			MyAppContext.makeToast(R.string.needsyncdevicelist);
			askDeviceList(1, PAGE_SIZE);
			break;

		case SYNC_DEVLIST_ING:
			devList.addAll(tmpdevlist);
			adp.notifyDataSetChanged();
			askDeviceList(msg.arg2,msg.arg2+PAGE_SIZE-1);
			break;

		// Only here is the new checksum stored and the database list replaced, so a failed or
		// partial sync leaves the stored checksum unchanged and the next check fetches again.
		case SYNC_DEVLIST_DONE:
			listview.onLoadComplete();
			listview.setResultSize(1);
			devList.addAll(tmpdevlist);
			adp.notifyDataSetChanged();

			//更新数据库里的crc
			SqlFeatureValue sqlnumber = new SqlFeatureValue(this, MyAppContext.getInstance().getLoginUserId());
			sqlnumber.updateValue(MyAppContext.getInstance().getCurrentNode().getGUID(), SqlFeatureValue.DEVICE_VALUE, newCrc);

			//更新数据库里的设备列表
			SqlPeripheral sql = new SqlPeripheral(this, MyAppContext.getInstance().getLoginUserId());
			sql.resetPeripherals(devList,cur_device_id);

			MyAppContext.makeToast(R.string.done);
			break;
		case NO_NEED_SYNC:
			listview.onLoadComplete();
			listview.setResultSize(1);
			MyAppContext.makeToast(R.string.done);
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
		case NEED_REFRESH:
			askDeviceListCrc();
			break;
		case DELETE_OK:
			// todelete_index was set when the user confirmed the delete; the reply carries no
			// position of its own.
			DeviceSensor dev = devList.get(todelete_index);
			devList.remove(todelete_index);
			SqlPeripheral s = new SqlPeripheral(this, MyAppContext.getInstance().getLoginUserId());
			s.deletePeripheral(dev, cur_device_id);
			adp.notifyDataSetChanged();
			break;
		case DELETE_FAIL_REASON:
			// Reason 1 is the only reason that, once confirmed in showDeleteError, starts a new
			// checksum check.
			int reason = msg.getData().getInt("reason");
			String info = msg.getData().getString("message");
			showDeleteError(reason,info);
			break;
		default:
			break;
		}
	}
	/**
	 * Shown after learning succeeds; confirming it runs the checksum check, which fetches the list
	 * again because the node's list has changed.
	 */
	private void showNoticeDialog()
	{
		dialog_notice.setTitle(getString(R.string.notice));
		dialog_notice.setContent(getString(R.string.notice_new_zone));
		dialog_notice.setOnResultGet(new MyNoticeDialog.IOnResultListener() {

			@Override
			public void onOkClicked() {
				askDeviceListCrc();
			}

			@Override
			public void onMiddleClicked() {

			}

			@Override
			public void onCancelClicked() {

			}
		});
		dialog_notice.show();
	}

	/**
	 * @describe 删除失败的提示
	 * @param reason
	 * @param message
	 */
	private void showDeleteError(int reason, String message) {
		MyNoticeDialog dialog = new MyNoticeDialog(this);
		dialog.setTitle(getString(R.string.confirm));
		dialog.setOnlyOkButton();
		dialog.setContent(message);
		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
			@Override
			public void onOkClicked() {
				if(reason==1){
					askDeviceListCrc();
				}
			}
			@Override
			public void onMiddleClicked() {

			}
			@Override
			public void onCancelClicked() {

			}
		});
		dialog.show();
	}

	/**
	 * 跳转到相应的设备页面
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The device type picks the target screen; the layout extra is looked up from type and
		// subType in the shared device type table.
		DeviceSensor dev = (DeviceSensor) adp.getItem(position);
		Log.i("devicelist", "onItemClick pos="+position+" dev="+dev);

		if(dev!=null){
			if(dev.type==140||dev.type==141||dev.type==142||dev.type==143||dev.type==144){//双向通讯设备
				Intent intent = new Intent(this, FitDeviceTypeBidirectionalActivity.class);
				intent.putExtra("devicetype", dev.type);
				intent.putExtra("devicelayout", MyAppContext.device_type_list.getLayoutType(dev.type,dev.subType));
				intent.putExtra("deviceid", dev.index);
				intent.putExtra("devicename", dev.name);
				startActivity(intent);
			}else if (dev.type==145) {//红外心转发器

				Intent intent = new Intent(this, InfraredTranscoderActivity.class);
				intent.putExtra("devNo", dev.index);
				// This screen and the air-conditioner screen are started for a result so the list
				// is reloaded from the database when they return.
				startActivityForResult(intent, ACTIVITY_INFRARED_TRANSCODER);

			}else if (dev.type==133) {//空调控制器

				Intent intent = new Intent(this, ControllerAirconditionActivity.class);
				intent.putExtra("device", dev);
				startActivityForResult(intent, ACTIVITY_CONTROLLER_AIRCONDITION);

			}else{
				Intent intent = new Intent(this, FitDeviceTypeActivity.class);
				intent.putExtra("devicetype", dev.type);
				intent.putExtra("devicelayout", MyAppContext.device_type_list.getLayoutType(dev.type,dev.subType));
				intent.putExtra("deviceid", dev.index);
				intent.putExtra("devicename", dev.name);
				startActivity(intent);
			}
		}
	}



	private int todelete_index;
	/**
	 * An index at or beyond devList.size() sends nothing; types 133 and 135 use command 239 and
	 * all others use 136, and both replies go to the same delete branch.
	 */
	private void deleteDevice(int index)
	{
		if(index<devList.size())
		{
			DeviceSensor dev = devList.get(index);
			if(dev.type==133||dev.type==135){//133、135类型的设备使用单独的删除命令
				sendXmlCmd(239, 239, JsonParserPeripheralList.buildDelSingleDeviceJson(239, dev));
			}else{
				sendXmlCmd(136,136,
						JsonParserPeripheralList.buildDelSingleDeviceJson(136,dev));
			}
		}
	}

	private void sendDeleteAllDevice()
	{
		sendXmlCmd(203, 203, "");
	}

	/**
	 * Asks for confirmation before sending command 203, which targets every device on the node.
	 */
	private void deleteAllDevice()
	{
		MyNoticeDialog dialog = new MyNoticeDialog(this);
		dialog.setTitle(getString(R.string.title_areyousure));
		dialog.setContent(getString(R.string.content_delete_all));
		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {

			@Override
			public void onOkClicked() {
				sendDeleteAllDevice();
			}

			@Override
			public void onMiddleClicked() {

			}

			@Override
			public void onCancelClicked() {

			}
		});
		dialog.show();
	}



	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {

		// Positions outside devList, such as header or footer rows the list view may add, are
		// consumed without a dialog.
		if(position >=devList.size()||position<0)
			return true;
		MyNoticeDialog dialog = new MyNoticeDialog(this);
		dialog.setTitle(getString(R.string.title_areyousure));
		dialog.setContent(getString(R.string.sure_delete));
		// The three buttons map to onOkClicked for a single delete, onMiddleClicked for delete all
		// and onCancelClicked for no action.
		dialog.setThreeButtons(getString(R.string.confirm),getString(R.string.deleteall),getString(R.string.cancel));
		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {

			@Override
			public void onOkClicked() {
				// Stored in a field when the delete is confirmed, because the delete reply
				// handler needs the position after the dialog closes.
				todelete_index = position;
				deleteDevice(todelete_index);
			}

			@Override
			public void onMiddleClicked() {
				deleteAllDevice();
			}

			@Override
			public void onCancelClicked() {

			}
		});
		dialog.show();
		return true;
	}

	@Override
	public void onEditClicked(int index, View view) {
		Log.d("ccc", "onEditClicked:index "+index);
		Intent intent = new Intent(this, EditDeviceActivity.class);
		intent.putExtra("mode", "EDIT_MODE");
		intent.putExtra("index", index);
		startActivityForResult(intent, ACTIVITY_CODE_EDIT_DEV);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		// Edit results are not read from the Intent: the list is reloaded from the database,
		// whatever the result code.
		case ACTIVITY_CODE_EDIT_DEV:
			SqlPeripheral sql = new SqlPeripheral(this, MyAppContext.getInstance().getLoginUserId());
			devList = sql.getPeripherals(cur_device_id);
			adp.setData(devList);
			if(adp!=null){
				adp.notifyDataSetChanged();
			}
			break;
		// Adding appends the returned device and also inserts it into the database, so the cache
		// matches the list without a new sync.
		case ACTIVITY_CODE_ADD_DEV:
			if(data!=null)
			{
				DeviceSensor dev = data.getParcelableExtra("device");
				devList.add(dev);
				SqlPeripheral s = new SqlPeripheral(this, MyAppContext.getInstance().getLoginUserId());
				s.insertPeripheral(dev, cur_device_id);
				adp.setData(devList);
				if(adp!=null){
					adp.notifyDataSetChanged();
				}
			}
			break;
		case ACTIVITY_INFRARED_TRANSCODER:
			SqlPeripheral sqlPeripheral = new SqlPeripheral(this, MyAppContext.getInstance().getLoginUserId());
			// The old list object is cleared and then replaced by a fresh database read before it
			// is handed back to the adapter.
			devList.clear();
			devList = sqlPeripheral.getPeripherals(cur_device_id);
			Log.d("debug", "onActivityResult: "+devList);
			adp.setData(devList);
			if(adp!=null){
				adp.notifyDataSetChanged();
			}
			break;
		case ACTIVITY_CONTROLLER_AIRCONDITION:
			if(MyAppContext.getInstance().getCurrentNode()!=null)
			{
				SqlPeripheral s = new SqlPeripheral(this, MyAppContext.getInstance().getLoginUserId());
				devList = s.getPeripherals(cur_device_id);

				adp.setData(devList);
				adp.notifyDataSetChanged();
			}
			break;
		default:break;
		}
	}

	/**
	 * 接收到添加传感器设备的广播
	 */
	@Override
	public void onNewSensorDevice(int cmd,int devNo, String infoType,String productType ,boolean isSuccess) {
		Log.i("broadcast", "onNewSensorDevice dismiss dialog");
		// The wait dialog is closed only on success, and only if it is still open; a failure shows
		// a toast and leaves it open so the user can still cancel learning.
		if(canceldialog!=null && isSuccess)
		{
			canceldialog.dismiss();
			canceldialog = null;
			showNoticeDialog();
			MyAppContext.makeToast(R.string.ok);
		}
		else if(!isSuccess)
		{
			MyAppContext.makeToast(R.string.fail);
		}
	}
}

/*
 * Lets the user add a new sub-detector or edit a stored one by mapping a DeviceSensor's name, line
 * status, flag bits, type and subtype onto form widgets and back. onCreate picks the mode from the
 * "detectorDataIndex" extra (-1 means add), then loads or builds zoneDetectorData and calls
 * updateView to fill the form. Save reads the form through getDataFromView into tempZoneData and
 * sends command 156 to add or 103 to edit. onSendCmdAnswer turns each reply into a handler message
 * that onHandleMessage acts on. After a successful add, a wait dialog stays up until
 * onNewSensorDevice reports the result or the user sends command 163 through it.
 */
package com.melnevik.smart.activitys;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.broadcast.TsvBroadcastReceiver;
import com.melnevik.smart.data.DeviceAttr;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.sql.SqlSensor;
import com.melnevik.smart.widgets.CustomerSpinner;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smart.widgets.MyTextEntryDialog;
import com.melnevik.smart.xmlparser.JsonParserAreaList;

import java.util.ArrayList;
import java.util.List;

import tsvClient.pkg.clientJNI;

public class SubDetectorSettingActivity extends BaseActivity implements View.OnClickListener,clientJNI.IDispatchTextAnswerListener,TsvBroadcastReceiver.IonNewSensorDeviceListener{
	Context context = null;
	static final int	ADD_MODE	= 0;
	static final int	EDIT_MODE	= 1;
	/**
	 * Starts as EDIT_MODE and switches to ADD_MODE only when the index extra is -1; it also
	 * decides which type list both spinners are built from.
	 */
	private int mmode = EDIT_MODE;
	/**
	 * Position of the edited sensor in the list SqlSensor.getSensors returns for the current node;
	 * SET_SENSOR_OK uses it again to find the row to update.
	 */
	private int mindex;
	/**
	 * The sensor shown when the form opens: the stored row in edit mode, a new object with
	 * defaults in add mode. Its index is copied into every sensor built from the form.
	 */
	private DeviceSensor zoneDetectorData = null;
	/**
	 * Built from the form on save and kept so the later callbacks, the password dialog and
	 * SET_SENSOR_OK, can read it after the send.
	 */
	private DeviceSensor tempZoneData = null;
	private EditText ed_detector_name = null;
	private RadioGroup rg_linetype = null;
	private RadioButton rb_24hours = null;
	private RadioButton rb_1stline = null;
	private RadioButton rb_2ndline = null;
	private CheckBox cb_alarmdelay = null;
	private CheckBox cb_joinlinkage = null;
	private CheckBox cb_detectdoor = null;
	private CheckBox cb_doorchime = null;
	private CheckBox cb_independentzone = null;
	private CustomerSpinner spinner_sensortype = null;
	private CustomerSpinner spinner_subsensortype = null;

	private LinearLayout ll_subsensortype = null;
	private LinearLayout detector_attr_1 = null;

	private TextView tv_backtolast = null;
	private TextView tv_save = null;
	private TextView tv_title = null;
	/**
	 * Last type-spinner position handled; the selection listener ignores a position equal to it.
	 * It starts at 0.
	 */
	private int lasttypeindex;
	/**
	 * Type from the "defaultDevice" extra; 0 lets the user choose, and any other value fixes the
	 * type in add mode.
	 */
	private int mFixedType;

	/**
	 * Message codes posted by onSendCmdAnswer and handled in onHandleMessage.
	 */
	private static final int		ADD_SENSOR_FAIL				= 1;
	private static final int		ADD_SENSOR_OK				= 2;
	private static final int		SET_SENSOR_OK				= 3;
	private static final int		SET_SENSOR_FAIL				= 4;
	private static final int		CANCEL_LEARN_OK				= 5;
	private static final int		CANCEL_LEARN_FAIL			= 6;
	MyNoticeDialog canceldialog;
	MyProgressDialog progressdialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.detector_sub_layout);
		context = this;
		appcontext=MyAppContext.getInstance();
		((MyAppContext)getApplication()).setCurrentActivity(this);
		// Routes new-sensor broadcasts to onNewSensorDevice; onDestroy clears the listener again.
		TsvBroadcastReceiver.setNewSensorDeviceListener(this);
		ed_detector_name = (EditText) findViewById(R.id.ed_detector_name);
		rg_linetype = (RadioGroup) findViewById(R.id.rg_linetype);
		rb_24hours = (RadioButton) findViewById(R.id.rb_defence_24hour);
		rb_1stline = (RadioButton) findViewById(R.id.rb_defence_1stline);
		rb_2ndline = (RadioButton) findViewById(R.id.rb_defence_2ndline);
		cb_alarmdelay = (CheckBox) findViewById(R.id.cb_alarmdelay);
		cb_joinlinkage = (CheckBox) findViewById(R.id.cb_joinlinkage);
		cb_detectdoor = (CheckBox) findViewById(R.id.cb_detectdoor);
		cb_doorchime = (CheckBox) findViewById(R.id.cb_doorchime);
		cb_independentzone = (CheckBox) findViewById(R.id.cb_independentzone);
		spinner_sensortype = (CustomerSpinner) findViewById(R.id.spinner_sensortype);
		spinner_subsensortype = (CustomerSpinner) findViewById(R.id.spinner_subsensortype);
		ll_subsensortype = (LinearLayout) findViewById(R.id.ll_subsensortype);
		detector_attr_1 = (LinearLayout) findViewById(R.id.detector_attr_1);
		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		tv_save = (TextView) findViewById(R.id.save);
		tv_title = (TextView) findViewById(R.id.tv_title);

		tv_backtolast.setOnClickListener(this);
		tv_save.setOnClickListener(this);
		cb_doorchime.setOnClickListener(this);
		cb_independentzone.setOnClickListener(this);
		Bundle data = getIntent().getExtras();
		// Bundle.getInt returns 0 when the key is absent, which selects edit mode for the first
		// stored sensor.
		mindex = data.getInt("detectorDataIndex");
		if (mindex == -1) {
			mmode = ADD_MODE;
			tv_save.setText(R.string.addnew);
			tv_title.setText(R.string.newsensor);
		}
		mFixedType = data.getInt("defaultDevice");
		ArrayList<String> list_sensortypes = null;
		// Edit mode lists all sensor types, add mode only wireless ones. refreshSubTypeSelector
		// repeats this choice.
		if(mmode == EDIT_MODE)
		{
			list_sensortypes = MyAppContext.device_type_list.getAllSensorTypeNames();
		}
		else
		{
			list_sensortypes = MyAppContext.device_type_list.getWirelessSensorTypeNames();
		}
		// The first subtype list belongs to the first type, matching the type spinner's default
		// position 0.
		ArrayList<String> list_subsensortypes = MyAppContext.device_type_list.
				getDeviceSensorSubType(list_sensortypes.get(0));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, list_sensortypes);
        spinner_sensortype.setList(list_sensortypes);
		spinner_sensortype.setAdapter(adapter);
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, list_subsensortypes);
		spinner_subsensortype.setList(list_subsensortypes);
	    spinner_subsensortype.setAdapter(adapter1);
		spinner_sensortype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Example: updateView sets lasttypeindex to 3 before selecting position 3, so the
				// callback for 3 returns here and the stored name stays. A user pick of 5 stores
				// 5, replaces the name with the type name, and rebuilds the subtypes with nothing
				// preselected.
				if (lasttypeindex != position)
				{
					lasttypeindex = position;
				}
				else
				{
					return;
				}
				String temp = (String)parent.getAdapter().getItem(position);
				ed_detector_name.setText(temp);
				refreshSubTypeSelector(null);
				setSubTypeVisibility();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		//如果是修改子探头
		if(mmode == EDIT_MODE)
		{
     		// Both selectors are locked in edit mode; only type 126 re-enables the subtype
     		// spinner.
     		spinner_subsensortype.setEnabled(false);
     		spinner_sensortype.setEnabled(false);
  			//从数据库提取对应的子探头
  			SqlSensor sqlSensor = new SqlSensor(this, MyAppContext.getInstance().getLoginUserId());
  			List<DeviceSensor> devlist = sqlSensor.getSensors(MyAppContext.getInstance().getCurrentNode().getGUID());
  			// When mindex is past the end of the stored list the activity finishes, and
  			// zoneDetectorData stays null, so updateView is skipped below.
  			if(devlist.size()>mindex)
  			{
  				zoneDetectorData = devlist.get(mindex);
  				if(zoneDetectorData.type == 126)
  				{
  					spinner_subsensortype.setEnabled(true);
  				}
  			}
  			else
  				finish();
			
		}
		else
		{
			zoneDetectorData = new DeviceSensor();
			// New sensors start with bit 0x01 set, shown as the join-linkage box, and line status
			// 2, shown as the first-line button.
			zoneDetectorData.userFlag |= 0x01;
			zoneDetectorData.setLineStatus(0x02);
			if(mFixedType != 0)
			{
				zoneDetectorData.type = mFixedType;
				zoneDetectorData.name = MyAppContext.device_type_list.getNameByType(zoneDetectorData.type);
				spinner_sensortype.setEnabled(false);
				// For fixed type 0x0F the detector_attr_1 block is hidden.
				if(mFixedType == 0x0F)
				{
					detector_attr_1.setVisibility(View.GONE);
				}
				if(mFixedType == 126)
				{
					spinner_subsensortype.setEnabled(true);
				}
			}
			else
			{
				// Without a fixed type the form starts at type 1 with the door detector name.
				zoneDetectorData.type = 1;
				zoneDetectorData.name = getString(R.string.detector_door);
			}
		}
		if (zoneDetectorData != null) {
			updateView();
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		TsvBroadcastReceiver.setNewSensorDeviceListener(null);
		super.onDestroy();
	}

	/**
	 * Copies zoneDetectorData into the widgets. Line status 1, 2 and 3 check the 24-hour,
	 * first-line and second-line buttons, and any other value falls back to 24-hour. Each userFlag
	 * bit from 0x01 to 0x10 drives one checkbox, the reverse of getDataFromView.
	 */
	private void updateView() {
		ed_detector_name.setText(zoneDetectorData.name);
		switch (zoneDetectorData.getLineStatus()) {
		case 1:
			rb_24hours.setChecked(true);
			break;
		case 2:
			rb_1stline.setChecked(true);
			break;
		case 3:
			rb_2ndline.setChecked(true);
			break;
		default:
			rb_24hours.setChecked(true);
			break;
		}
		cb_joinlinkage.setChecked((zoneDetectorData.userFlag & 0x01) != 0);
		cb_alarmdelay.setChecked((zoneDetectorData.userFlag & 0x02) != 0);
		cb_detectdoor.setChecked((zoneDetectorData.userFlag & 0x04) != 0);
		cb_doorchime.setChecked((zoneDetectorData.userFlag & 0x08) != 0);
		cb_independentzone.setChecked((zoneDetectorData.userFlag & 0x10) != 0);
		// For types other than 126, the type spinner moves to the matching name and the subtype
		// list is rebuilt with the stored subtype preselected. Type 126 only rebuilds the subtype
		// list and leaves the subtype row's visibility as it is.
		if (zoneDetectorData.type != 126)
		{
			int count = spinner_sensortype.getAdapter().getCount();
			int j;
			String typename = MyAppContext.device_type_list.getNameByType(zoneDetectorData.type);
			String subtypename = MyAppContext.device_type_list.getSubTypeName(zoneDetectorData.type

					, zoneDetectorData.subType);
			// If no entry matches typename, the type spinner keeps its current position.
			for (j = 0; j < count; j++) {
				if (spinner_sensortype.getAdapter().getItem(j).equals(typename)) {
					lasttypeindex = j;
					spinner_sensortype.setSelection(j);
					break;
				}
			}
			refreshSubTypeSelector(subtypename);
			setSubTypeVisibility();
		}
		else
		{
			String subtypename = MyAppContext.device_type_list.getSubTypeName(zoneDetectorData.type, 
					zoneDetectorData.subType);
			refreshSubTypeSelector(subtypename);
		}
	}

	/**
	 * Hides the subtype row when the current subtype list has one entry or none, since there is
	 * nothing to choose.
	 */
	private void setSubTypeVisibility()
	{
		int count = spinner_subsensortype.getAdapter().getCount();
		if(count <= 1)
		{
			Log.i("sensor","spinner_sensortype.setVisibility GONE");
			ll_subsensortype.setVisibility(View.GONE);
		}
		else
		{
			Log.i("sensor","spinner_sensortype.setVisibility VISIBLE");
			ll_subsensortype.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Builds a fresh DeviceSensor from the widgets, carrying over only index from
	 * zoneDetectorData. Interface fields come from the DeviceAttr for the chosen type and subtype
	 * and are left unset when none is found. Example: with join-linkage and door chime checked,
	 * userFlag is 0x01 | 0x08 = 0x09.
	 */
	private DeviceSensor getDataFromView() {
		DeviceSensor data = new DeviceSensor();
		String typename = (String) spinner_sensortype.getSelectedItem();
		String subname = (String) spinner_subsensortype.getSelectedItem();
		data.type = MyAppContext.device_type_list.getTypeByName(typename);
		// Cleared so that only the checked boxes below set bits.
		data.userFlag = 0;
		data.subType = MyAppContext.device_type_list.getSubTypeByName(typename, subname);
		DeviceAttr attr = MyAppContext.device_type_list.getItemByType(data.type, data.subType);
		if(attr != null)
		{
			data.baudrate = attr.baudrate;
			data.node = attr.node;
			data.priv = attr.priv;
			data.protocol = attr.protocol;
			data.reserv = attr.interfaceReserv;
			data.rx = attr.rx;
			data.tx = attr.tx;

		}

		int id = rg_linetype.getCheckedRadioButtonId();
		// With no button checked, getCheckedRadioButtonId returns -1, which maps to line status 0.
		data.setLineStatus(getStatByRadioButtonId(id));
		String name = ed_detector_name.getText().toString();
		data.name = name;
		data.index = zoneDetectorData.index;
		if (cb_joinlinkage.isChecked())
			data.userFlag |= 0x01;
		if (cb_alarmdelay.isChecked())
			data.userFlag |= 0x02;
		if (cb_detectdoor.isChecked())
			data.userFlag |= 0x04;
		if (cb_doorchime.isChecked())
			data.userFlag |= 0x08;
		if (cb_independentzone.isChecked())
			data.userFlag |= 0x10;
		return data;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtolast:
			finish();
			break;
		case R.id.save:
			if(mmode == ADD_MODE)
				addSensor();
			else
				saveParams();
			break;
		// Door chime and independent zone exclude each other: checking one unchecks the other,
		// while unchecking one leaves the other alone.
		case R.id.cb_doorchime:
		{
			CheckBox ckbox = (CheckBox)v;
			if(ckbox.isChecked())
			{
				cb_independentzone.setChecked(false);
			}
		}
		break;
		case R.id.cb_independentzone:
		{
			CheckBox ckbox = (CheckBox)v;
			if(ckbox.isChecked())
			{
				cb_doorchime.setChecked(false);
			}
		}
		break;
		default:
			break;
		}
	}

	/**
	 * Rejects an empty name with a toast, otherwise sends command 156 with the body from
	 * buildAddSingleArea. The reply arrives in onSendCmdAnswer.
	 */
	private void addSensor() {
		tempZoneData = getDataFromView();
		if (tempZoneData.name.isEmpty()) {
			MyAppContext.makeToast(R.string.nameempty);
			return;
		}
		// type 0x0F needs a password before it is added
		if(tempZoneData.type == 0x0F)
		{
			MyTextEntryDialog dialog = new MyTextEntryDialog(this, 0, getString(R.string.notice), "");
			dialog.setDescription(getString(R.string.pleaseenterpassword));
			dialog.setTextMaxLength(10);
			dialog.setTextMode(InputType.TYPE_CLASS_NUMBER);
			dialog.setOnTextSetListener(new MyTextEntryDialog.IOnTextSetListener() {
				@Override
				public void onTextSet(int id, String content) {
					// The entered digits, at most 10, replace any priv copied from the DeviceAttr
					// before the add command is sent.
					tempZoneData.priv = content;
					sendXmlCmd(156, 156,
							JsonParserAreaList.buildAddSingleArea(156, tempZoneData));
				}
			});
			dialog.show();
		}
		else
		{
			sendXmlCmd(156, 156,
					JsonParserAreaList.buildAddSingleArea(156, tempZoneData));
		}
	}

	/**
	 * Applies the same empty-name check as addSensor, then sends command 103. The local database
	 * changes only after a successful reply.
	 */
	private void saveParams() {
		tempZoneData = getDataFromView();
		if (tempZoneData.name.isEmpty()) {
			MyAppContext.makeToast(R.string.nameempty);
			return;
		}
		sendXmlCmd(103, 103,
				JsonParserAreaList.buildSingleArea(103, tempZoneData));
	}

	/**
	 * Sends command 163 with an empty body; the reply comes back as CANCEL_LEARN_OK or
	 * CANCEL_LEARN_FAIL.
	 */
	private void cancelLearning() {
		sendXmlCmd(163, 163, "");
	}

	/**
	 * Reverse of the switch in updateView: 24-hour, first-line and second-line give 1, 2 and 3,
	 * and any other id, including -1 for no selection, gives 0.
	 */
	private int getStatByRadioButtonId(int id) {
		switch (id) {
		case R.id.rb_defence_24hour:
			return 1;
		case R.id.rb_defence_1stline:
			return 2;
		case R.id.rb_defence_2ndline:
			return 3;
		}
		return 0;
	}

	/**
	 * Touches no widgets; it maps the command type and iRet to a message for handler, so
	 * onHandleMessage does the UI work. iRet 0 counts as success for each of the three commands,
	 * and other command types are ignored.
	 */
	@Override
	public void onSendCmdAnswer(int iRet, String deviceId, final String rcvdata, short cmdType, short taskid) {
		switch(cmdType)
		{
		case 156:
			if(iRet == 0)
			{
				handler.sendEmptyMessage(ADD_SENSOR_OK);
			} 
			else
			{
				handler.sendEmptyMessage(ADD_SENSOR_FAIL);
			}
			break;
		case 103:
			if(iRet == 0)
			{
				handler.sendEmptyMessage(SET_SENSOR_OK);
			}
			else
			{
				handler.sendEmptyMessage(SET_SENSOR_FAIL);
			}
			break;
		case 163:
		{
			if(iRet == 0)
			{
				handler.sendEmptyMessage(CANCEL_LEARN_OK);
			}
			else
			{
				handler.sendEmptyMessage(CANCEL_LEARN_FAIL);
			}
		}
		break;
		default:
			break;
		}
	}

	/**
	 * Shows a dialog whose single button is labelled cancel; pressing it sends the cancel-learning
	 * command. The dialog is kept in canceldialog so onNewSensorDevice can close it.
	 */
	private void showWaitDialog() {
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
			public void onCancelClicked() {
			}
			@Override
			public void onMiddleClicked() {
			}
		});
		canceldialog.show();
	}
	
	/**
	 * Runs the UI reaction for each reply code posted by onSendCmdAnswer.
	 */
	@Override
	public void onHandleMessage(Message msg) {
		switch(msg.what){
		case ADD_SENSOR_FAIL:
			MyAppContext.makeToast(R.string.fail);
			break;
		// The local database is updated only when the stored row at mindex still has the index
		// that was sent. The stored row, with type, name and flags taken from the sent data, is
		// written back.
		case SET_SENSOR_OK:
		{
			MyAppContext.makeToast(R.string.ok);
			SqlSensor sqlSensor = new SqlSensor(this, MyAppContext.getInstance().getLoginUserId());
			List<DeviceSensor> sensorList = sqlSensor.getSensors(MyAppContext.getInstance().getCurrentNode().getGUID());
			DeviceSensor dev = sensorList.get(mindex);
			if(dev.index == this.tempZoneData.index)
			{
				dev.type = this.tempZoneData.type;
				dev.name = this.tempZoneData.name;
				dev.userFlag = this.tempZoneData.userFlag;
				sqlSensor.updateSensor(dev, MyAppContext.getInstance().getCurrentNode().getGUID());
			}
		}
		break;
		case SET_SENSOR_FAIL:
			MyAppContext.makeToast(R.string.fail);
			break;
		// The wait dialog opens only after the add command succeeds, and it stays until a
		// successful new-sensor broadcast arrives.
		case ADD_SENSOR_OK:
			showWaitDialog();
			MyAppContext.makeToast(R.string.ok);
			break;
		case CANCEL_LEARN_OK:
		{
			MyAppContext.makeToast(R.string.hascancelled);
			// After a successful cancel the activity closes.
			finish();
			break;
		}
		case CANCEL_LEARN_FAIL:
			MyAppContext.makeToast(R.string.cancelfail);
			break;
		default:
			break;
		}
	}
	/**
	 * On success with the wait dialog still open, closes the dialog and the activity. On failure
	 * it only shows a toast, so an open dialog stays and the user can still cancel. A success with
	 * no dialog open does nothing.
	 */
	@Override
	public void onNewSensorDevice(int cmd, final int index, final String devname, final String zonename, final boolean suc) {
		Log.i("broadcast","onNewSensorDevice dismiss dialog");
		if(canceldialog != null && suc){
			canceldialog.dismiss();
			canceldialog = null;
			finish();
			MyAppContext.makeToast(R.string.ok);
		}
		else if(!suc)
		{
			MyAppContext.makeToast(R.string.fail);
		}
	}

	/**
	 * Rebuilds the subtype spinner for the type at the type spinner's current position, looked up
	 * in a list chosen by mmode. That list must be the one the type spinner shows, or the position
	 * points at another type. When name matches an entry, that entry is selected; otherwise no
	 * selection is made here.
	 */
	private void refreshSubTypeSelector(String name)
	{
		Log.i("sensor","refreshSubTypeSelector name="+name);
		List<String> list_devtypes = null;
		if(mmode == EDIT_MODE)
		{
			list_devtypes = MyAppContext.device_type_list.getAllSensorTypeNames();
		}
		else
		{
			list_devtypes = MyAppContext.device_type_list.getWirelessSensorTypeNames();
		}
		int pos = spinner_sensortype.getSelectedItemPosition();
		List<String>list_devsubtypes = MyAppContext.device_type_list.
				getDeviceSensorSubType(list_devtypes.get(pos));
		// Copied into an array for both the ArrayAdapter and setList.
		String [] deviceSubtypes = new String[list_devsubtypes.size()];
		int index =0;
		for(String item: list_devsubtypes){
			deviceSubtypes[index++] = item;             
		}
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, deviceSubtypes);
		spinner_subsensortype.setList(deviceSubtypes);
	    spinner_subsensortype.setAdapter(adapter1);
	    if(name != null)
	    {
			int count = spinner_subsensortype.getAdapter().getCount();
			int j;
			Log.i("sensor","subtypename="+name+" count="+count);
			for (j = 0; j < count; j++) {
				Log.i("sensor","spinner_subsensortype.getAdapter().getItem("+j+")="+ spinner_subsensortype.getAdapter().getItem(j));
				if (spinner_subsensortype.getAdapter().getItem(j).equals(name)) {
					spinner_subsensortype.setSelection(j);
					break;
				}
			}
	    }
	}
	
}

/*
 * Adds or edits a peripheral or an infrared remote for the current node, picking type and subtype
 * from two spinners filled from the shared device type list. The intent's "mode" string picks the
 * branch in onCreate, initGUI, onClick and the result handling; edit mode loads the device by
 * position from the local peripheral store. Commands go out through sendXmlCmd, answers come back
 * in onSendCmdAnswer and become handler messages that onHandleMessage acts on. A normal add runs
 * as add command, confirm dialog, register result command, then finish with the new device; an
 * infrared remote add finishes right after its add answer.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.data.DeviceAttr;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.widgets.CustomerSpinner;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smart.xmlparser.JsonParserReturnIndex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class EditDeviceActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Handler message codes produced in onSendCmdAnswer and consumed in onHandleMessage.
     */
    private final static int OPERATION_OK = 0;
    private final static int OPERATION_FAIL = 1;
    private final static int START_LEARN_DEV = 2;
    private final static int ADD_FINISH = 3;
    private final static int ADD_REMOTE_OK = 4;
    
	private final static int ACTIVITY_CODE_EDIT_DEV = 1;
	/**
	 * Result code set when an infrared remote add finishes.
	 */
	private final static int ACTIVITY_CODE_ADD_DEV = 2;
	
	private TextView tv_backtolast = null;
	private TextView tv_add = null;
	private TextView tv_title = null;
	
	private CustomerSpinner sp_deviceType = null;
	private CustomerSpinner sp_deviceSubType = null;
	private CustomerSpinner sp_triggertype = null;
	private ImageView      imv_devpic = null;
	private EditText	   ed_devName = null;
	private EditText	   ed_timeout = null;
	private LinearLayout   ll_timeout=null;
	private LinearLayout   ll_triggertype=null;
	
	/**
	 * The device being edited or, after an add, the device built from the form; command answers
	 * write its index.
	 */
	private DeviceSensor   edit_dev;
	
	private String     		cur_device_id;
	
	private String m_mode; //编辑模态标志 -- ADD_MODE,EDIT_MODE
	
	private static int   lasttypeindex = 0;
	
	/**
	 * Intent value, 0 when absent; used as the index of a new infrared remote.
	 */
	int devNo;
	
	List<DeviceSensor> devList = new ArrayList<DeviceSensor>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_edit_device_info);
		
		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		tv_add =(TextView)  findViewById(R.id.addnew);
		tv_title = (TextView) findViewById(R.id.tv_title);
		
		sp_deviceType = (CustomerSpinner)findViewById(R.id.spinner_devtype);
		sp_deviceSubType = (CustomerSpinner)findViewById(R.id.spinner_devsubtype);
		sp_triggertype = (CustomerSpinner)findViewById(R.id.spinner_triggertype);
		 
		imv_devpic = (ImageView)findViewById(R.id.imv_devpic);
		ed_devName = (EditText)findViewById(R.id.ed_devname);
		ed_timeout = (EditText)findViewById(R.id.ed_timeout);
		ll_timeout = (LinearLayout)findViewById(R.id.ll_timeout);
		ll_triggertype=(LinearLayout)findViewById(R.id.ll_triggertype);

		ll_triggertype.setVisibility(View.GONE);
		
		tv_backtolast.setOnClickListener(this);
		tv_add.setOnClickListener(this);
		
		Intent intent = getIntent();
		// One of four mode strings drives every later branch; edit mode locks both type spinners
		// so a save keeps the stored kind of device.
		m_mode = intent.getStringExtra("mode");
		devNo = intent.getIntExtra("devNo", 0);
		if(m_mode.equals("ADD_MODE")){
			tv_title.setText(R.string.newdevice);
		}else if(m_mode.equals("EDIT_MODE")){
			tv_title.setText(R.string.editdevice);
			tv_add.setText(R.string.save);
			sp_deviceType.setEnabled(false);
			sp_deviceSubType.setEnabled(false);
			
			// Position of the device in the list the store returns for the current node's GUID.
			// Example: with 3 stored devices, index 3 ends the screen.
			int index = intent.getIntExtra("index",0);
			SqlPeripheral   sql;
			sql = new SqlPeripheral(this, MyAppContext.getInstance().getLoginUserId());
			List<DeviceSensor> devList = sql.getPeripherals(MyAppContext.getInstance().getCurrentNode().getGUID());
			if (index >= devList.size()) {
				Log.i("device", "EditDeviceActivity onCreate, index="+index+" size="+devList.size());
				finish();
				return;
			}
			else {
				edit_dev = devList.get(index);
			}		 
			if(edit_dev.type == 254){
				
			}
		}else if(m_mode.equals("ADD_INFRARED_REMOTE_MODE")){
			tv_title.setText(R.string.newinfraredremote);
		}else if(m_mode.equals("EDIT_INFRARED_REMOTE_MODE")){
			
		}
		
		initGUI();
	}
	
	
	private void initGUI(){
		
		// With no type list loaded nothing is filled and both spinners stay empty.
		if(MyAppContext.device_type_list != null){
			
			ArrayList<String> list_devtypes = null;
			// Type 254 in edit mode offers all type names, other edits offer the wireless names,
			// add mode uses getWirelessDeviceTypeNamesWithout2_4G, and the infrared modes offer
			// the remote type names.
			if (edit_dev!=null && edit_dev.type==254) {
				list_devtypes = MyAppContext.device_type_list.getAllDeviceTypeNames();
			}
			else if(m_mode.equals("EDIT_MODE"))
				list_devtypes = MyAppContext.device_type_list.getWirelessDeviceTypeNames();
			else if(m_mode.equals("ADD_MODE"))
				list_devtypes = MyAppContext.device_type_list.getWirelessDeviceTypeNamesWithout2_4G();
			else if(m_mode.equals("ADD_INFRARED_REMOTE_MODE") || m_mode.equals("EDIT_INFRARED_REMOTE_MODE"))
				list_devtypes = MyAppContext.device_type_list.getInfraredRemoteTypeName();
			
			// The first subtypes match the type spinner's starting position 0.
			ArrayList<String> list_devsubtypes = MyAppContext.device_type_list.getDeviceSensorSubType(list_devtypes.get(0));
			
			
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,list_devtypes);
		    // setList keeps the backing list on the spinner so refreshSubTypeSelector can look up
		    // the selected type name by position.
		    sp_deviceType.setList(list_devtypes);
		    sp_deviceType.setAdapter(adapter);
		    
		    ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,list_devsubtypes);
		    sp_deviceSubType.setList(list_devsubtypes);
		    sp_deviceSubType.setAdapter(adapter1);
		    
		    sp_deviceSubType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

				@Override
				public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
					
					// Either position can be -1 while an adapter is empty or just replaced; icon
					// and timeout row refresh only when both are set.
					if(-1 == sp_deviceType.getSelectedItemPosition()
							|| -1 == sp_deviceSubType.getSelectedItemPosition())
						return;
					
					//刷新设备图标
					String typename    = (String)sp_deviceType.getAdapter().getItem(sp_deviceType.getSelectedItemPosition());
					String subtypename = (String)sp_deviceSubType.getAdapter().getItem(sp_deviceSubType.getSelectedItemPosition());
					// The icon file name comes from the type and subtype names and is read from
					// the img/dev/ assets folder.
					imv_devpic.setImageBitmap(Utils.getImageFromAssetsFile("img/dev/" + 
							MyAppContext.device_type_list.getImgName(typename, subtypename)));
					
					boolean hastimeout = MyAppContext.device_type_list.hasTimeOut(typename,subtypename);
					// The timeout field is shown only for type pairs that have a timeout.
					ll_timeout.setVisibility(hastimeout?View.VISIBLE:View.GONE);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
		    });
		    
		    sp_deviceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
					// The type position is static, so it carries over between instances of this
					// screen. The subtype list is rebuilt only when the selected type position
					// differs from the last one seen. Edit mode primes it with the stored type's
					// position, so loading a device keeps its stored subtype.
					if(EditDeviceActivity.lasttypeindex != position) {
						EditDeviceActivity.lasttypeindex = position;
						refreshSubTypeSelector();
					}
					if(sp_deviceType.getSelectedItemPosition()==-1
							|| sp_deviceSubType.getSelectedItemPosition()==-1)
						return;
					String typename    = (String)sp_deviceType.getAdapter().getItem(sp_deviceType.getSelectedItemPosition());
					String subtypename = (String)sp_deviceSubType.getAdapter().getItem(sp_deviceSubType.getSelectedItemPosition());
					String fileName = "img/dev/" + MyAppContext.device_type_list.getImgName(typename, subtypename);
					imv_devpic.setImageBitmap(Utils.getImageFromAssetsFile(fileName));
					
					boolean hastimeout = MyAppContext.device_type_list.hasTimeOut(typename,subtypename);
					ll_timeout.setVisibility(hastimeout?View.VISIBLE:View.GONE);
					// In add mode every type choice overwrites the name field with the type name,
					// replacing any typed name.
					if(m_mode.equals("ADD_MODE")){
						String name= (String) parent.getAdapter().getItem(position);
						ed_devName.setText(name);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
		    });
		    
		    // Edit mode fills the name and trigger, selects the stored type, then replaces the
		    // subtype list with the stored type's subtypes and selects the stored subtype.
		    if(m_mode.equals("EDIT_MODE"))
		    {
		    	if(edit_dev!=null){
			    	ed_devName.setText(edit_dev.name);
			    	// The hidden trigger spinner shows the stored level, so a save keeps bit 0x200.
			    	setSelectionSafe(sp_triggertype, (edit_dev.userFlag & 0x200) != 0 ? 1 : 0);
			    	
			    	int count = sp_deviceType.getAdapter().getCount();
			    	String typename     =  MyAppContext.device_type_list.getNameByType(edit_dev.type);
			    	String subtypename  =  MyAppContext.device_type_list.getSubTypeName(edit_dev.type,edit_dev.subType);
			    	
			    	// The type is matched by display name; if none matches, the selection and
			    	// lasttypeindex keep their earlier values.
			    	for(int j=0; j < count; j++)
				        if(sp_deviceType.getAdapter().getItem(j).equals(typename))
				        {
				        	EditDeviceActivity.lasttypeindex = j;
				        	setSelectionSafe(sp_deviceType,j);
				        	break;
				        }
			    	
			    	
			    	// Rebuilt from the stored type directly, so the stored subtype can be found
			    	// without waiting for the type listener.
			    	list_devsubtypes = MyAppContext.device_type_list.getDeviceSubTypes(edit_dev.type);
				    ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, list_devsubtypes);
				    sp_deviceSubType.setList(list_devsubtypes);
				    sp_deviceSubType.setAdapter(adapter2);
				    
				    count = sp_deviceSubType.getAdapter().getCount();
			        for(int k=0; k < count; k++)
				        if(sp_deviceSubType.getAdapter().getItem(k).equals(subtypename)) {
				        	setSelectionSafe(sp_deviceSubType,k);
				        	break;
				        }
			    }
		    }else if(m_mode.equals("ADD_MODE")){
		    	// Add mode starts with a default name; the type listener may replace it when a
		    	// type is selected.
		    	ed_devName.setText(R.string.socket);
		    }else if(m_mode.equals("ADD_INFRARED_REMOTE_MODE")){
		    	ed_devName.setText(R.string.airconditioner);
		    }
		}
	}
	
	
	private void refreshSubTypeSelector()
	{
		List<String>      list_devtypes = sp_deviceType.getList();
		// The selected type position indexes the list kept by setList to get the type name whose
		// subtypes are loaded.
		int               pos = sp_deviceType.getSelectedItemPosition();
		List<String>      list_devsubtypes = MyAppContext.device_type_list.getDeviceSensorSubType(list_devtypes.get(pos));
		
		// The list is copied into an array because this setList call and the adapter take the
		// array form.
		String dev_subtypes[] = new String[list_devsubtypes.size()];
		int i=0;
		for(String device_name : list_devsubtypes)
			dev_subtypes[i++] = device_name;
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,dev_subtypes);
		sp_deviceSubType.setList(dev_subtypes);
	    sp_deviceSubType.setAdapter(adapter1);
	}
	
	
    /**
     * Builds a new device from the attributes of the selected type and subtype pair, with index 0
     * and room 0; the add answer may replace the index.
     */
    private void sendAddNewDeviceCmd(){
    	DeviceSensor dev = new DeviceSensor();
     
    	String typename = (String)sp_deviceType.getSelectedItem();
    	String subtypename = (String)sp_deviceSubType.getSelectedItem();
    	DeviceAttr attr = MyAppContext.device_type_list.getItemByNameAndSubname(typename,subtypename);
    	dev.name = ed_devName.getText().toString();
    	dev.index = 0;
    	dev.type = attr.type;
    	dev.subType = attr.subtype;
    	dev.RoomID = 0;
    	dev.baudrate = attr.baudrate;
    	dev.protocol = attr.protocol;
    	dev.reserv = attr.interfaceReserv;
    	dev.node = attr.node;
    	// An empty or non-integer timeout, such as "abc", is stored as 0.
    	try {
    		dev.timeout = Integer.parseInt(ed_timeout.getText().toString());
    	} catch(Exception e) {
    		dev.timeout = 0;
    	}
    	dev.rx = attr.rx;
    	dev.tx = attr.tx;
    	dev.priv = attr.priv;
    	
    	// edit_dev is replaced before the name check, so later answers and results refer to this
    	// new device.
    	edit_dev = dev;
    	
    	if (edit_dev.name.isEmpty()) {
			MyAppContext.makeToast(R.string.nameempty);
		}
    	else {
	    	// Command 134 uses the add-device body.
	    	sendXmlCmd(134, 134, 
					JsonParserPeripheralList.buildAddDeviceJson(134, dev));	 
    	}
	}
    
    /**
     * Same build as sendAddNewDeviceCmd, except the index comes from devNo and the command is 238
     * with the remote body.
     */
    private void sendAddNewInfraredRemote(){
    	DeviceSensor dev = new DeviceSensor();
     
    	String typename = (String)sp_deviceType.getSelectedItem();
    	String subtypename = (String)sp_deviceSubType.getSelectedItem();
    	DeviceAttr attr = MyAppContext.device_type_list.getItemByNameAndSubname(typename,subtypename);
    	dev.name = ed_devName.getText().toString();
    	dev.index = devNo;
    	dev.type = attr.type;
    	dev.subType = attr.subtype;
    	dev.RoomID = 0;
    	dev.baudrate = attr.baudrate;
    	dev.protocol = attr.protocol;
    	dev.reserv = attr.interfaceReserv;
    	dev.node = attr.node;
    	try {
    		dev.timeout = Integer.parseInt(ed_timeout.getText().toString());
    	} catch(Exception e) {
    		dev.timeout = 0;
    	}
    	dev.rx = attr.rx;
    	dev.tx = attr.tx;
    	dev.priv = attr.priv;
    	
    	edit_dev = dev;
    	
    	if (edit_dev.name.isEmpty()) {
			MyAppContext.makeToast(R.string.nameempty);
		}
    	else {
	    	sendXmlCmd(238, 238, 
					JsonParserPeripheralList.buildAddInfraredRemoteJson(238, dev));	 
    	}
	}

    
    /**
     * Save path for every mode that is not an add: the form values are copied into edit_dev first,
     * so edit_dev already holds them even when a name check then stops the send.
     */
    void  sendSaveDeviceParamCmd()
    {
    	if(edit_dev == null){
    		MyAppContext.makeToast(R.string.fail);
    		return;
    	}
    	//保存修改
    	updateParamFromUi(edit_dev);  		//ui中修改的参数同步进edit_dev指定的设备
    	if (edit_dev.name.isEmpty()) {
			MyAppContext.makeToast(R.string.nameempty);
		}
    	else {
    		// A name that the filter would change is refused, so only names it leaves unchanged
    		// reach command 140.
    		if (!TsvUtil.StringFilter(edit_dev.name).equals(edit_dev.name)) {
    			MyAppContext.makeToast(R.string.string_no_special_char);
    			return;
    		}
	    	sendXmlCmd(140, 140, 
					JsonParserPeripheralList.buildSetSingleDeviceJson(140, edit_dev));	 
    	}
    }
    
    
    /**
     * Overwrites name, type, subtype and the interface attributes from the selected pair; index,
     * room, timeout and priv keep their stored values.
     */
    private void updateParamFromUi(DeviceSensor dev)
    {
    	String typename = (String)sp_deviceType.getSelectedItem();
    	String subtypename = (String)sp_deviceSubType.getSelectedItem();
    	DeviceAttr attr = MyAppContext.device_type_list.getItemByNameAndSubname(typename,subtypename);

    	dev.name = ed_devName.getText().toString();
    	dev.type = attr.type;
    	dev.subType = attr.subtype;

    	dev.baudrate = attr.baudrate;
    	dev.protocol = attr.protocol;
    	dev.reserv = attr.interfaceReserv;
    	dev.node = attr.node;
    	dev.rx = attr.rx;
    	dev.tx = attr.tx;
    	
    	// Position 0 clears bit 0x200 and any other position sets it. Example: userFlag 0x201 at
    	// position 0 becomes 0x001.
    	int triggerlevel = sp_triggertype.getSelectedItemPosition();
    	if(triggerlevel==0){
    		dev.userFlag &= ~0x200;
    	}else{
    		dev.userFlag |= 0x200;
    	}
    }
    
    
    /**
     * Result 1 confirms the registration and 0 cancels it, as sent from the dialog buttons.
     */
    void  sendRegisterFinishCmd(int result)
    {
    	sendXmlCmd(162, 162, JsonParserPeripheralList.buildRegisterDeviceResult(
				162, result));	 
    }

    
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{		
			// Any mode other than the two add modes falls to the save command,
			// EDIT_INFRARED_REMOTE_MODE included.
			case R.id.addnew:
				//根据mode标志进行新增或编辑
				if (m_mode.equals("ADD_MODE"))
					sendAddNewDeviceCmd();
				else if(m_mode.equals("ADD_INFRARED_REMOTE_MODE")){
					sendAddNewInfraredRemote();
				} else
					sendSaveDeviceParamCmd();
				break;
			case R.id.backtolast:
				finish();
				break;
			default:
				break;
		}
	}
	
	
	/**
	 * Command codes are 134 add, 140 save, 162 register result and 238 add infrared remote.
	 * errorCode 0 means success. Outcomes go through handler as messages; views are not touched
	 * here.
	 */
	@Override
	public void onSendCmdAnswer(int errorCode, String deviceId, String extraData, short cmd, short tcpindex) {
		switch (cmd) {
		case 134:		// 新增设备
			if (errorCode==0) {
				if(extraData != null){
					// A parsed index of -1 means none was found; edit_dev then keeps the index it
					// was built with.
					int index = JsonParserReturnIndex.getIndex(extraData);
					if(index != -1)
						edit_dev.index = index;
				}
				
				handler.sendEmptyMessage(START_LEARN_DEV);
			}
			else
				handler.sendEmptyMessage(OPERATION_FAIL);
			break;
			
		case 140:		// 保存设备参数
			if (errorCode==0) {
				SqlPeripheral   sql;
				sql = new SqlPeripheral(this, MyAppContext.getInstance().getLoginUserId());
				sql.updatePeripheral(edit_dev, MyAppContext.getInstance().getCurrentNode().getGUID());
				handler.sendEmptyMessage(OPERATION_OK);
			}
			else
				handler.sendEmptyMessage(OPERATION_FAIL);
			break;
			
		case 162: {		// 注册结果
			// On success extraData must be a JSON array whose second element is an array; its
			// first number is the new index. Example: [x,[5]] gives 5. A parse failure leaves 0.
			int index=0;
			if (errorCode==0) {
				Log.i("json", extraData);
				try {
					JSONArray jsonarray = new JSONArray(extraData);
					index = jsonarray.getJSONArray(1).getInt(0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// arg1 carries the error code and arg2 the parsed index for the ADD_FINISH handling.
			Message   msg = new Message();
			msg.what = ADD_FINISH;
			msg.arg1 = errorCode;
			msg.arg2 = index;
			handler.sendMessage(msg);
			break;
		}
			
		case 238:		// 新增红外遥控
			if (errorCode==0) {
				if(extraData != null){
					Log.d("extraData", "onSendCmdAnswer:extraData= "+extraData );
					int index = JsonParserReturnIndex.getIndex(extraData);
					if(index != -1){
						edit_dev.index = index;
						Log.d("NewAddIRRemoteIndex", "onSendCmdAnswer:edit_dev.index= "+edit_dev.index+",index="+index);
					}
				}
				
				handler.sendEmptyMessage(ADD_REMOTE_OK);
			}
			else
				handler.sendEmptyMessage(OPERATION_FAIL);
			break;
			
		}
	}
	
	
	/**
	 * Set by the dialog before the register result is sent, so ADD_FINISH can tell a cancel from a
	 * confirmed add.
	 */
	boolean  mlastRegisterCancel = false;
	
	private void showNoticeDialog()
    {
    	MyNoticeDialog  dialog;
    	
    	dialog = new MyNoticeDialog(this);
    	dialog.setTitle(getString(R.string.confirm));
    	dialog.setContent(getString(R.string.confirm_register_device));
    	dialog.setButtonText(getString(R.string.yes), getString(R.string.no));
    	dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
			@Override
			public void onOkClicked() {
				mlastRegisterCancel = false;
				sendRegisterFinishCmd(1);
			}
			
			@Override
			public void onMiddleClicked() {
			}
			
			@Override
			public void onCancelClicked() {
				mlastRegisterCancel = true;
				sendRegisterFinishCmd(0);
			}
		});
    	dialog.show();
    }
	
	
	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		
		case ADD_FINISH:
			// Only a successful, confirmed add in ADD_MODE returns the device with result 1; an
			// error or a cancel shows the fail toast and keeps the screen open.
			if(m_mode.equals("ADD_MODE") && msg.arg1==0  &&  !mlastRegisterCancel) {
				Intent data = new Intent();
				
				// The index from the register answer replaces any index taken from the add answer.
				edit_dev.index = msg.arg2;
				data.putExtra("device", edit_dev);
				setResult(1, data);
				finish();
				break;
			}
			else if(msg.arg1 != 0  ||  mlastRegisterCancel)
				MyAppContext.makeToast(R.string.fail);
			break;
			
		case START_LEARN_DEV:
			showNoticeDialog();
			break;
		case ADD_REMOTE_OK:
			Log.d("dev.index", "sendAddNewInfraredRemote: "+edit_dev.index);
			Intent intent =new Intent(EditDeviceActivity.this,InfraredTranscoderActivity.class);
			// The intent carries the new remote back to the caller as result data.
			intent.putExtra("InfraredRemote", edit_dev);
			setResult(ACTIVITY_CODE_ADD_DEV, intent);
			finish();
			break;
		case OPERATION_OK:
			MyAppContext.makeToast(R.string.ok);
			// Edit mode returns the updated device with result 2; other modes finish without
			// setting a result here.
			if(m_mode.equals("EDIT_MODE")){
				Intent data = new Intent();
				data.putExtra("device", edit_dev);
				setResult(2, data);
			}
				
			finish();
			break;
		case OPERATION_FAIL:
			MyAppContext.makeToast(R.string.fail);
			break;
		default:
			break;
		}
	}

	/**
	 * 仅在索引有效时设置选中项
	 * */
	private void setSelectionSafe(Spinner spinner,int index){
		// An out-of-range index does nothing. Example: index 1 on a spinner with one entry leaves
		// the selection unchanged.
		if(index < spinner.getCount() && index >= 0){
			spinner.setSelection(index);
		}
	}
}

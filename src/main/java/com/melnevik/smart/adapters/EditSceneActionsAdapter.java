/*
 * Binds each scene action to a row where the user picks a device command, an optional subnode and
 * a timeout, and writes each choice straight back into the Scene. Rows rely on mdata and
 * mscene.actions being aligned by index: row p reads device mdata.get(p) and action
 * mscene.actions.get(p). getView fills the spinners from the device type list, or for type 133
 * from the device's mask and priv string, and then selects the stored choice. onItemSelected, the
 * text watcher and onFocusChange carry edits back into the Scene. Until setData is called the list
 * is empty, because getCount treats a null list as zero rows.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.utils.TsvTextWatcher;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.widgets.CustomerSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditSceneActionsAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemSelectedListener, 
View.OnFocusChangeListener {
	LayoutInflater mInflater = null;
	List<DeviceSensor> mdata = null;
	Context mcontext;
	
	public EditSceneActionsAdapter(Context context)
	{
		mcontext = context;
		mInflater = LayoutInflater.from(context);
	}
	
	Scene mscene;
	public void setData(List<DeviceSensor> data, Scene scene)
	{
		mdata = data;
		mscene = scene;
	}
	
	
	/*
	 * 以下为按钮点击处理，需自定义
	 */
	IOnActionButtonClicked listener = null;
	/**
	 * Receives the row index whose unjoin button was pressed; the adapter does not change its own
	 * data, so the listener decides what to remove.
	 */
	public interface IOnActionButtonClicked{
		public void onUnJoinClicked(int position);
	}
	public void setOnActionButtonClickedListener(IOnActionButtonClicked _listener)
	{
		listener = _listener;
	}
	//记录正在编辑的位置
	int mcurrentEditPosition = -1;
	
	@Override
	public int getCount() 
	{
		return mdata == null ? 0 : mdata.size();
	}

	@Override
	public Object getItem(int position) {
		return mdata == null || mdata.size() <= position ? null : mdata.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
		
	/*
	 * 工具类，加快item内控件的访问
	 */
	class ViewHolder
	{
		CustomerSpinner sp_action2 = null;
		CustomerSpinner sp_subnode = null;
		EditText ed_timeout = null;
		TextView tv_name = null;
		TextView bt_unjoin = null;
		/**
		 * Looks up the row's widgets once and stores itself as the row's tag, so a recycled row in
		 * getView gets its holder back through getTag.
		 */
		public ViewHolder(View v)
		{
			sp_action2 = (CustomerSpinner)v.findViewById(R.id.spinner_devaction2);
			sp_subnode = (CustomerSpinner)v.findViewById(R.id.spinner_subnode);
			ed_timeout = (EditText)v.findViewById(R.id.ed_timeout);
			tv_name = (TextView)v.findViewById(R.id.tv_devicename);
			bt_unjoin = (TextView)v.findViewById(R.id.bt_unjoin);
			
			v.setTag(this);
		}
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		LinearLayout item = (LinearLayout)convertView;
		DeviceSensor device = (DeviceSensor)getItem(position);
		if(item == null)
		{
			item = (LinearLayout)mInflater.inflate(R.layout.item_tv_edit_scene_actionlist, null);
			new ViewHolder(item);			
		}
		
		ViewHolder holder = (ViewHolder)item.getTag();
		//最后一个参数，根据产品型号而定
		String[] cmdtypes = MyAppContext.device_type_list.getCmdTypes(device.type, device.subType);
		
		// 133: 空调
		if(device.type == 133)
		{				
			// For type 133 the action list is built from the device itself: first the enabled
			// fixed modes, then one temperature entry for each enabled bit from 6 to 9.
			ArrayList<String> AirConditionActions = new ArrayList<String>();
			int [] modeNameIds = new int[]{
					R.string.off, R.string.on, R.string.auto, R.string.heating, 
					R.string.refrigeration, R.string.transmit	
				};
			
			// Bits 0..5 of mask enable the fixed modes in modeNameIds order. The spinner lists only
			// enabled modes, so list position and bit number can differ.
			for (int i = 0; i < 6; i++) 
			{
				if((device.mask & (1 << i)) != 0)
				{
					AirConditionActions.add(MyAppContext.getInstance().getString(modeNameIds[i]));
				}
			}
			// j counts enabled temperature bits and picks the next two-hex-digit pair in priv, so
			// the k-th enabled bit uses priv characters 2k and 2k+1, whatever its bit number.
			for (int i = 6, j = 0; i < 10; i++) 
			{
				if((device.mask & (1 << i)) != 0)
				{
					if((j * 2 >= device.priv.length() && j * 2 + 2 >= device.priv.length()))
						continue;
					// The pair is read as hex and shifted by 14; for example, pair 2C is 44, which
					// shows as 30℃. onItemSelected reverses this to find the bit.
					int tempValue = Integer.parseInt(device.priv.substring(j * 2, j * 2 + 2), 16) - 28 + 14;
					AirConditionActions.add(""+tempValue+"℃");
					j++;
				}
			}
			cmdtypes = AirConditionActions.toArray(new String[0]);
			Log.d("cmdtypes'", "device.type == ConstantValue.SensorType.TYPE_AIRCON cmdtypes=" + Arrays.toString(cmdtypes));
		}
		
		//设置设备当前动作
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mcontext, android.R.layout.simple_spinner_item, cmdtypes);
		holder.sp_action2.setList(cmdtypes);
		holder.sp_action2.setAdapter(adapter);
		// The tag carries the row position to the shared onItemSelected. It is reset on every bind
		// because rows are recycled.
		holder.sp_action2.setTag(position);
		
		int currentlyAction = -1;
		if(device.type == 133)
		{
			//记录下标命令的真实序号
			int index = -1;
	    	// Converts the bit number stored in nodeId to a spinner position by counting the
	    	// enabled bits up to and including it. With bits 0, 1 and 3 set and nodeId 3, index
	    	// ends at 2, the third entry.
	    	for (int i = 0; i <= mscene.actions.get(position).nodeId; i++)
	    	{
	    		if((device.mask & (1 << i)) != 0)
	    		{
	    			index++;
	    		}
	    	}
	    	currentlyAction = index;
		}
		else
		{
			// 从命令号转换到下标以查询动作列表
	    	currentlyAction = MyAppContext.device_type_list.getActionIndex(
	    			device.type, device.subType, mscene.actions.get(position).timeoutCmdId);
		}
    	// An index of -1, or one past the list end, leaves the spinner's selection unchanged.
    	setSelectionSafe(holder.sp_action2, currentlyAction);

		ArrayList<String> devnodes = MyAppContext.device_type_list.getDevNodes(device.node);
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(mcontext, android.R.layout.simple_spinner_item, devnodes);
		holder.sp_subnode.setList(devnodes);
		holder.sp_subnode.setAdapter(adapter1);
		holder.sp_subnode.setTag(position);
		// For other types nodeId is the subnode position, but for type 133 the same field holds
		// the mode bit, so both spinners write to it.
		int i_subnode = mscene.actions.get(position).nodeId;
		setSelectionSafe(holder.sp_subnode, i_subnode);
		
		holder.sp_action2.setOnItemSelectedListener(this);
		holder.sp_subnode.setOnItemSelectedListener(this);
		
		if(device.node <= 1)
		{
			holder.sp_subnode.setVisibility(View.GONE);
		}
		else 
		{
			holder.sp_subnode.setVisibility(View.VISIBLE);
		}
		holder.tv_name.setText(device.name);
		holder.bt_unjoin.setTag(position);
		holder.bt_unjoin.setOnClickListener(this);
		holder.ed_timeout.setTag(position);			
		holder.ed_timeout.setText(""+mscene.actions.get(position).timeout);
		Log.i("scene", "ed_timeout.setText="+mscene.actions.get(position).timeout);
		
		// The watcher reads the row index from the tag of the view it is given at each change, so
		// it writes into whichever action the row is bound to at that moment. Text that doesn't
		// parse as an int stores 0.
		TsvTextWatcher watcher = new TsvTextWatcher(holder.ed_timeout);
		watcher.setOnTextChangedListener(new TsvTextWatcher.IOnTextChangedListener()
		{
			@Override
			public void onTextChanged(View v, CharSequence s, int start, int before, int count)
			{
				//记录改变的位置
				int position = (Integer)v.getTag();
				try
				{
					int timeout = Integer.parseInt(s.toString());
					mscene.actions.get(position).timeout = timeout;
				}
				catch(Exception ex)
				{
					mscene.actions.get(position).timeout = 0;
				}
			}
		});		
		holder.ed_timeout.addTextChangedListener(watcher);
		holder.ed_timeout.setOnFocusChangeListener(this);
		
		//获取焦点
		holder.ed_timeout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					touchedPosition = position;
				}
				return false;
			}
		});
		if(touchedPosition != -1 && touchedPosition == position)
		{
			holder.ed_timeout.requestFocus();
			touchedPosition = -1;
		}
		
		return item;
	}
	
	/**
	 * Row whose timeout box was last touched, or -1 when none is pending.
	 */
	int touchedPosition = -1;
	@Override
	public void onClick(View view)
	{
		//找点击的位置
		int index = (Integer)view.getTag();
		switch (view.getId())
		{
		case R.id.bt_unjoin:
			if(listener != null)
				listener.onUnJoinClicked(index);
			break;
		default:
			break;
		}
	}
		
	public int getKeyId(int index)
	{
		return mscene.actions.get(index).keyId;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{
		//获取Tag
		int index = (Integer)parent.getTag();
		switch (parent.getId())
		{
		case R.id.spinner_devaction2:
			DeviceSensor dev = mdata.get(index);
			String cmdname = (String)parent.getAdapter().getItem(position);
			// For type 133 the chosen label is mapped back to a mask bit stored in nodeId; for
			// other types a command id is looked up by label.
			if(dev.type == 133)
			{
				int[] modeNameIds = {R.string.off, R.string.on, R.string.auto, R.string.heating, 
						R.string.refrigeration, R.string.transmit	
					};
				
				int i = 0;
				for(i = 0; i < modeNameIds.length; i++)
				{
					if(MyAppContext.getInstance().getString(modeNameIds[i]).equals(cmdname))
					{
						// nodeId stores the mask bit number, which for these modes equals the
						// modeNameIds index, not the spinner position.
						mscene.actions.get(index).nodeId = i;
						return;
					}
				}

				if(cmdname.contains("℃"))
				{
					// Undoes the display shift: 30℃ gives cmd 44, which is matched against each
					// enabled bit's priv pair in the same order getView used, so nodeId gets that
					// pair's bit number.
					int right = Integer.parseInt(cmdname.replace("℃", ""));
					int cmd = right -14 + 28;
					
					int j = 0;
					for (i = 6; i < 10; i++) 
					{
						if((dev.mask & (1 << i)) != 0)
						{
							if((j * 2 >= dev.priv.length() && j * 2 + 2 >= dev.priv.length()))
								continue;
							int tempcmd = Integer.parseInt(dev.priv.substring(j * 2, j * 2 + 2), 16);
							j++;
							if(tempcmd == cmd)
							{
								mscene.actions.get(index).nodeId = i;
								break;
							}
						}
					}
				}
			}
			else
			{   //命令号
				mscene.actions.get(index).timeoutCmdId = MyAppContext.device_type_list.getActionId(
					dev.type, dev.subType, cmdname);   
			}
			break;	
		case R.id.spinner_subnode:
			mscene.actions.get(index).nodeId = position;
			break;	
		default:
			break;
		}

	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		int position = (Integer)v.getTag();
		// On focus loss the text is parsed again. A bad number only shows a message and leaves
		// timeout at whatever the watcher last stored.
		if(!hasFocus)
		{
			try
			{
				int timeout = Integer.parseInt(((EditText)v).getText().toString());
				mscene.actions.get(position).timeout = timeout;
			}
			catch(Exception ex)
			{
				Utils.showMessage(mcontext, mcontext.getString(R.string.invalidnumber));	
			}
		}
	}
	
    /**
     * 安全的选择函数，下标超出范围时不做选择
     */
    private void setSelectionSafe(Spinner spinner, int position)
    {
    	//判断可选范围
    	if(position >= spinner.getCount() || position < 0)
    		return;
    	spinner.setSelection(position);
    }
	
}

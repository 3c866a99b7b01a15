/*
 * Lists devices that can be added to a scene, each row showing the device's asset image, its name
 * and a join button. Pressing join passes the row index to the IOnJoinClicked listener, and the
 * adapter leaves the list itself unchanged.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.utils.Utils;

import java.util.List;

public class EditSceneDevListAdapter extends BaseAdapter implements View.OnClickListener
{
	LayoutInflater mInflater = null;
	List<DeviceSensor> mdata = null;
	
	public EditSceneDevListAdapter(Context context)
	{
		mInflater = LayoutInflater.from(context);
	}
	
	public void setData(List<DeviceSensor> data)
	{
		mdata = data;
	}
	
	
	/*
	 * 以下为按钮点击处理，需自定义
	 */
	IOnJoinClicked listener = null;
	public interface IOnJoinClicked{
		public void onJoinClicked(int position);
	}
	public void setOnJoinClickedListener(IOnJoinClicked _listener)
	{
		listener = _listener;
	}
	
	@Override
	public int getCount() 
	{
		// A null list yields zero rows, so the list is empty until setData is called.
		return mdata == null ? 0 : mdata.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mdata == null || mdata.size() <= position ? null : mdata.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LinearLayout item = (LinearLayout)convertView;
		DeviceSensor device = (DeviceSensor)getItem(position);
		// Recycled rows are reused as they are, and their widgets are looked up again with
		// findViewById on every bind.
		if(convertView == null)
		{
			item = (LinearLayout)mInflater.inflate(R.layout.item_edit_scene_devlist, null);
		}
		TextView tvname = (TextView)item.findViewById(R.id.tv_devicename);
		ImageView imv_dev = (ImageView)item.findViewById(R.id.imv_dev);
		Button bt_join = (Button)item.findViewById(R.id.bt_join);
		
		// The image path is built from the device's type and subType through the type list, then
		// loaded from assets under img/dev/.
		String fileName = "img/dev/" + 
        		MyAppContext.device_type_list.getImgName(device.type, device.subType);
        if(fileName != null)
        	imv_dev.setImageBitmap(Utils.getImageFromAssetsFile(fileName));
		
		tvname.setText(device.name);
		// The row position rides on the button's tag so the one shared onClick can tell rows
		// apart.
		bt_join.setTag(position);
		bt_join.setOnClickListener(this);
		return item;
	}

	@Override
	public void onClick(View view)
	{
		int index = 0;
		switch (view.getId()) 
		{
		case R.id.bt_join:
			index = (Integer)view.getTag();
			if(listener != null)
				listener.onJoinClicked(index);
			break;

		default:
			break;
		}
	}
}

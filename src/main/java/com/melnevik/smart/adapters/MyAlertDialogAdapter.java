/*
 * Shows a list of device ID strings as dialog rows. Each row has an online or offline icon, the
 * device name, and a marker on the currently selected device. For every row, getView looks up the
 * node and the current node through MyAppContext and inflates a new view, without reusing
 * convertView.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceNode;

import java.util.List;

public class MyAlertDialogAdapter extends BaseAdapter
{
	private Context context;
	private List<String> items;
	private LayoutInflater inflater;
	public MyAlertDialogAdapter(Context context,List<String> items) {
		this.context=context;
		this.items=items;
		}
	@Override
	public int getCount() {
		return items==null ? 0 : items.size();
		}
	@Override
	public Object getItem(int position) {
		return items.get(position);
		}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// If the ID has no matching node, or there is no current node, the row is returned with
		// the layout's default icon, text and marker.
		DeviceNode node = MyAppContext.getInstance().getNodeByDeviceID(items.get(position));
		DeviceNode curnode = MyAppContext.getInstance().getCurrentNode();
		
		View view = inflater.inflate(R.layout.my_alertdialog_item, null);
		ImageView myad_headicon_imageview = (ImageView) view.findViewById(R.id.myad_headicon_imageview);
		TextView myad_nickname_textview = (TextView) view.findViewById(R.id.myad_nickname_textview);
		ImageView myad_betrack_imageview = (ImageView) view.findViewById(R.id.myad_betrack_imageview);
		
		if(node!=null && curnode!=null){
			Drawable drawable;
			// Only the exact string "0" counts as offline; any other value shows the online icon.
			if(node.getOnline().equals("0")){
				drawable = context.getResources().getDrawable(R.drawable.ic_offline);
			}else{
				drawable = context.getResources().getDrawable(R.drawable.ic_online);
			}
			myad_headicon_imageview.setImageDrawable(drawable);
			String deviceName = node.getDeviceName();
			myad_nickname_textview.setText(deviceName);
			// A node is matched to the current one by GUID, not by the device ID string used for
			// the lookup.
			if(curnode.getGUID().equals(node.getGUID())){
				myad_betrack_imageview.setVisibility(ImageView.VISIBLE);
			}else{
				myad_betrack_imageview.setVisibility(ImageView.GONE);
			}
		}
		
		return view;
	}
}

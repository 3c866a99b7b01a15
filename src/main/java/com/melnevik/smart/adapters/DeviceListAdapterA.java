package com.melnevik.smart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.utils.Utils;

import java.util.List;

/**
 * Lists peripherals (or IR remotes): icon, name and an edit button that reports the row position
 * to the listener. It shows the caller's list itself, so changes to it show after
 * notifyDataSetChanged.
 */
public class DeviceListAdapterA extends BaseAdapter implements View.OnClickListener {

	/** Receives the row position of a pressed edit button. */
	public interface IOnOffClickedListener {
		void onEditClicked(int position, View view);
	}

	private LayoutInflater mInflater;
	private List<DeviceSensor> mdata = null;
	private IOnOffClickedListener listener = null;

	public DeviceListAdapterA(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/** Keeps the reference; the caller calls notifyDataSetChanged. */
	public void setData(List<DeviceSensor> data) {
		mdata = data;
	}

	public void setOnOffClickedListener(IOnOffClickedListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return mdata == null ? 0 : mdata.size();
	}

	/** The device at position, or null outside the list. */
	@Override
	public Object getItem(int position) {
		return mdata == null || position < 0 || position >= mdata.size() ? null : mdata.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		if (item == null) {
			item = mInflater.inflate(R.layout.widget_item_device, parent, false);
		}
		DeviceSensor device = mdata.get(position);
		ImageView imvIcon = (ImageView) item.findViewById(R.id.widget_dev_icon);
		TextView tvName = (TextView) item.findViewById(R.id.widget_dev_name);
		Button btEdit = (Button) item.findViewById(R.id.widget_dev_edit);

		imvIcon.setImageBitmap(Utils.getImageFromAssetsFile("img/dev/"
				+ MyAppContext.device_type_list.getImgName(device.type, device.subType)));
		tvName.setText(device.name);
		btEdit.setTag(position);
		btEdit.setOnClickListener(this);
		return item;
	}

	@Override
	public void onClick(View view) {
		if (listener != null) {
			listener.onEditClicked((Integer) view.getTag(), view);
		}
	}
}

/*
 * Shows a list of zones. setData keeps the caller's list without copying it, and getCount reports
 * 0 until a list is set. getView reuses a recycled row when one is given. It then sets the icon,
 * name and zone number of the sensor at that position. The icon is loaded from the assets folder
 * img/dev, using the image name the shared device type catalogue gives for the sensor's type and
 * subtype.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.utils.Utils;

import java.util.List;

/**
 * Lists the host's zones (sensors): type icon, name and zone number. It shows the caller's list
 * itself, so changes to it show after notifyDataSetChanged.
 */
public class AreaListViewAdapter extends BaseAdapter {
	/**
	 * Kept only to format the zone number string.
	 */
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Null until setData; getCount is then 0, so getView is not asked for rows.
	 */
	private List<DeviceSensor> mdata = null;

	public AreaListViewAdapter(Context context) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	/** Keeps the reference; the caller calls notifyDataSetChanged. */
	public void setData(List<DeviceSensor> data) {
		mdata = data;
	}

	@Override
	public int getCount() {
		return mdata == null ? 0 : mdata.size();
	}

	@Override
	public Object getItem(int position) {
		// Null for a position outside the list, rather than an exception.
		return mdata == null || position < 0 || position >= mdata.size() ? null : mdata.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids move when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		// A recycled row is reused as is; every view is set again below, so no values from its
		// previous sensor remain.
		if (item == null) {
			item = mInflater.inflate(R.layout.widget_item_area, parent, false);
		}
		DeviceSensor sensor = mdata.get(position);
		ImageView imvIcon = (ImageView) item.findViewById(R.id.widget_area_icon);
		TextView tvName = (TextView) item.findViewById(R.id.widget_area_name);
		TextView tvNumber = (TextView) item.findViewById(R.id.widget_area_number);

		imvIcon.setImageBitmap(Utils.getImageFromAssetsFile("img/dev/"
				+ MyAppContext.device_type_list.getImgName(sensor.type, sensor.subType)));
		tvName.setText(sensor.name);
		// The zone index is filled into the widget_zone_number format string.
		tvNumber.setText(context.getString(R.string.widget_zone_number, sensor.index));
		return item;
	}
}

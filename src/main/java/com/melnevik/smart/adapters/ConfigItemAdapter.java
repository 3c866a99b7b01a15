package com.melnevik.smart.adapters;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * The host settings grid: each map gives an icon (drawable id) and two texts, bound to the views
 * of the cell layout as SimpleAdapter does.
 */
public class ConfigItemAdapter extends SimpleAdapter {

	public ConfigItemAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}

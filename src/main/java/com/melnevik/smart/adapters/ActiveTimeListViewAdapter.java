package com.melnevik.smart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.wheel.widgets.DoubleNumberPicker;
import com.melnevik.smart.widgets.MyWeekPicker;
import com.melnevik.smart.xmlparser.AlarmCenterConfig;

import java.util.List;
import java.util.Locale;

/**
 * Lists the time windows of an active-time setting and edits them in place: the check box sets
 * the enable bit 0x80 of flag, the weekday text opens a MyWeekPicker, and the start and end
 * times open an hour:minute DoubleNumberPicker (time1 / time2 in minutes since midnight).
 * getData returns the edited list. The context must be an Activity, since rows open dialogs.
 */
public class ActiveTimeListViewAdapter extends BaseAdapter {
	/** flag bit that marks a window as enabled. */
	private static final int FLAG_ENABLED = 0x80;

	private Context context;
	private LayoutInflater mInflater;
	private List<AlarmCenterConfig.Timeralm> mdata = null;

	public ActiveTimeListViewAdapter(Context context) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	/** Keeps the reference; edits change these objects. */
	public void setData(List<AlarmCenterConfig.Timeralm> data) {
		mdata = data;
	}

	/** The list given to setData, with the edits made so far. */
	public List<AlarmCenterConfig.Timeralm> getData() {
		return mdata;
	}

	@Override
	public int getCount() {
		return mdata == null ? 0 : mdata.size();
	}

	@Override
	public Object getItem(int position) {
		return mdata == null || position < 0 || position >= mdata.size() ? null : mdata.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static String timeText(int minutes) {
		return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		if (item == null) {
			item = mInflater.inflate(R.layout.widget_item_active_time, parent, false);
		}
		final AlarmCenterConfig.Timeralm timer = mdata.get(position);
		CheckBox cbEnable = (CheckBox) item.findViewById(R.id.widget_at_enable);
		TextView tvDays = (TextView) item.findViewById(R.id.widget_at_days);
		TextView tvStart = (TextView) item.findViewById(R.id.widget_at_start);
		TextView tvEnd = (TextView) item.findViewById(R.id.widget_at_end);

		cbEnable.setChecked((timer.flag & FLAG_ENABLED) != 0);
		cbEnable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((CheckBox) v).isChecked()) {
					timer.flag |= FLAG_ENABLED;
				} else {
					timer.flag &= ~FLAG_ENABLED;
				}
			}
		});

		tvDays.setText(TsvUtil.getStringFromDateFlag(timer.flag));
		tvDays.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyWeekPicker picker = new MyWeekPicker(context, 0, timer.flag);
				picker.setWeekDaySetListener(new MyWeekPicker.OnWeekDaySetListener() {
					@Override
					public void onDateSet(int identify, int flag) {
						timer.flag = flag;
						notifyDataSetChanged();
					}
				});
				picker.show();
			}
		});

		tvStart.setText(timeText(timer.time1));
		tvStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DoubleNumberPicker picker = new DoubleNumberPicker(context, 0, 0, 24, 1,
						timer.time1 / 60, 0, 60, 1, timer.time1 % 60);
				picker.setNumberPickerListener(new DoubleNumberPicker.IDoubleNumberPickerListener() {
					@Override
					public void onDoubleNumberSet(int identify, int hour, int minute) {
						timer.time1 = hour * 60 + minute;
						notifyDataSetChanged();
					}
				});
				picker.show();
			}
		});

		tvEnd.setText(timeText(timer.time2));
		tvEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DoubleNumberPicker picker = new DoubleNumberPicker(context, 0, 0, 24, 1,
						timer.time2 / 60, 0, 60, 1, timer.time2 % 60);
				picker.setNumberPickerListener(new DoubleNumberPicker.IDoubleNumberPickerListener() {
					@Override
					public void onDoubleNumberSet(int identify, int hour, int minute) {
						timer.time2 = hour * 60 + minute;
						notifyDataSetChanged();
					}
				});
				picker.show();
			}
		});
		return item;
	}
}

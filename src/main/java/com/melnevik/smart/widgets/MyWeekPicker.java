package com.melnevik.smart.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.utils.TsvUtil;

/**
 * A dialog for picking weekdays: one check box per day bit 0-6 of a weekday flag, labelled as
 * TsvUtil.getStringFromDateFlag names that bit. OK closes it and reports the new flag; bits above
 * the seven day bits (e.g. 0x80 "enabled") are kept as they were. Cancel just closes it.
 */
public class MyWeekPicker extends Dialog implements View.OnClickListener {

	/** Receives the new weekday flag. */
	public interface OnWeekDaySetListener {
		void onDateSet(int identify, int flag);
	}

	private final int identify;
	private final int flag;
	private final CheckBox[] days = new CheckBox[7];
	private OnWeekDaySetListener listener;

	public MyWeekPicker(Context context, int identify, int flag) {
		super(context);
		this.identify = identify;
		this.flag = flag;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.widget_week_picker);

		LinearLayout container = (LinearLayout) findViewById(R.id.widget_week_days);
		for (int i = 0; i < days.length; i++) {
			days[i] = new CheckBox(context);
			days[i].setText(TsvUtil.getStringFromDateFlag(1 << i));
			days[i].setTextColor(Color.rgb(0x21, 0x21, 0x21));
			days[i].setChecked((flag & (1 << i)) != 0);
			container.addView(days[i]);
		}
		findViewById(R.id.widget_week_ok).setOnClickListener(this);
		findViewById(R.id.widget_week_cancel).setOnClickListener(this);
	}

	public void setWeekDaySetListener(OnWeekDaySetListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (v.getId() == R.id.widget_week_ok && listener != null) {
			int result = flag & ~0x7F;
			for (int i = 0; i < days.length; i++) {
				if (days[i].isChecked()) {
					result |= 1 << i;
				}
			}
			listener.onDateSet(identify, result);
		}
	}
}

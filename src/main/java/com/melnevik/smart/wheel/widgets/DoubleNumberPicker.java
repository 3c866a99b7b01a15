package com.melnevik.smart.wheel.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.adapters.TextPickerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A dialog with two number wheels side by side (e.g. hours : minutes). Each wheel has count
 * entries start, start+step, ... and opens at the given entry index. OK closes it and reports
 * the two chosen values (not indices); Cancel just closes it.
 */
public class DoubleNumberPicker extends Dialog implements View.OnClickListener {

	/** Receives the two chosen values. */
	public interface IDoubleNumberPickerListener {
		void onDoubleNumberSet(int identify, int number1, int number2);
	}

	private final int identify;
	private final int start1, step1, start2, step2;
	private final WheelView wheel1;
	private final WheelView wheel2;
	private IDoubleNumberPickerListener listener;

	public DoubleNumberPicker(Context context, int identify, int start1, int count1, int step1,
			int curIndex1, int start2, int count2, int step2, int curIndex2) {
		super(context);
		this.identify = identify;
		this.start1 = start1;
		this.step1 = step1;
		this.start2 = start2;
		this.step2 = step2;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.widget_picker_dialog);

		wheel1 = (WheelView) findViewById(R.id.widget_picker_wheel1);
		wheel1.setViewAdapter(numbers(context, start1, count1, step1));
		wheel1.setCurrentItem(curIndex1);
		wheel2 = (WheelView) findViewById(R.id.widget_picker_wheel2);
		wheel2.setViewAdapter(numbers(context, start2, count2, step2));
		wheel2.setCurrentItem(curIndex2);
		wheel2.setVisibility(View.VISIBLE);
		findViewById(R.id.widget_picker_separator).setVisibility(View.VISIBLE);

		findViewById(R.id.widget_picker_ok).setOnClickListener(this);
		findViewById(R.id.widget_picker_cancel).setOnClickListener(this);
	}

	/** Two-digit labels for start, start+step, ... (count entries). */
	private static TextPickerAdapter numbers(Context context, int start, int count, int step) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			list.add(String.format(Locale.US, "%02d", start + i * step));
		}
		TextPickerAdapter adapter = new TextPickerAdapter(context);
		adapter.setData(list);
		return adapter;
	}

	public void setNumberPickerListener(IDoubleNumberPickerListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (v.getId() == R.id.widget_picker_ok && listener != null) {
			listener.onDoubleNumberSet(identify, start1 + wheel1.getCurrentItem() * step1,
					start2 + wheel2.getCurrentItem() * step2);
		}
	}
}

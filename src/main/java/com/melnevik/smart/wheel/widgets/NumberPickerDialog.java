/*
 * Builds a picker dialog from a shared layout and fills its first wheel with one label per integer
 * from min to max. It maps between a value and a wheel position by subtracting or adding min. The
 * caller sets a listener after construction, and the result goes to it only on OK.
 */
package com.melnevik.smart.wheel.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.adapters.TextPickerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog with a title and one number wheel from min to max (inclusive), followed by a unit
 * label. OK closes it and reports the chosen value; Cancel just closes it.
 */
public class NumberPickerDialog extends Dialog implements View.OnClickListener {

	/** Receives the chosen value. */
	public interface INumberPickerListener {
		void onNumberSet(int identify, int number);
	}

	private final int identify;
	/**
	 * Offset between a value and its wheel index: index 0 holds min, so value = min + index.
	 */
	private final int min;
	private final WheelView wheel;
	private INumberPickerListener listener;

	public NumberPickerDialog(Context context, String unit, String title, int identify, int min,
			int max, int current) {
		super(context);
		this.identify = identify;
		this.min = min;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.widget_picker_dialog);

		TextView tvTitle = (TextView) findViewById(R.id.widget_picker_title);
		tvTitle.setText(title);
		tvTitle.setVisibility(View.VISIBLE);
		TextView tvUnit = (TextView) findViewById(R.id.widget_picker_unit);
		tvUnit.setText(unit);
		tvUnit.setVisibility(View.VISIBLE);

		List<String> numbers = new ArrayList<String>();
		for (int n = min; n <= max; n++) {
			numbers.add(String.valueOf(n));
		}
		TextPickerAdapter adapter = new TextPickerAdapter(context);
		adapter.setData(numbers);
		wheel = (WheelView) findViewById(R.id.widget_picker_wheel1);
		wheel.setViewAdapter(adapter);
		// current becomes an index, e.g. min 5 and current 8 give index 3; a value outside
		// min..max is clamped by the wheel to its first or last entry.
		wheel.setCurrentItem(current - min);

		findViewById(R.id.widget_picker_ok).setOnClickListener(this);
		findViewById(R.id.widget_picker_cancel).setOnClickListener(this);
	}

	public void setNumberPickerListener(INumberPickerListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (v.getId() == R.id.widget_picker_ok && listener != null) {
			// Index back to value, e.g. index 3 with min 5 reports 8. With max below min the wheel
			// is empty, stays at index 0, and OK still reports min.
			listener.onNumberSet(identify, min + wheel.getCurrentItem());
		}
	}
}

package com.melnevik.smart.wheel.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.adapters.TextPickerAdapter;

import java.util.List;

/**
 * A dialog with one wheel of text options. OK closes it and reports the chosen text and its
 * zero-based index; Cancel just closes it.
 */
public class TextPickerDialog extends Dialog implements View.OnClickListener {

	/** Receives the chosen option and its zero-based index. */
	public interface ITextSetListener {
		void onTextSet(int identify, String text, int number);
	}

	private final int identify;
	private final List<String> options;
	private final WheelView wheel;
	private ITextSetListener listener;

	public TextPickerDialog(Context context, int identify, List<String> options, int currentIndex) {
		super(context);
		this.identify = identify;
		this.options = options;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.widget_picker_dialog);

		TextPickerAdapter adapter = new TextPickerAdapter(context);
		adapter.setData(options);
		wheel = (WheelView) findViewById(R.id.widget_picker_wheel1);
		wheel.setViewAdapter(adapter);
		wheel.setCurrentItem(currentIndex);

		findViewById(R.id.widget_picker_ok).setOnClickListener(this);
		findViewById(R.id.widget_picker_cancel).setOnClickListener(this);
	}

	public void setTextSetListener(ITextSetListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (v.getId() == R.id.widget_picker_ok && listener != null && !options.isEmpty()) {
			int index = wheel.getCurrentItem();
			listener.onTextSet(identify, options.get(index), index);
		}
	}
}

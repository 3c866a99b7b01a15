package com.melnevik.smart.widgets;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;

/**
 * A dialog that asks for one line of text: a title, an optional description, a text field and
 * OK / Cancel. OK closes it and passes the constructor's identify and the typed text to the
 * listener; Cancel just closes it.
 */
public class MyTextEntryDialog extends Dialog implements View.OnClickListener {

	/** Receives the text confirmed with OK. */
	public interface IOnTextSetListener {
		void onTextSet(int identify, String content);
	}

	private final int identify;
	private TextView tvDescription;
	private EditText edText;
	private Button btOk;
	private IOnTextSetListener listener;

	public MyTextEntryDialog(Context context, int identify, String title, String initialText) {
		super(context);
		this.identify = identify;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.widget_text_entry_dialog);
		((TextView) findViewById(R.id.widget_entry_title)).setText(title);
		tvDescription = (TextView) findViewById(R.id.widget_entry_description);
		edText = (EditText) findViewById(R.id.widget_entry_text);
		btOk = (Button) findViewById(R.id.widget_entry_ok);
		if (initialText != null) {
			edText.setText(initialText);
			edText.setSelection(edText.length());
		}
		btOk.setOnClickListener(this);
		findViewById(R.id.widget_entry_cancel).setOnClickListener(this);
	}

	/** A line of text shown between the title and the field. */
	public void setDescription(String description) {
		tvDescription.setText(description);
		tvDescription.setVisibility(View.VISIBLE);
	}

	public void setTextMaxLength(int maxLength) {
		edText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
	}

	/** inputType: an android.text.InputType value, e.g. TYPE_CLASS_NUMBER. */
	public void setTextMode(int inputType) {
		edText.setInputType(inputType);
	}

	public void setOnTextSetListener(IOnTextSetListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (v == btOk && listener != null) {
			listener.onTextSet(identify, edText.getText().toString());
		}
	}
}

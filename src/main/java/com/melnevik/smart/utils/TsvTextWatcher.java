package com.melnevik.smart.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * A TextWatcher that reports text changes together with the view it watches, so one listener can
 * serve many rows (the row is read from the view's tag).
 */
public class TsvTextWatcher implements TextWatcher {

	public interface IOnTextChangedListener {
		void onTextChanged(View v, CharSequence s, int start, int before, int count);
	}

	private final View mView;
	private IOnTextChangedListener mListener = null;

	public TsvTextWatcher(View view) {
		mView = view;
	}

	public void setOnTextChangedListener(IOnTextChangedListener listener) {
		mListener = listener;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (mListener != null) {
			mListener.onTextChanged(mView, s, start, before, count);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}

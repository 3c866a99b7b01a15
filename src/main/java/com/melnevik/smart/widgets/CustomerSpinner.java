package com.melnevik.smart.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Spinner that also remembers the list of display strings its adapter was built from, so a
 * caller can read the entries back with getList(). Selection behaves as in any Spinner.
 */
public class CustomerSpinner extends Spinner {
	private List<String> list = new ArrayList<String>();

	public CustomerSpinner(Context context) {
		super(context);
	}

	public CustomerSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomerSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/** Keeps the entries; the caller sets the matching adapter itself. */
	public void setList(List<String> list) {
		this.list = list;
	}

	/** Keeps the entries; the caller sets the matching adapter itself. */
	public void setList(String[] items) {
		this.list = new ArrayList<String>(Arrays.asList(items));
	}

	/** The entries given to the last setList. */
	public List<String> getList() {
		return list;
	}
}

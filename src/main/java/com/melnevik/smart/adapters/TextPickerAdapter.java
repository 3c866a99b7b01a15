package com.melnevik.smart.adapters;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a WheelView: a list of display strings. One instance may serve several wheels.
 */
public class TextPickerAdapter {
	private List<String> data = new ArrayList<String>();

	/** The context is not needed to hold text; it is taken for symmetry with list adapters. */
	public TextPickerAdapter(Context context) {
	}

	/** Keeps the list; set it before the wheel is drawn. */
	public void setData(List<String> data) {
		this.data = data;
	}

	public int getItemsCount() {
		return data == null ? 0 : data.size();
	}

	/** The text at index, or "" outside the list. */
	public String getItemText(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return "";
		}
		return data.get(index);
	}
}

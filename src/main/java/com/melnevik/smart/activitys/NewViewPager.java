package com.melnevik.smart.activitys;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The main screen's page container: a plain support ViewPager that can be inflated from XML.
 */
public class NewViewPager extends ViewPager {

	public NewViewPager(Context context) {
		super(context);
	}

	public NewViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

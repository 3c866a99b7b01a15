/*
 * Shows the TV remote screen by inflating the sm_tv_remote_activity layout when the activity is
 * created, and holds no other logic.
 */
package com.melnevik.smart.remotes;

import android.app.Activity;
import android.os.Bundle;

import com.melnevik.jianshuzhineng.R;

public class TvRemoteActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sm_tv_remote_activity);
		
	}
	
}

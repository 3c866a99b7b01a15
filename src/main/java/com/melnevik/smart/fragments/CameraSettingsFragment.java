/*
 * Inflates a settings screen with five clickable rows and turns each click into an item code from
 * 1 to 5. The code is passed to the IOnItemClicked listener set through setOnItemClickListener.
 * With no listener set, clicks are ignored.
 */
package com.melnevik.smart.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melnevik.jianshuzhineng.R;

public class CameraSettingsFragment extends Fragment implements View.OnClickListener {
	/**
	 * Item codes handed to IOnItemClicked, one per row.
	 */
	public static final int e_item_timesetting = 1;
	public static final int e_item_networksetting = 2;
	public static final int e_item_recordsetting = 3;
	public static final int e_item_securitysetting = 4;
	public static final int e_item_mediasetting = 5;
	
	public interface IOnItemClicked {
		void onItemClicked(int item);
	}

	LinearLayout ll_timesetting;
	LinearLayout ll_networksetting;
	LinearLayout ll_recordsetting;
	LinearLayout ll_securitysetting;
	LinearLayout ll_mediasetting;
	ListView lv_camera_settings;
	Context mContext;

	/**
	 * May be null; onClick checks it before each call.
	 */
	private IOnItemClicked listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		View view = inflater.inflate(R.layout.fragment_camera_settings,
				container, false);
		// Must run after inflation, because it looks up the rows in the new view and makes this
		// fragment their click listener.
		initComponent(view);
		return view;
	}

	private void initComponent(View view) {
		ll_timesetting = (LinearLayout) view.findViewById(R.id.ll_timesetting);
		ll_networksetting = (LinearLayout) view
				.findViewById(R.id.ll_networksetting);
		ll_recordsetting = (LinearLayout) view
				.findViewById(R.id.ll_recordsetting);
		ll_securitysetting = (LinearLayout) view
				.findViewById(R.id.ll_securitysetting);
		ll_mediasetting = (LinearLayout) view
				.findViewById(R.id.ll_mediasetting);

		ll_timesetting.setOnClickListener(this);
		ll_networksetting.setOnClickListener(this);
		ll_recordsetting.setOnClickListener(this);
		ll_securitysetting.setOnClickListener(this);
		ll_mediasetting.setOnClickListener(this);
	}

	/**
	 * May be called before or after the view exists, since onClick reads the field each time.
	 */
	public void setOnItemClickListener(IOnItemClicked itemListener) {
		listener = itemListener;
	}

	@Override
	public void onClick(View v) {
		// Maps the clicked row's view id to its item code, for example the network row to 2; other
		// ids are ignored.
		switch (v.getId()) {
		case R.id.ll_timesetting:
			if (listener != null)
				listener.onItemClicked(e_item_timesetting);
			break;
		case R.id.ll_networksetting:
			if (listener != null)
				listener.onItemClicked(e_item_networksetting);
			break;
		case R.id.ll_recordsetting:
			if (listener != null)
				listener.onItemClicked(e_item_recordsetting);
			break;
		case R.id.ll_securitysetting:
			if (listener != null)
				listener.onItemClicked(e_item_securitysetting);
			break;
		case R.id.ll_mediasetting:
			if (listener != null)
				listener.onItemClicked(e_item_mediasetting);
			break;
		default:
			break;
		}
	}

}

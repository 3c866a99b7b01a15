/*
 * Shows a menu screen in which each of three rows starts another settings screen. The row
 * ll_alarm_phone_sms_setting opens SubPhoneSettingActivity, ll_sia_center_setting opens
 * SIASettingActivity and ll_cid_center_setting opens CIDSettingActivity. The back view closes the
 * menu.
 */
package com.melnevik.smart.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;

public class AlarmReceiptChooseActivity extends Activity implements View.OnClickListener{

	TextView backtolast = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_alarmreceipt_choose);
		LinearLayout ll_alarm_phone_sms_setting = (LinearLayout) findViewById(R.id.ll_alarm_phone_sms_setting);
		ll_alarm_phone_sms_setting.setOnClickListener(this);
		LinearLayout ll_sia_center_setting = (LinearLayout) findViewById(R.id.ll_sia_center_setting);
		ll_sia_center_setting.setOnClickListener(this);
		LinearLayout ll_cid_center_setting = (LinearLayout) findViewById(R.id.ll_cid_center_setting);
		ll_cid_center_setting.setOnClickListener(this);
		TextView tv_backtolast = (TextView) this.findViewById(R.id.backtolast);
		tv_backtolast.setOnClickListener(this);
	}

	/**
	 * This screen is not finished when a settings screen starts, so returning from that screen
	 * lands back on this menu. Clicks with any other id fall to default and are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtolast:
			finish();
			break;
		case R.id.ll_alarm_phone_sms_setting:
		{
			Intent intent = new Intent(AlarmReceiptChooseActivity.this,
					SubPhoneSettingActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.ll_sia_center_setting:
		{
			Intent intent = new Intent(AlarmReceiptChooseActivity.this,
					SIASettingActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.ll_cid_center_setting:
		{
			Intent intent = new Intent(AlarmReceiptChooseActivity.this,
					CIDSettingActivity.class);
			startActivity(intent);
			break;
		}
		default:
			break;
		}
	}

}

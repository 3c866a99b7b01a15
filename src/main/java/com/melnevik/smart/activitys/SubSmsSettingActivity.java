package com.melnevik.smart.activitys;

import com.melnevik.jianshuzhineng.R;

/** The five SMS alarm numbers of the host (grid item "alarm alert"): 218 / 219. */
public class SubSmsSettingActivity extends SubPhoneSettingActivity {
	{
		cmdGet = 218;
		cmdSet = 219;
		titleRes = R.string.alarmalert;
	}
}

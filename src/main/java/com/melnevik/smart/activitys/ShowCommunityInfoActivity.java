/*
 * Shows the host's community notice. onCreate sends 223 with an empty body. onSendCmdAnswer keeps
 * only 223 answers from the host in deviceId, takes the text out and passes it in a handler
 * message. onHandleMessage then shows the text, a placeholder when it is empty, or a failure
 * toast.
 */
package com.melnevik.smart.activitys;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;

import org.json.JSONArray;

/**
 * The community notice of the host named by the extra "deviceId" (the current host), as the host
 * answers 223: "" -> [223,[text]].
 */
public class ShowCommunityInfoActivity extends BaseActivity implements View.OnClickListener {

	TextView tv_community_info;
	String deviceId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_community_info);
		deviceId = getIntent().getStringExtra("deviceId");
		findViewById(R.id.backtolast).setOnClickListener(this);
		tv_community_info = (TextView) findViewById(R.id.tv_community_info);
		sendXmlCmd(223, 223, "");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backtolast) {
			finish();
		}
	}

	@Override
	public void onSendCmdAnswer(int error, String GUID, String content, short cmd, short cmdidx) {
		// Answers to other commands or from other hosts are ignored.
		if (cmd != 223 || !GUID.equals(deviceId)) {
			return;
		}
		Message msg = handler.obtainMessage(223, error, 0);
		try {
			// For content [223,["Water off"]] obj becomes "Water off"; a malformed answer sets
			// arg1 to -1, so it shows as a failure.
			msg.obj = new JSONArray(content).getJSONArray(1).getString(0);
		} catch (Exception e) {
			msg.arg1 = -1;
		}
		handler.sendMessage(msg);
	}

	@Override
	public void onHandleMessage(Message msg) {
		if (msg.what != 223) {
			return;
		}
		// arg1 holds the host's error code, or -1 after a parse failure.
		if (msg.arg1 != 0) {
			MyAppContext.makeToast(R.string.fail);
		} else if ("".equals(msg.obj)) {
			tv_community_info.setText(R.string.main_community_none);
		} else {
			tv_community_info.setText((String) msg.obj);
		}
	}
}

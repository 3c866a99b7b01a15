/*
 * Lists the person names stored for one fingerprint lock, identified by the "index" and "name"
 * extras, and lets the user rename them. Names are requested with command 167, starting at 1 and
 * asking for 20, and each rename goes out as command 168 with the lock index, row position and new
 * name. Replies are posted to the handler with the command as what and the error code as arg1; a
 * 167 reply appends parsed names to m_data and redraws the list, while a 168 reply only shows a
 * toast.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.adapters.FingerPrintNameListAdp;
import com.melnevik.smart.data.FingerPrintName;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.widgets.MyTextEntryDialog;
import com.melnevik.smart.xmlparser.JsonParserFingerPrintLock;

import java.util.ArrayList;
import java.util.List;

public class FPLockPersonNameActivity extends BaseActivity implements
		FingerPrintNameListAdp.IOnButtonClick, View.OnClickListener, MyTextEntryDialog.IOnTextSetListener {

	MyListView fingerlock_mylistview;
	FingerPrintNameListAdp adapter;
	/**
	 * Backs the adapter; replies append to it, so repeated 167 replies accumulate rather than
	 * replace earlier names.
	 */
	List<FingerPrintName> m_data = new ArrayList<FingerPrintName>();

	TextView tv_backtolast;
	TextView tv_title;
	String m_fplock_name;
	int m_fplock_index;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_fingerprint_lock_list);
		Intent intent = getIntent();
		m_fplock_index = intent.getIntExtra("index", 0);
		m_fplock_name = intent.getStringExtra("name");

		tv_title = (TextView) findViewById(R.id.tv_title);
		fingerlock_mylistview = (MyListView) findViewById(R.id.fingerlock_mylistview);
		tv_title.setText(m_fplock_name);
		adapter = new FingerPrintNameListAdp(FPLockPersonNameActivity.this,
				false);
		adapter.setListener(this);
		fingerlock_mylistview.setAdapter(adapter);
		fingerlock_mylistview.setLoadEnable(false);
		fingerlock_mylistview.setRefreshEnable(false);
		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		tv_backtolast.setOnClickListener(this);

		// Only this one request is made, so the list holds what replies to it return.
		getFPLockNameList(1, 20);

	}

	private void getFPLockNameList(int start, int step) {
		String xml = JsonParserFingerPrintLock.buildGetFPLockPersonName(
				167, m_fplock_index, start,
				step);
		sendXmlCmd(167,
				167, xml);
	}

	private void sendSetFPLockNameCmd(int index, String newname) {
		String xml = JsonParserFingerPrintLock.buildSetFPLockPersonName(
				168, m_fplock_index, index,
				newname);
		sendXmlCmd(168,
				168, xml);
	}

	private void updateView() {
		adapter.setData(m_data);
		adapter.notifyDataSetChanged();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtolast:
			finish();
			break;
		}

	}

	@Override
	public void onSendCmdAnswer(int errorCode, String deviceId,
			String extraData, short cmdId, short cmdIdx) {
		Message msg = new Message();
		msg.what = cmdId;
		msg.arg1 = errorCode;
		Log.i("onSendCmdAnswer", "errorcode=" + errorCode + " extraData="
				+ extraData);

		// Failures and replies without data are forwarded unparsed; any other reply, a successful
		// 168 included, falls through the switch to the send at the end.
		if (errorCode != 0
				|| extraData == null) {
			handler.sendMessage(msg);
			return;
		}

		switch (cmdId) {
		case 167: {

			JsonParserFingerPrintLock sax = new JsonParserFingerPrintLock();
			try {
				List<FingerPrintName> tmp = sax.getFPLockNameList(extraData);
				if (tmp != null){
					// A null list adds nothing but is still reported as success.
					m_data.addAll(tmp);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A parse failure still reaches onHandleMessage as 167, which notes the failure
				// and redraws whatever m_data already holds.
				msg.arg1 = -1;
			}
			break;
		}
		}
		handler.sendMessage(msg);

	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case 167:
			if (msg.arg1 != 0)
				MyAppContext.makeToast(R.string.fail);
			updateView();
			break;
		case 168:
			if (msg.arg1 == 0) {
				MyAppContext.makeToast(R.string.ok);
			} else
				MyAppContext.makeToast(R.string.fail);
			break;
		}

	}

	/**
	 * The row position is passed to the dialog as its identifier and comes back as identify in
	 * onTextSet.
	 */
	@Override
	public void onEditClicked(int position) {
		String name = m_data.get(position).name;
		MyTextEntryDialog entry = new MyTextEntryDialog(
				FPLockPersonNameActivity.this, position, getString(R.string.edit),
				name);
		entry.setOnTextSetListener(this);
		entry.show();

	}

	/**
	 * Sends the rename without changing m_data, unlike onTextSet.
	 */
	@Override
	public void onSaveClicked(int position, String name) {
		sendSetFPLockNameCmd(position, name);
	}

	@Override
	public void onTextSet(int identify, String content) {
		// The name in m_data changes and is redrawn before command 168 is answered; a failed reply
		// only shows a toast and leaves the new name in the list.
		int position = identify;
		m_data.get(position).name = content;
		adapter.notifyDataSetChanged();

		sendSetFPLockNameCmd(position, content);
	}
}

/*
 * Shows the event history of the current host, fetching it page by page. Each 169 reply is parsed
 * on the worker thread into a list of HistoryLog, which travels in the message itself rather than
 * in a shared field. The main thread appends the list to logs, refreshes the adapter and asks for
 * the next page until arg1 is 0.
 */
package com.melnevik.smart.activitys;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.adapters.HistoryRecordAdapter;
import com.melnevik.smart.data.HistoryLog;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The event history of the current host, read page by page with 169:
 * [169,[start,end]] -> [169,[[sum,start,count], event, ...]], each event the 9 values of
 * notification 208 [type,resv1,resv2,resv3,zoneName,devId,time,resv,other].
 */
public class HistoryActivity extends BaseActivity implements View.OnClickListener {
	private static final int PAGE_SIZE = 10;
	private static final int MSG_PAGE = 1;
	private static final int MSG_FAIL = 2;

	MyListView listview;
	HistoryRecordAdapter adp;
	List<HistoryLog> logs = new ArrayList<HistoryLog>();
	String cur_device_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		if (MyAppContext.getInstance().getCurrentNode() == null) {
			MyAppContext.makeToast(R.string.no_device);
			finish();
			return;
		}
		cur_device_id = MyAppContext.getInstance().getCurrentNode().getGUID();
		findViewById(R.id.backtolast).setOnClickListener(this);
		listview = (MyListView) findViewById(R.id.lv_history);
		listview.setLoadEnable(false);
		listview.setRefreshEnable(false);
		adp = new HistoryRecordAdapter(this);
		listview.setAdapter(adp);
		askHistory(1);
	}

	private void askHistory(int start) {
		sendXmlCmd(169, 169, JsonParserPeripheralList.buildAskPeripheralList(169, start, start + PAGE_SIZE - 1));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backtolast) {
			finish();
		}
	}

	/** Parses a page; the handler gets the events in obj and the next start in arg1 (0 = last page). */
	@Override
	public void onSendCmdAnswer(int error, String GUID, String content, short cmd, short cmdidx) {
		if (cmd != 169) {
			return;
		}
		if (error == 0) {
			try {
				JSONArray page = new JSONArray(content).getJSONArray(1);
				JSONArray head = page.getJSONArray(0);
				int count = head.getInt(2);
				List<HistoryLog> events = new ArrayList<HistoryLog>();
				// Events start at index 1 because index 0 is the page head, and the loop reads as
				// many events as the head's count states.
				for (int i = 1; i <= count; i++) {
					JSONArray ev = page.getJSONArray(i);
					HistoryLog log = new HistoryLog();
					log.type = ev.getInt(0);
					log.param1 = ev.getInt(1);
					log.param2 = ev.getInt(2);
					log.param3 = ev.getInt(3);
					// Values 5 (the device id) and 7 are not stored.
					log.sensorName = ev.getString(4);
					log.timeSince1970 = ev.getLong(6);
					log.resStr = ev.getString(8);
					events.add(log);
				}
				// next is the first event after this page. The page counts as the last when it is
				// empty or when next is beyond the total. With 15 events, start 11 and count 5
				// give 16, which is not below 16, so arg1 is 0.
				int next = head.getInt(1) + count;
				handler.sendMessage(handler.obtainMessage(MSG_PAGE, count > 0 && next < head.getInt(0) + 1 ? next : 0, 0, events));
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached on a nonzero error code or on any parse failure, including a malformed or short
		// page.
		handler.sendEmptyMessage(MSG_FAIL);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case MSG_PAGE:
			logs.addAll((List<HistoryLog>) msg.obj);
			// The adapter is given the whole list gathered so far each time.
			adp.setDataEx(logs, cur_device_id);
			adp.notifyDataSetChanged();
			if (msg.arg1 > 0) {
				askHistory(msg.arg1);
			}
			break;
		case MSG_FAIL:
			MyAppContext.makeToast(R.string.fail);
			break;
		default:
			break;
		}
	}
}

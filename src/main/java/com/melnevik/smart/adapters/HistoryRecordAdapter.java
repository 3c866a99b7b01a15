/*
 * Turns HistoryRecord entries into rows showing a weekday and time, a month and day, and the event
 * text. Records arrive in one of two ways. setData takes them directly and refreshes the list.
 * setDataEx converts HistoryLog entries, builds each message with
 * Alarmservice.buildNotificationMessage, and does not notify. getView takes every date part from
 * timeSince1970 through Utils and picks the localized names from string resources.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.Alarmservice;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.HistoryLog;
import com.melnevik.smart.data.HistoryRecord;
import com.melnevik.smart.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class HistoryRecordAdapter extends BaseAdapter {

	List<HistoryRecord> data=null;
	LayoutInflater mInflater;
	
	public HistoryRecordAdapter(Context context)
	{
		mInflater=LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data==null?0:data.size();
	}

	@Override
	public Object getItem(int position) {
		return  data!=null&&data.size()>position?data.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Strings and colors come from the application-wide context, not from the inflater's
		// context.
		Resources rs= MyAppContext.getInstance().getResources();
		HistoryRecord record=(HistoryRecord)getItem(position);
		// A recycled row is reused as it is, while a null one is inflated; no holder is cached, so
		// the text views are looked up on every call.
		LinearLayout item = (LinearLayout) convertView;
		if (convertView == null)item = (LinearLayout)mInflater.inflate(R.layout.history_listitem, null);
		
		
		TextView tv_historytime  = (TextView) item.findViewById(R.id.tv_historytime);
		TextView tv_historydate = (TextView) item.findViewById(R.id.tv_historydate);
		TextView tv_eventdesc = (TextView) item.findViewById(R.id.tv_eventdesc);
		tv_historytime.setText(Utils.getFormatTime(record.timeSince1970));
		
		int year =Utils.getYear(record.timeSince1970);
		int month=Utils.getMonth(record.timeSince1970);
		int day=Utils.getDay(record.timeSince1970);
		int dayinweek=Utils.getDayInWeek(record.timeSince1970);
		
		
		String time = Utils.getHourMinute(record.timeSince1970);
		
		
		int[] allMonthName=new int[]{
			R.string.January,
			R.string.February,
			R.string.March,
			R.string.April,
			R.string.May,
			R.string.June,
			R.string.July,
			R.string.Augest,
			R.string.September,
			R.string.October,
			R.string.November,
			R.string.December,
		};
		
		int[] allDaysInWeek=new int[]{
			R.string.sun,
			R.string.mon,
			R.string.tue,
			R.string.wed,
			R.string.thu,
			R.string.fri,
			R.string.sat
		};
		// A year before 1980 shows "??". Otherwise dayinweek is used as a 1-based index, so 1
		// picks R.string.sun and 7 picks R.string.sat, with the hour and minute on the next line.
		String weekdaystring=year<1980?"??":rs.getString(allDaysInWeek[dayinweek-1])+"\r\n"+time;
		tv_historytime.setText(weekdaystring);
		// The month is used as a 0-based index here: 0 picks January and 11 picks December, with
		// the day number on the next line.
		String datestring=year<1980?"??":rs.getString(allMonthName[month])+"\r\n"+day;
		tv_historydate.setText(datestring);
		tv_historytime.setTextColor(rs.getColor(R.color.white));
		tv_eventdesc.setTextColor(rs.getColor(R.color.white));
		tv_eventdesc.setText(record.record);
		
		
		return item;
	}

	public void setData(List<HistoryRecord> recordList) {
		data=recordList;
		notifyDataSetChanged();
	}

	/**
	 * Replaces data with a new list and marks each converted record as read; nodeid is passed
	 * through to every message build. The caller must call notifyDataSetChanged afterwards.
	 */
	public void setDataEx(List<HistoryLog> list, String nodeid) {
		data=new ArrayList<HistoryRecord>();
		for(HistoryLog log:list)
		{
			HistoryRecord record=new HistoryRecord();
			record.isRead=true;
			record.timeSince1970=log.timeSince1970;
			record.record= Alarmservice.buildNotificationMessage(log.type,log.param1,log.param2,log.param3,log.sensorName,nodeid,log.resStr);
			data.add(record);
		}
	}

}

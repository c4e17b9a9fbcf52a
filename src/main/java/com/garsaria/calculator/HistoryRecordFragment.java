/*
 * Shows past calculations, each with its expression, result and time, grouped under a heading for
 * each date. Records are kept in a private SharedPreferences file: each key is the time in
 * milliseconds, and each value is the written expression, then '=', then the result.
 * loadHistoryRecord reads the records and sorts them newest first. addRecord inserts a new record
 * at the head of the list and saves it, and clearRecord empties both the list and the file. The
 * adapter reads mRecords on every call, so each change to the list is followed by
 * notifyDataSetChanged.
 */
package com.garsaria.calculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garsaria.base.Element;
import com.garsaria.base.Express;
import com.garsaria.base.util.DateUtil;
import com.garsaria.base.util.SystemUtil;
import com.garsaria.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HistoryRecordFragment extends BaseFragment {

	private static final String SP_NAME = "history-record";
	
	private SharedPreferences sp;
	private List<HistoryRecord> mRecords = new ArrayList<HistoryRecord>();
	private HistoryRecordAdapter mAdapter;
	private ListView mListView;
	
	public HistoryRecordFragment() {
		// The preferences file is opened from the application context in the constructor, so
		// addRecord can save before any view exists.
		sp = SystemUtil.getApplication().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("历史记录");
		setPageName("HistoryRecord");
	}
	
	@Override
	public void onViewInit(Bundle savedInstanceState) {
		super.onViewInit(savedInstanceState);
		setContentView(R.layout.cc_history_record_layout);
		initView();
	}
	
	public void loadHistoryRecord() {
		// loadRecord replaces the list object itself; this works because the adapter always reads
		// the current mRecords field rather than holding its own copy.
		mRecords = HistoryRecord.loadRecord(sp);
		// Sorts in descending order of time, newest first, which matches the head insertion done
		// by addRecord; for times 200 and 100, compare returns -1, so 200 is placed first.
		Collections.sort(mRecords, new Comparator<HistoryRecord>() {
			@Override
			public int compare(HistoryRecord a, HistoryRecord b) {
				return a.time > b.time ? -1 : a.time < b.time? 1 : 0;
			}
		});
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private void initView() {
		//初始化ActionBar View
		getActionBar().setCustomView(R.layout.cc_history_record_actionbar_view);
		TextView clearTv = (TextView) getActionBar().findViewById(R.id.cc_clear);
		clearTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearRecord();
			}
		});
		mListView = (ListView) findViewById(R.id.cc_record_list_view);
		mAdapter = new HistoryRecordAdapter();
		mListView.setAdapter(mAdapter);
	}
	
	/**
	 * Records share a preferences key when their times are equal, so a second record with the same
	 * millisecond overwrites the stored one while both remain in the in-memory list.
	 */
	public void addRecord(List<Element> es, String result, long time){
		HistoryRecord record = new HistoryRecord(new Express(es), result, time);
		if (mRecords != null) {
			// Inserting at the head keeps the list newest first without re-sorting.
			mRecords.add(0, record);//在0位置添加最新的记录
		}
		record.save(sp);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Called from the action bar's clear button, which is wired in initView, so mAdapter is
	 * already set by the time this runs.
	 */
	public void clearRecord(){
		mRecords.clear();
		mAdapter.notifyDataSetChanged();
		SharedPreferences.Editor editor = sp.edit();
		// Removes every key in this preferences file; the code here writes only history records to
		// it.
		editor.clear();
		editor.commit();
	}
	
	public boolean isEmpty(){
		return mRecords.isEmpty();
	}
	
	private class HistoryRecordAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mRecords.size();
		}

		@Override
		public Object getItem(int position) {
			return mRecords.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView keeps its click listener, and only its texts and visibility
			// are reset below.
			if (convertView == null) {
				convertView = View.inflate(getPackageContext(), R.layout.cc_history_record_list_item, null);
				//消费item的点击事件
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			}
			HistoryRecord item = mRecords.get(position);
			TextView titleTv = (TextView) convertView.findViewById(R.id.cc_title);
			View lineView = convertView.findViewById(R.id.cc_line);
			TextView expTv = (TextView) convertView.findViewById(R.id.cc_exp);
			TextView timeTv = (TextView) convertView.findViewById(R.id.cc_time);
			// Only the first row of each day shows the date heading and divider line.
			if (isShowTitle(position)) {
				titleTv.setVisibility(View.VISIBLE);
				lineView.setVisibility(View.VISIBLE);
				titleTv.setText(DateUtil.formatYMD(item.time));//设置日期字样
			}else {
				titleTv.setVisibility(View.GONE);
				lineView.setVisibility(View.GONE);
			}
			expTv.setText(item.exp.toString() + "=" + item.result.toString());
			timeTv.setText(DateUtil.formatHMS(item.time));
			return convertView;
		}
		
		/**
		 * 判断是否显示日期样式
		 */
		private boolean isShowTitle(int position){
			// Because the list is newest first, a row starts a new date group when its formatted
			// date differs from the row above it. For example, row 0 at 00:01 on one day and row 1
			// at 23:59 on the previous day give different strings, so row 1 gets a heading.
			// Negative positions get no heading.
			boolean show = true;
			if (position == 0) {
				show = true;
			}else if (position > 0) {
				String str0 = DateUtil.formatYMD(mRecords.get(position-1).time);
				String str1 = DateUtil.formatYMD(mRecords.get(position).time);
				show = !str0.equals(str1);
			}else {
				show = false;
			}
			return show;
		}
		
	};
	
	/**
	 * One calculation: the parsed expression, the result text and the time in milliseconds, which
	 * also serves as its preferences key.
	 */
	public static class HistoryRecord {
		public Express exp;
		public String result;
		public long time;//毫秒数
		public HistoryRecord(Express exp, String result, long time) {
			super();
			this.exp = exp;
			this.result = result;
			this.time = time;
		}
		
		
		public void save(SharedPreferences sp){
			SharedPreferences.Editor editor = sp.edit();
			//将表达式转化成字符串形式
			String sexp = Express.write(exp) + '=' + result;
			editor.putString(String.valueOf(time), sexp);
			editor.commit();
		}
		
		public static List<HistoryRecord> loadRecord(SharedPreferences sp){
			List<HistoryRecord> records = new ArrayList<HistoryRecord>();
			// The map's iteration order is not specified, so callers sort the returned list.
			Map<String, ?> map = sp.getAll();
			Set<String> keys = map.keySet();
			for (String key : keys) {
				// Every key in the file must parse as a long; any other key makes Long.parseLong
				// throw NumberFormatException.
				long time = Long.parseLong(key);
				String sexp = map.get(key).toString();
				// The first '=' separates the expression from the result, so the written tags must
				// not contain '=', although the result part may.
				int t = sexp.indexOf('=');
				Express express = Express.read(sexp.substring(0, t));
				String result = sexp.substring(t+1);
				HistoryRecord record = new HistoryRecord(express, result, time);
				records.add(record);
			}
			return records;
		}
		
	}

}

/*
 * Shows each Function's name in a TextView tinted with its curve color, reading the list it was
 * given by reference, so later changes show after notifyDataSetChanged.
 */
package com.garsaria.drawer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 函数列表：每个函数的名称，用它在画布上的颜色。
 */
public class FunctionListAdapter extends BaseAdapter {
	private Context mContext;
	private List<Function> mFunctions;

	public FunctionListAdapter(Context context, List<Function> functions) {
		mContext = context;
		mFunctions = functions;
	}

	@Override
	public int getCount() {
		return mFunctions.size();
	}

	@Override
	public Object getItem(int position) {
		return mFunctions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift when items are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses convertView as a TextView, which holds as long as every row comes from this
		// method.
		TextView view = convertView != null ? (TextView) convertView : new TextView(mContext);
		Function function = mFunctions.get(position);
		view.setText(function.getName());
		view.setTextColor(function.color);
		view.setPadding(8, 4, 8, 4);
		return view;
	}
}

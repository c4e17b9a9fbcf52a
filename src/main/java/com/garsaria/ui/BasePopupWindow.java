/*
 * Base popup window that wraps its content and takes touch and focus. It keeps its context and
 * content view, so subclasses can inflate a layout by resource id and then look up its children.
 */
package com.garsaria.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

/**
 * 所有Ui组件窗口基础类
 * 
 */
public class BasePopupWindow extends PopupWindow {
	private Context mContext;
	private View mContentView;

	public BasePopupWindow(Context context) {
		super(context);
		mContext = context;
		init();
	}

	private void init() {
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setTouchable(true);
		setFocusable(true);
		// The color has zero alpha, so the popup background is transparent.
		setBackgroundDrawable(new ColorDrawable(0xffffff));
	}

	public void setContentView(int resId) {
		mContentView = View.inflate(mContext, resId, null);
		setContentView(mContentView);
	}

	@Override
	public void setContentView(View contentView) {
		super.setContentView(contentView);
		mContentView = contentView;
	}

	@Override
	public View getContentView() {
		return mContentView;
	}

	/**
	 * Searches only the stored content view, so one must be set before this is called.
	 */
	public View findViewById(int id) {
		return mContentView.findViewById(id);
	}

	public Context getContext() {
		return mContext;
	}
}

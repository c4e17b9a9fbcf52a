/*
 * Page base that wraps each subclass layout in a common frame with a title bar. onViewInit
 * inflates the frame through the parent's setContentView; after that, this class's setContentView
 * inflates layouts into the ui_content area. Subclasses therefore call super.onViewInit before
 * their own setContentView.
 */
package com.garsaria.ui.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsaria.framework.PluginFragment;
import com.garsaria.ui.R;

/**
 * 带标题栏的页面(布局 base_frament_layout)：setContentView 填入内容区，标题栏可放自定义视图。
 */
public class BaseFragment extends PluginFragment {
	private String mTitle;
	private ActionBar mActionBar;

	@Override
	public void onViewInit(Bundle savedInstanceState) {
		super.onViewInit(savedInstanceState);
		super.setContentView(R.layout.base_frament_layout);
		mActionBar = new ActionBar((ViewGroup) findViewById(R.id.ui_actionbar_container));
		// Applies a title that was set earlier, such as in onCreate, before the views existed.
		setTitle(mTitle);
	}

	public void setTitle(String title) {
		mTitle = title;
		// Before the frame exists, the title is only stored.
		if (getContentView() != null) {
			((TextView) findViewById(R.id.ui_title)).setText(title);
		}
	}

	public ActionBar getActionBar() {
		return mActionBar;
	}

	@Override
	public void setContentView(int layoutResId) {
		LayoutInflater.from(getPackageContext()).inflate(layoutResId, (ViewGroup) findViewById(R.id.ui_content));
	}

	public static class ActionBar {
		private ViewGroup mContainer;

		ActionBar(ViewGroup container) {
			mContainer = container;
		}

		public void setCustomView(int layoutResId) {
			// Replaces any earlier custom view.
			mContainer.removeAllViews();
			LayoutInflater.from(mContainer.getContext()).inflate(layoutResId, mContainer);
		}

		public View findViewById(int id) {
			return mContainer.findViewById(id);
		}
	}
}

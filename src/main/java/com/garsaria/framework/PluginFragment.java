/*
 * Builds its view once: onCreateView calls onViewInit only while no view exists, subclasses call
 * setContentView there, and later calls detach the cached view and return it. findViewById
 * searches that view, so it works only after setContentView.
 */
package com.garsaria.framework;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 插件页面。视图只在第一次 onCreateView 时由 onViewInit 建立，之后返回同一个视图，
 * 因此用户回到该页时，页面保持原状。
 */
public class PluginFragment extends Fragment {
	private PluginContext mPluginContext;
	private View mContentView;
	private String mPageName;

	public void setPluginContext(PluginContext pluginContext) {
		mPluginContext = pluginContext;
	}

	public PluginContext getPluginContext() {
		return mPluginContext;
	}

	public Context getPackageContext() {
		return mPluginContext.getPackageContext();
	}

	public void setPageName(String pageName) {
		mPageName = pageName;
	}

	public void onViewInit(Bundle savedInstanceState) {
	}

	public void setContentView(int layoutResId) {
		// Inflates with the plugin's package context and no parent, so the root's layout params
		// are dropped until the fragment adds it.
		mContentView = LayoutInflater.from(getPackageContext()).inflate(layoutResId, null);
	}

	public View getContentView() {
		return mContentView;
	}

	public View findViewById(int id) {
		return mContentView.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view can have one parent, so the cached view is detached before the fragment manager
		// attaches it again.
		if (mContentView == null) {
			onViewInit(savedInstanceState);
		} else if (mContentView.getParent() != null) {
			((ViewGroup) mContentView.getParent()).removeView(mContentView);
		}
		return mContentView;
	}
}

package com.garsaria.framework.download;

import android.content.Context;

/**
 * 插件下载器。内置插件无需下载；容器销毁时放开它持有的 Context。
 */
public class PluginDownloader {
	private static PluginDownloader instance;

	private Context mContext;

	public static PluginDownloader getInstance(Context context) {
		if (instance == null) {
			instance = new PluginDownloader();
			instance.mContext = context;
		}
		return instance;
	}

	public void onDestroy() {
		mContext = null;
		instance = null;
	}
}

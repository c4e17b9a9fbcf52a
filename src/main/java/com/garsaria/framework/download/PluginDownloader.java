/*
 * Lazy singleton with no state of its own; onDestroy clears the static reference, so the next
 * getInstance creates a fresh instance.
 */
package com.garsaria.framework.download;

import android.content.Context;

/**
 * 插件下载器。内置插件无需下载，没有进行中的下载；容器销毁时放开实例。
 */
public class PluginDownloader {
	private static PluginDownloader instance;

	public static PluginDownloader getInstance(Context context) {
		if (instance == null) {
			instance = new PluginDownloader();
		}
		return instance;
	}

	public void onDestroy() {
		instance = null;
	}
}

/*
 * Wraps a PluginContainer and forwards page, dialog, config and plugin-launch requests to it;
 * invokePlugin goes through the PluginManager for that same container.
 */
package com.garsaria.framework;

import android.content.Context;

import com.garsaria.framework.config.Config;

/**
 * 插件与容器之间的接口，由 PluginManager 交给每个插件页面。
 */
public class PluginContext {
	private PluginContainer mContainer;

	public PluginContext(PluginContainer container) {
		mContainer = container;
	}

	public void showFragment(PluginFragment fragment) {
		// Passes itself so the container knows which plugin context the page belongs to.
		mContainer.showFragment(this, fragment);
	}

	public void showConfigDialog() {
		mContainer.showConfigDialog();
	}

	public void showHelpDialog() {
		mContainer.showHelpDialog();
	}

	public void invokePlugin(String packageName) {
		PluginManager.getInstance(mContainer).invokePlugin(packageName);
	}

	public Config getConfig() {
		return mContainer.getConfig();
	}

	/**
	 * 内置插件与容器同在一个包中，用容器的 Context 取资源。
	 */
	public Context getPackageContext() {
		return mContainer;
	}
}

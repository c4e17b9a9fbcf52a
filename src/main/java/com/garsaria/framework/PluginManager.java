/*
 * Keeps a static manager tied to one container, a map from package name to page class filled by
 * loadInstallPlugin, and a cache of created main pages; invokePlugin creates a page at most once
 * per package and shows it with a new PluginContext.
 */
package com.garsaria.framework;

import android.content.Context;

import com.garsaria.calculator.MainFragment;
import com.garsaria.drawer.FunctionDrawerFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * 管理已安装的插件：包名到主页面类，并在容器中显示插件主页面。
 */
public class PluginManager {
	private static PluginManager instance;

	/**
	 * 每个容器 Activity 一个管理器；新的 Activity 得到新的管理器。
	 */
	public static PluginManager getInstance(Context context) {
		// Compares by reference; the context must be a PluginContainer or the cast fails.
		if (instance == null || instance.mContainer != context) {
			instance = new PluginManager((PluginContainer) context);
		}
		return instance;
	}

	private PluginContainer mContainer;
	private Map<String, Class<? extends PluginFragment>> mPlugins = new HashMap<String, Class<? extends PluginFragment>>();
	private Map<String, PluginFragment> mMainFragments = new HashMap<String, PluginFragment>();

	private PluginManager(PluginContainer container) {
		mContainer = container;
	}

	/**
	 * 载入内置插件。
	 */
	public void loadInstallPlugin() {
		mPlugins.put("com.garsaria.calculator", MainFragment.class);
		mPlugins.put("com.garsaria.drawer", FunctionDrawerFragment.class);
	}

	/**
	 * 显示插件的主页面；同一插件的页面只建立一次。
	 */
	public void invokePlugin(String packageName) {
		PluginFragment fragment = mMainFragments.get(packageName);
		if (fragment == null) {
			Class<? extends PluginFragment> c = mPlugins.get(packageName);
			if (c == null) {
				// Any name not loaded, including every name before loadInstallPlugin runs, fails
				// here.
				throw new IllegalArgumentException("plugin not installed: " + packageName);
			}
			try {
				// newInstance needs a public no-argument constructor; failures are rethrown
				// unchecked.
				fragment = c.newInstance();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			mMainFragments.put(packageName, fragment);
		}
		mContainer.showFragment(new PluginContext(mContainer), fragment);
	}

	/**
	 * 容器销毁时放开它和插件页面。
	 */
	public void unregisterPluginInstallReceiver() {
		mMainFragments.clear();
		// Clears the static reference only if it still points here, so a newer container's manager
		// survives.
		if (instance == this) {
			instance = null;
		}
	}
}

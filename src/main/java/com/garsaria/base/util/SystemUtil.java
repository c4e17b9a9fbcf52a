/*
 * Reaches the process's Application by reflection on ActivityThread.currentApplication, rethrowing
 * any reflection failure as IllegalStateException.
 */
package com.garsaria.base.util;

import android.app.Application;

public class SystemUtil {

	/**
	 * 当前进程的 Application，由 ActivityThread 取得。
	 */
	public static Application getApplication() {
		try {
			return (Application) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

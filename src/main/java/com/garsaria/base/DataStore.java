/*
 * Keeps one-shot flags in a private SharedPreferences file; init must run once before firstUse or
 * firstUseApp, because both read the static sp that init sets.
 */
package com.garsaria.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 首次使用标志，保存在 SharedPreferences 中，重启后仍在。
 */
public class DataStore {
	private static final String SP_NAME = "data_store";
	private static final String KEY_FIRST_USE_APP = "first_use_app";

	private static SharedPreferences sp;

	public static void init(Context context) {
		sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	public static boolean firstUseApp() {
		return firstUse(KEY_FIRST_USE_APP);
	}

	/**
	 * 对每个 key 只在第一次调用时返回 true。
	 */
	public static boolean firstUse(String key) {
		if (sp.getBoolean(key, false)) {
			return false;
		}
		// commit writes synchronously, so the flag is stored before true is returned and a second
		// call sees it.
		sp.edit().putBoolean(key, true).commit();
		return true;
	}
}

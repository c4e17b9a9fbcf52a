/*
 * Holds four boolean settings that loadConfig reads from a private SharedPreferences file; each
 * setter updates its field and commits at once, and the theme and screen-on setters also apply the
 * change. One static instance is kept per context, and the getters return false until loadConfig
 * runs.
 */
package com.garsaria.framework.config;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.WindowManager;

import com.syvetra.drawcal.R;
import com.garsaria.math.AngleConverter;
import com.garsaria.ui.theme.ThemeManager;

/**
 * 设置：角度单位、主题、屏幕常亮、按键振动；保存在 SharedPreferences 中，载入和修改时生效。
 */
public class Config {
	private static final String SP_NAME = "config";
	private static final String KEY_DEGREE = "degree";
	private static final String KEY_DARK_THEME = "dark_theme";
	private static final String KEY_SCREEN_ON = "screen_on";
	private static final String KEY_VIBRATE = "vibrate";

	private static Config instance;

	/**
	 * 每个容器 Activity 一个配置对象，屏幕常亮作用于它的窗口。
	 */
	public static Config getConfig(Context context) {
		// Reference check: a new Activity gets a new Config reading the same file.
		if (instance == null || instance.mContext != context) {
			instance = new Config(context);
		}
		return instance;
	}

	private Context mContext;
	private SharedPreferences mSp;
	private boolean mDegree;
	private boolean mDarkTheme;
	private boolean mScreenOn;
	private boolean mVibrate;

	private Config(Context context) {
		mContext = context;
		mSp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	public void loadConfig() {
		// Defaults when nothing is stored: degrees on, light theme, screen-on off, vibration on.
		mDegree = mSp.getBoolean(KEY_DEGREE, true);
		mDarkTheme = mSp.getBoolean(KEY_DARK_THEME, false);
		mScreenOn = mSp.getBoolean(KEY_SCREEN_ON, false);
		mVibrate = mSp.getBoolean(KEY_VIBRATE, true);
		applyTheme();
		applyScreenOn();
	}

	public AngleConverter getAngleConverter() {
		return mDegree ? AngleConverter.DEGREE : AngleConverter.RADIAN;
	}

	public boolean isDegree() {
		return mDegree;
	}

	public boolean isDarkTheme() {
		return mDarkTheme;
	}

	public boolean isScreenOn() {
		return mScreenOn;
	}

	public boolean isVibrate() {
		return mVibrate;
	}

	public void setDegree(boolean degree) {
		mDegree = degree;
		// commit writes synchronously before returning, unlike apply.
		mSp.edit().putBoolean(KEY_DEGREE, degree).commit();
	}

	public void setDarkTheme(boolean dark) {
		mDarkTheme = dark;
		mSp.edit().putBoolean(KEY_DARK_THEME, dark).commit();
		applyTheme();
	}

	public void setScreenOn(boolean screenOn) {
		mScreenOn = screenOn;
		mSp.edit().putBoolean(KEY_SCREEN_ON, screenOn).commit();
		applyScreenOn();
	}

	public void setVibrate(boolean vibrate) {
		mVibrate = vibrate;
		mSp.edit().putBoolean(KEY_VIBRATE, vibrate).commit();
	}

	private void applyTheme() {
		ThemeManager.getInstance().setTheme(mDarkTheme ? R.xml.ui_dark_theme : R.xml.ui_default_theme);
		try {
			ThemeManager.getInstance().applyTheme();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void applyScreenOn() {
		// The stored context must be an Activity; the flag keeps the screen on only while its
		// window is shown.
		if (mScreenOn) {
			((Activity) mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
}

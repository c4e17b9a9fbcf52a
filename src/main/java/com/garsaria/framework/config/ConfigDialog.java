/*
 * Settings dialog bound to Config. show reads the current angle mode, theme, screen-on and vibrate
 * flags into the radio buttons and check boxes. After that, each user toggle writes straight back
 * to Config through onCheckedChanged. The about button asks the hosting context, which must be a
 * PluginContainer, to show its about dialog; the close button dismisses.
 */
package com.garsaria.framework.config;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.syvetra.drawcal.R;
import com.garsaria.framework.PluginContainer;

/**
 * 设置对话框(布局 setting)：每项修改立即写入 Config。
 */
public class ConfigDialog extends Dialog implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	private Context mContext;
	private RadioButton mArcMode;
	private RadioButton mDegreeMode;
	private RadioButton mThemeDefault;
	private RadioButton mThemeDark;
	private CheckBox mScreenOn;
	private CheckBox mVibrate;

	public ConfigDialog(Context context) {
		super(context, R.style.dialog_style);
		mContext = context;
		setContentView(R.layout.setting);
		mArcMode = (RadioButton) findViewById(R.id.arcmode);
		mDegreeMode = (RadioButton) findViewById(R.id.degreemode);
		mThemeDefault = (RadioButton) findViewById(R.id.fr_theme_defalult);
		mThemeDark = (RadioButton) findViewById(R.id.fr_theme_dark);
		mScreenOn = (CheckBox) findViewById(R.id.screenOn);
		mVibrate = (CheckBox) findViewById(R.id.vibrate);
		findViewById(R.id.bt_about).setOnClickListener(this);
		findViewById(R.id.bt_close).setOnClickListener(this);
	}

	@Override
	public void show() {
		Config config = Config.getConfig(mContext);
		// Detach the listeners first, because setChecked would otherwise fire onCheckedChanged and
		// write values back to Config while the controls are still being loaded.
		setListener(null);
		mDegreeMode.setChecked(config.isDegree());
		mArcMode.setChecked(!config.isDegree());
		mThemeDark.setChecked(config.isDarkTheme());
		mThemeDefault.setChecked(!config.isDarkTheme());
		mScreenOn.setChecked(config.isScreenOn());
		mVibrate.setChecked(config.isVibrate());
		setListener(this);
		super.show();
	}

	private void setListener(CompoundButton.OnCheckedChangeListener l) {
		for (CompoundButton b : new CompoundButton[]{mArcMode, mDegreeMode, mThemeDefault, mThemeDark, mScreenOn, mVibrate}) {
			b.setOnCheckedChangeListener(l);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		Config config = Config.getConfig(mContext);
		if (button == mDegreeMode || button == mArcMode) {
			// Whichever button of the pair fired, the stored mode comes from mDegreeMode's current
			// state, so repeated callbacks for one change write the same value.
			config.setDegree(mDegreeMode.isChecked());
		} else if (button == mThemeDark || button == mThemeDefault) {
			// Only the button that turns on writes, so an uncheck callback from the other theme
			// button cannot store the wrong theme.
			if (checked) {
				config.setDarkTheme(button == mThemeDark);
			}
		} else if (button == mScreenOn) {
			config.setScreenOn(checked);
		} else if (button == mVibrate) {
			config.setVibrate(checked);
		}
	}

	@Override
	public void onClick(View v) {
		// Any other click comes from bt_close, the only other view given this listener.
		if (v.getId() == R.id.bt_about) {
			((PluginContainer) mContext).showAboutDialog();
		} else {
			dismiss();
		}
	}
}

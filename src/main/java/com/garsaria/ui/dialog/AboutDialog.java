/*
 * Dialog that reads the app's version name from the package manager and shows it after a label; if
 * the package lookup fails, a question mark is shown instead.
 */
package com.garsaria.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.garsaria.ui.R;

/**
 * 关于窗口：显示版本名。
 */
public class AboutDialog extends Dialog {

	public AboutDialog(Context context) {
		super(context, R.style.dialog_style);
		setContentView(R.layout.ui_about_dialog);
		String version;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "?";
		}
		((TextView) findViewById(R.id.tv_version)).setText("版本 " + version);
	}
}

/*
 * Full-screen dialog whose WebView loads the help page bundled in the app's assets as soon as the
 * dialog is constructed.
 */
package com.garsaria.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;

import com.garsaria.ui.R;

/**
 * 帮助窗口：显示 assets 中的帮助页。
 */
public class HelpDialog extends Dialog {
	public static final String HELP_URL = "file:///android_asset/help.html";

	public HelpDialog(Context context) {
		super(context, R.style.dialog_full_screen);
		setContentView(R.layout.helpdialog);
		((WebView) findViewById(R.id.webView)).loadUrl(HELP_URL);
	}
}

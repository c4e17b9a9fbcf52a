/*
 * Exercises the more menu (settings, statistics, help, feedback), the long-press help popups,
 * popup placement and theme errors. Settings are checked by their visible effects, both right
 * after the change and after a restart. Angle mode shows in sin results. Theme shows in
 * background, key text, menu and element colours. The keep-screen-on flag and vibration are
 * checked directly.
 */
package com.garsaria.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garsaria.App;
import com.garsaria.framework.config.ConfigDialog;
import com.garsaria.ui.KeyPad;
import com.garsaria.ui.PopupMenu;
import com.garsaria.ui.dialog.HelpDialog;
import com.garsaria.ui.theme.ThemeManager;
import com.garsaria.ui.theme.ThemeNotBindException;
import com.garsaria.ui.theme.ThemeNotRegistryException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest {
	/**
	 * Item positions in the more menu.
	 */
	private static final int SETTINGS = 0, STATISTICS = 1, HELP = 2, FEEDBACK = 3;

	private App app;

	/**
	 * Unlike the page test's helper, this one returns the popup so its content can be inspected.
	 */
	private PopupWindow choose(String keyTag, int position) {
		app.press(keyTag);
		PopupWindow menu = shadowOf(app.activity.getApplication()).getLatestPopupWindow();
		((ListView) menu.getContentView()).performItemClick(null, position, 0);
		app.idle();
		return menu;
	}

	private ConfigDialog settings() {
		choose("op_more", SETTINGS);
		ConfigDialog dialog = (ConfigDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/**
	 * Assumes the view's background is a ColorDrawable, as setBackgroundColor leaves it.
	 */
	private static int background(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	/** Colour of the screen's last span, i.e. of the element typed last. */
	private int lastElementColor() {
		Spanned text = (Spanned) ((TextView) app.activity.findViewById(R.id.cc_main_screen)).getText();
		ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		// ORing with 0xff000000 forces an opaque alpha so the value compares with the opaque
		// colour constants.
		return spans[spans.length - 1].getForegroundColor() | 0xff000000;
	}

	/**
	 * Checks the page background, a number key's text colour and the other menu's background after
	 * its first item is chosen. It then checks the colour of "+" as the last element of a fresh
	 * "1+".
	 */
	private void assertColours(int background, int keyText, int menuBackground, int insColour) {
		assertEquals(background, background(app.activity.findViewById(R.id.cc_main_background)));
		assertEquals(keyText, app.key("char_7").getCurrentTextColor());
		PopupWindow menu = choose("op_other", 0);
		assertEquals(menuBackground, background(menu.getContentView()));
		app.press("op_clear char_1 ins_+");
		assertEquals(insColour, lastElementColor());
	}

	@Test
	public void settingsChangeAngleThemeScreenAndVibrateAndAreKept() {
		app = App.start();
		app.press("ins_sin char_3 char_0 op_=");
		assertEquals("sin30=0.5\n", app.screen());
		ConfigDialog dialog = settings();
		// Clicks radian mode, the dark theme, keep-screen-on and the vibrate toggle, then closes;
		// the restart below shows all four were saved.
		dialog.findViewById(R.id.arcmode).performClick();
		dialog.findViewById(R.id.fr_theme_dark).performClick();
		dialog.findViewById(R.id.screenOn).performClick();
		dialog.findViewById(R.id.vibrate).performClick();
		dialog.findViewById(R.id.bt_close).performClick();
		assertFalse(dialog.isShowing());
		assertColours(0xff212121, 0xffffffff, 0xff303030, 0xff82b1ff);

		app = app.restart();
		app.press("op_clear ins_sin ins_( constant_π ins_÷ char_2 ins_) op_=");
		assertEquals("sin(π÷2)=1\n", app.screen());
		assertColours(0xff212121, 0xffffffff, 0xff303030, 0xff82b1ff);
		assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		Vibrator vibrator = (Vibrator) app.activity.getSystemService(Context.VIBRATOR_SERVICE);
		// The vibrate click turned vibration off, so the key presses since the restart left the
		// vibrator idle.
		assertFalse(shadowOf(vibrator).isVibrating());

		dialog = settings();
		// There is no close click this time, so the settings must take effect while the dialog is
		// still open.
		dialog.findViewById(R.id.degreemode).performClick();
		dialog.findViewById(R.id.fr_theme_defalult).performClick();
		dialog.findViewById(R.id.screenOn).performClick();
		dialog.findViewById(R.id.vibrate).performClick();
		assertColours(0xffeceff1, 0xff212121, 0xffffffff, 0xff1565c0);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
		app.press("op_clear ins_sin char_3 char_0 op_=");
		assertEquals("sin30=0.5\n", app.screen());
	}

	@Test
	public void aboutShowsTheVersionName() {
		app = App.start();
		settings().findViewById(R.id.bt_about).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
	}

	@Test
	public void helpShowsTheShippedHelpPage() throws Exception {
		app = App.start();
		choose("op_more", HELP);
		HelpDialog help = (HelpDialog) ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		WebView web = (WebView) help.findViewById(R.id.webView);
		// The help dialog loads the asset URL, and the shipped page contains the help heading.
		assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
		InputStream page = app.activity.getAssets().open("help.html");
		// The \A delimiter makes next() return the whole stream as one token.
		assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("绘图计算器帮助"));
	}

	/**
	 * Depth-first search returning the first EditText in the view tree, or null if there is none.
	 */
	private static EditText findEditText(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = findEditText(((ViewGroup) v).getChildAt(i));
				if (e != null) {
					return e;
				}
			}
		}
		return null;
	}

	@Test
	public void feedbackRefusesEmptyTextAndKeepsWhatIsSent() {
		app = App.start();
		choose("op_more", FEEDBACK);
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With empty text, the positive button shows a toast and keeps the dialog open. With text
		// it closes the dialog and stores the text as a value in the "feedback" preferences.
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		findEditText(dialog.getWindow().getDecorView()).setText("希望加入矩阵计算");
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(app.activity.getSharedPreferences("feedback", Context.MODE_PRIVATE).getAll().containsValue("希望加入矩阵计算"));
	}

	/**
	 * Checks that the newest popup is a help card with the given name, a non-empty intro and the
	 * example after "例如：\n". It then dismisses the card so the next check sees a fresh popup.
	 */
	private void assertHelp(String name, String eg) {
		PopupWindow window = shadowOf(app.activity.getApplication()).getLatestPopupWindow();
		assertTrue(window.isShowing());
		View help = window.getContentView();
		assertEquals(name, ((TextView) help.findViewById(R.id.cc_name)).getText().toString());
		assertFalse(((TextView) help.findViewById(R.id.cc_intro)).getText().toString().isEmpty());
		assertEquals("例如：\n" + eg, ((TextView) help.findViewById(R.id.cc_eg)).getText().toString());
		window.dismiss();
	}

	@Test
	public void longPressOnAKeyOrAMenuItemShowsItsHelp() {
		app = App.start();
		// Holding for one simulated second counts as a long press; the switch key is long-clicked
		// directly instead.
		app.hold(app.key("ins_sin"), 5, 5);
		assertHelp("sin", "sin30=0.5（角度制）");
		app.key("op_switch").performLongClick();
		assertHelp("转换", "3÷4 转换为 3/4");
		app.press("op_sq");
		PopupWindow sq = shadowOf(app.activity.getApplication()).getLatestPopupWindow();
		ListView menu = (ListView) sq.getContentView();
		// Holds the middle of the sq menu's first row, which is sinh.
		app.hold(menu, 10, menu.getChildAt(0).getHeight() / 2f);
		assertHelp("sinh", "sinh0=0");
		// the held key and menu row are not typed, and the menu stays open
		assertTrue(sq.isShowing());
		assertEquals("", app.screen());
	}

	@Test
	public void aMenuDroppedFromAKeyIsCentredBelowIt() {
		app = App.start();
		PopupMenu menu = new PopupMenu(app.activity);
		menu.addMenuItem("设置", 0);
		View key = app.key("char_5");
		int[] at = new int[2];
		key.getLocationInWindow(at);
		menu.showAsDrop(key, false);
		app.idle();
		View window = menu.getContentView().getRootView();
		WindowManager.LayoutParams p = (WindowManager.LayoutParams) window.getLayoutParams();
		// Both sides use integer halves: the popup window's centre x must equal the key's centre
		// x, and its top must equal the key's bottom.
		assertEquals(at[0] + key.getWidth() / 2, p.x + window.getWidth() / 2);
		assertEquals(at[1] + key.getHeight(), p.y);
	}

	@Test
	public void statisticsOpensTheStatisticsPage() {
		app = App.start();
		choose("op_more", STATISTICS);
		// The statistics page replaces the calculator, with its title text and the stat_bt_cal
		// view shown.
		assertEquals("统计", ((TextView) app.activity.findViewById(R.id.ui_title)).getText().toString());
		assertTrue(app.activity.findViewById(R.id.stat_bt_cal).isShown());
	}

	@Test
	public void themeBindingErrors() throws Exception {
		app = App.start();
		ThemeManager themes = ThemeManager.getInstance();
		View loose = new View(app.activity);
		try {
			themes.applyTheme(loose);
			throw new AssertionError("unbound view themed");
		} catch (ThemeNotBindException expected) {
		}
		// The loose view stays bound to the unknown name, so the full applyTheme below must throw
		// as well.
		themes.bindTheme("no-such-item", loose);
		try {
			themes.applyTheme(loose);
			throw new AssertionError("unregistered item applied");
		} catch (ThemeNotRegistryException expected) {
		}
		KeyPad num = (KeyPad) app.activity.findViewById(R.id.cc_main_num_keypad);
		// Zeroing the background shows whether the full apply still reached the key pad before
		// throwing; the pad gets its themed 0xffb0bec5 back.
		num.setBackgroundColor(0);
		try {
			themes.applyTheme();
			throw new AssertionError("unregistered item applied");
		} catch (ThemeNotRegistryException expected) {
		}
		assertEquals(0xffb0bec5, background(num));
	}
}

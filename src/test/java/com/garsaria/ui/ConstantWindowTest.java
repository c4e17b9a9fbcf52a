/*
 * Tests the constant picker popup. open() shows it from the calculator and stores its content view
 * in window, which every other helper reads, so open() must run first and again before each later
 * pick or check. Tabs switch the pages of a ViewPager, and picked constants are inserted into the
 * input line and evaluated. On the user page, constants are added, kept in the usrcons
 * SharedPreferences across a restart, and deleted.
 */
package com.garsaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garsaria.App;
import com.garsaria.math.MathProcessor;
import com.garsaria.math.datatype.Decimal;
import com.garsaria.ui.dialog.ConstantSelectWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConstantWindowTest {
	/**
	 * Text color of the tab whose page is current; comparing against it tells the chosen tab from
	 * the others.
	 */
	private static final int GREEN = Color.rgb(20, 200, 20);

	private App app;
	private View window;

	private void open() {
		app.press("op_constant");
		PopupWindow popup = shadowOf(app.activity.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		window = popup.getContentView();
	}

	private TextView tab(int i) {
		return (TextView) ((LinearLayout) window.findViewById(R.id.ll_titile)).getChildAt(i);
	}

	/** The list of the page whose tab is shown, after clicking that tab. */
	private ListView page(int i) {
		tab(i).performClick();
		app.idle();
		ViewPager pager = (ViewPager) window.findViewById(R.id.vp_content);
		// A ViewPager holds only the pages it has created, and its child order need not follow
		// page positions. The page is therefore found by matching its adapter title to the tab
		// text rather than by child index.
		for (int c = 0; c < pager.getChildCount(); c++) {
			ListView lv = (ListView) pager.getChildAt(c);
			if (((ConstantSelectWindow.ConstantListAdapter) lv.getAdapter()).getTitle().equals(tab(i).getText().toString())) {
				return lv;
			}
		}
		// Reached when the clicked tab's page is not among the pager's children.
		throw new AssertionError("page " + i + " not shown");
	}

	private List<String> names(ListView lv) {
		List<String> names = new ArrayList<String>();
		for (ConstantSelectWindow.ConstantItem item : ((ConstantSelectWindow.ConstantListAdapter) lv.getAdapter()).getConstantList()) {
			names.add(item.getConstantName());
		}
		return names;
	}

	private void pick(ListView lv, String name) {
		lv.performItemClick(null, names(lv).indexOf(name), 0);
		app.idle();
	}

	private void addConstant(String name, String value) {
		// Position 0 of the user page opens the add dialog. With no user constants that page lists
		// only this one item, which badInputShowsItsToastAndAddsNothing relies on.
		page(3).performItemClick(null, 0, 0);
		app.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.cons_name)).setText(name);
		((EditText) dialog.findViewById(R.id.cons_value)).setText(value);
		// The outcome of validation is shown as a toast, which callers read with ShadowToast.
		dialog.findViewById(R.id.cons_add).performClick();
		app.idle();
	}

	@Test
	public void tabsChangePagesAndTheChosenTitleTurnsGreen() {
		app = App.start();
		open();
		assertEquals("物理", tab(0).getText().toString());
		assertEquals(GREEN, tab(0).getCurrentTextColor());
		page(2);
		ViewPager pager = (ViewPager) window.findViewById(R.id.vp_content);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(GREEN, tab(2).getCurrentTextColor());
		assertFalse(GREEN == tab(0).getCurrentTextColor());
		// Moving the pager directly, not through a tab, must also move the green color.
		pager.setCurrentItem(1);
		assertEquals(GREEN, tab(1).getCurrentTextColor());
		assertFalse(GREEN == tab(2).getCurrentTextColor());
	}

	@Test
	public void pickedConstantsGoIntoTheLineAndEvaluate() {
		app = App.start();
		open();
		pick(page(0), "c");
		app.press("ins_× char_2 op_=");
		// c evaluates as 299792458, so c×2 gives 599584916.
		assertEquals("c×2=599584916\n", app.screen());
		open();
		pick(page(2), "φ");
		app.press("op_=");
		assertEquals("c×2=599584916\nφ=0.61803398875\n", app.screen());
		open();
		pick(page(0), "e/me");
		app.press("op_=");
		assertEquals("c×2=599584916\nφ=0.61803398875\ne/me=175880470000\n", app.screen());
		// Names already in use, such as c or π, are refused by registerConstant.
		assertFalse(MathProcessor.getMathProcessor().registerConstant("c", new Decimal(1)));
		assertFalse(MathProcessor.getMathProcessor().registerConstant("π", new Decimal(1)));
	}

	@Test
	public void userConstantIsAddedUsedKeptAndDeleted() {
		app = App.start();
		open();
		addConstant("k2", "3.5");
		assertEquals("添加成功!", ShadowToast.getTextOfLatestToast());
		open();
		pick(page(3), "k2");
		app.press("ins_× char_2 op_=");
		assertEquals("k2×2=7\n", app.screen());

		// The k2 row must come back after the restart, so user constants are persisted; the delete
		// check below shows they live in usrcons.
		app = app.restart();
		open();
		ListView user = page(3);
		assertTrue(names(user).contains("k2"));
		PopupWindow constants = shadowOf(app.activity.getApplication()).getLatestPopupWindow();
		String screen = app.screen();
		View row = user.getChildAt(names(user).indexOf("k2"));
		// Holds the k2 row at its vertical middle. This opens a separate menu popup while the
		// constants popup stays shown and the screen is unchanged, so holding does not insert the
		// constant.
		app.hold(user, 10, row.getTop() + row.getHeight() / 2f);
		PopupWindow menu = shadowOf(app.activity.getApplication()).getLatestPopupWindow();
		assertTrue(menu != constants && menu.isShowing() && constants.isShowing());
		assertEquals(screen, app.screen());
		((ListView) menu.getContentView()).performItemClick(null, 0, 0);
		assertFalse(names(user).contains("k2"));
		assertFalse(app.activity.getSharedPreferences("usrcons", Context.MODE_PRIVATE).contains("k2"));
	}

	@Test
	public void badInputShowsItsToastAndAddsNothing() {
		app = App.start();
		open();
		String[][] cases = {{"", "1", "常量名称不能为空!"}, {"k3", "", "常量值不能为空!"},
				{"k3", "abc", "输入的数字格式不正确!"}, {"c", "2", "变量名：c已经存在！"}, {"c", "2", "变量名：c已经存在！"}};
		for (String[] c : cases) {
			addConstant(c[0], c[1]);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			// A refused input leaves usrcons empty, and the user page holds only its add entry.
			assertTrue(app.activity.getSharedPreferences("usrcons", Context.MODE_PRIVATE).getAll().isEmpty());
			open();
			assertEquals(1, names(page(3)).size());
		}
	}
}

/*
 * Tests user formulas through the formula popup. openList shows the list, whose position 0 opens
 * the FormulaEditWindow editor, and type clicks keys of the editor's FunctionInputView by tag.
 * define names a formula, types its body and finishes, expecting the editor to close on success.
 * Defined formulas are picked by their name(x)= row, inserted into the calculator line, evaluated,
 * and kept across a restart.
 */
package com.garsaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garsaria.App;
import com.garsaria.framework.PluginContainer;
import com.garsaria.ui.dialog.FormulaEditWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FormulaTest {
	private App app;

	private ListView openList() {
		app.press("op_formula");
		PopupWindow popup = shadowOf(app.activity.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return (ListView) popup.getContentView().findViewById(R.id.ui_lv_formula);
	}

	private FormulaEditWindow openEditor() {
		openList().performItemClick(null, 0, 0);
		app.idle();
		// The editor is reached through a shared instance rather than the popup, so
		// aLaterStartInTheSameProcessGetsItsOwnEditor checks that it follows the current activity.
		FormulaEditWindow editor = FormulaEditWindow.getInstance();
		assertTrue(editor.isShowing());
		return editor;
	}

	private void type(FormulaEditWindow editor, String tags) {
		FunctionInputView keys = (FunctionInputView) editor.findViewById(R.id.ui_formual_input_view);
		for (String tag : tags.split(" ")) {
			keys.getViewByTag(tag).get(0).performClick();
			app.idle();
		}
	}

	private void define(String name, String tags) {
		FormulaEditWindow editor = openEditor();
		((EditText) editor.findViewById(R.id.ui_formula_name)).setText(name);
		// op_clear empties the expression first, so the body holds only the given tags.
		type(editor, "op_clear " + tags + " op_finish");
		assertFalse(editor.isShowing());
	}

	private void pick(String row) {
		ListView list = openList();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matching the prefix up to (x)= keeps f from matching the f2 row.
			if (list.getAdapter().getItem(i).toString().startsWith(row + "(x)=")) {
				list.performItemClick(null, i, 0);
				app.idle();
				return;
			}
		}
		throw new AssertionError("no formula " + row);
	}

	@Test
	public void formulasAreDefinedUsedByNameAndKept() {
		app = App.start();
		define("f", "var_x ins_^ char_2 ins_+ char_1");
		// Position 0 is the add entry, so the first defined formula sits at position 1.
		assertEquals("f(x)=x^2+1", openList().getAdapter().getItem(1).toString());
		pick("f");
		app.press("ins_( char_3 ins_) op_=");
		// f(3)=3^2+1=10.
		assertEquals("f(3)=10\n", app.screen());

		define("f2", "char_2 var_x");
		pick("f2");
		app.press("ins_(");
		pick("f");
		app.press("ins_( char_1 ins_) ins_) op_=");
		// f(1)=2 and f2(x)=2x, so f2(f(1))=4, which shows formulas can nest.
		assertEquals("f(3)=10\nf2(f(1))=4\n", app.screen());

		app = app.restart();
		// The add entry plus f and f2: both formulas survived the restart.
		assertEquals(3, openList().getAdapter().getCount());
		app.press("op_clear");
		pick("f2");
		app.press("char_5 op_=");
		// Without parentheses, f2 still applies to 5 and gives 2×5=10, shown as f25.
		assertEquals("f25=10\n", app.screen());
	}

	@Test
	public void badNameOrExpressionIsRefusedAndTheWindowStaysOpen() {
		app = App.start();
		define("f", "var_x");
		// An empty name, a name already defined, a built-in function name and a body ending in an
		// operator are each refused. The editor stays open in every case, so the loop dismisses it
		// by hand.
		String[][] cases = {{"", "var_x", "公式名称不能为空哦~"}, {"f", "var_x", "名称f已被使用！"},
				{"sin", "var_x", "名称sin已被使用！"}, {"g", "var_x ins_+", "语法错误"}};
		for (String[] c : cases) {
			FormulaEditWindow editor = openEditor();
			((EditText) editor.findViewById(R.id.ui_formula_name)).setText(c[0]);
			type(editor, "op_clear " + c[1] + " op_finish");
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			assertTrue(editor.isShowing());
			editor.dismiss();
		}
		// Only the add entry and f remain, so nothing refused was stored.
		assertEquals(2, openList().getAdapter().getCount());
	}

	@Test
	public void otherKeyAndHoldingDelOnTheFunctionKeys() {
		app = App.start();
		FormulaEditWindow editor = openEditor();
		TextView exp = (TextView) editor.findViewById(R.id.ui_formula_exp);
		type(editor, "op_clear op_other");
		PopupWindow menu = shadowOf(app.activity.getApplication()).getLatestPopupWindow();
		((ListView) menu.getContentView()).performItemClick(null, 0, 0);
		app.idle();
		type(editor, "var_x ins_+ char_1 char_2 char_3");
		assertEquals("asinx+123", exp.getText().toString());
		View del = ((FunctionInputView) editor.findViewById(R.id.ui_formual_input_view)).getViewByTag("op_del").get(0);
		long t = SystemClock.uptimeMillis();
		// Holding del for 600 ms keeps deleting: two characters go, leaving asinx+1.
		del.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		del.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 5, 5, 0));
		app.idle();
		assertEquals("asinx+1", exp.getText().toString());

		// a function pad bound to no view ignores a held del
		FunctionInputView loose = new FunctionInputView(app.activity, Robolectric.buildAttributeSet().build());
		((ViewGroup) app.activity.findViewById(android.R.id.content)).addView(loose);
		app.idle();
		// No assertion follows; the test passes as long as holding del here raises nothing.
		app.hold(loose.getViewByTag("op_del").get(0), 5, 5);
	}

	@Test
	public void aLaterStartInTheSameProcessGetsItsOwnEditor() {
		app = App.start();
		// Destroys the first activity and builds a fresh one in the same process, replacing app's
		// controller and activity.
		app.controller.pause().stop().destroy();
		app.controller = Robolectric.buildActivity(PluginContainer.class).setup();
		app.activity = app.controller.get();
		app.idle();
		// The editor's base context must be the new activity, not the destroyed one.
		assertSame(app.activity, ((ContextWrapper) openEditor().getContext()).getBaseContext());
	}
}

/*
 * Drives the calculator page through App's real key views. It checks the screen text, toasts,
 * cursor moves and key state that each key sequence produces. Every test starts from a fresh App
 * with its singletons reset, and several tests restart it to show that the screen survives a new
 * start. Angles default to degrees, as sin30 gives 0.5.
 */
package com.garsaria.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garsaria.App;
import com.garsaria.ui.CalculatorEditText;
import com.garsaria.ui.InputController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Native graphics mode gives the screen real text layout, which the tap test needs to work out x
 * positions from character offsets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalculatorPageTest {
	private App app;

	@Before
	public void setUp() {
		app = App.start();
	}

	/**
	 * Clears the screen, types the keys and presses equals, then returns what lies between the
	 * first "=" and the final newline. For example, "2^10=1024\n" yields "1024".
	 */
	private String eval(String tags) {
		app.press("op_clear " + tags + " op_=");
		String s = app.screen();
		return s.substring(s.indexOf('=') + 1, s.length() - 1);
	}

	@Test
	public void equalsShowsTheResultAndStartsANewLine() {
		app.press("char_1 ins_+ char_2 ins_× char_3 op_=");
		assertEquals("1+2×3=7\n", app.screen());
		assertEquals("1024", eval("char_2 ins_^ char_1 char_0"));
		assertEquals("9", eval("ins_( char_1 ins_+ char_2 ins_) ins_× char_3"));
		assertEquals("4", eval("ins_√ char_1 char_6"));
		assertEquals("120", eval("char_5 ins_!"));
		assertEquals("10", eval("ins_C char_5 ins_, char_2 ins_)"));
		assertEquals("20", eval("ins_P char_5 ins_, char_2 ins_)"));
		assertEquals("0.5", eval("ins_sin char_3 char_0"));
		assertEquals("30.5", eval("char_3 char_0 char_° char_3 char_0 char_°"));
	}

	@Test
	public void ansAndAnOperatorFirstOnANewLineUseTheLastResult() {
		// An operator typed first on a fresh line is preceded by the last result, so "+1" becomes
		// "6+1".
		app.press("char_2 ins_× char_3 op_= ins_+ char_1 op_=");
		assertEquals("2×3=6\n6+1=7\n", app.screen());
		app.press("var_Ans ins_× char_2 op_=");
		assertEquals("2×3=6\n6+1=7\nAns×2=14\n", app.screen());
	}

	@Test
	public void aLineThatCannotBeEvaluatedShowsItsErrorAndChangesNothing() {
		// Each pair holds the keys to type and the expected toast; after the failed equals the
		// screen must be unchanged.
		String[][] cases = {{"char_1 ins_+", "语法错误"}, {"char_1 ins_+ char_2 ins_)", "括号不匹配"},
				{"char_1 ins_÷ char_0", "除数不能为0"}, {"ins_√ ins_- char_4", "超出定义域"}};
		for (String[] c : cases) {
			app.press("op_clear " + c[0]);
			String before = app.screen();
			app.press("op_=");
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			assertEquals(before, app.screen());
		}
	}

	@Test
	public void delClearAndHoldingDel() {
		app.press("char_1 char_2 char_3 op_del");
		assertEquals("12", app.screen());
		app.press("op_clear char_1 char_2 char_3 char_4 char_5");
		View del = app.key("op_del");
		long t = SystemClock.uptimeMillis();
		// Holding del deletes nothing at 499 ms and repeats first at exactly 500 ms. Two more
		// deletions follow within the next 200 ms, and none come after the up event.
		del.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
		assertEquals("12345", app.screen());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals("1234", app.screen());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("12", app.screen());
		del.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 5, 5, 0));
		app.idle();
		assertEquals("12", app.screen());
		app.press("op_clear");
		assertEquals("", app.screen());

		// emptying the first line while another follows, then clear, then del
		InputController input = ((CalculatorEditText) app.activity.findViewById(R.id.cc_main_screen)).getInputController();
		app.press("char_1 op_=");
		// Offset 3 is the end of "1=1", just before the line break.
		input.onGetCursorPosition(3);
		app.press("op_del op_del op_del op_clear op_del char_5");
		assertEquals("5", app.screen());

		// deleting a later line's break joins it to the line above, the cursor at the join
		app.press("op_clear char_1 op_= char_2 char_3");
		// On "1=1\n23", offset 4 is the start of the second line, so del removes the break between
		// the lines.
		input.onGetCursorPosition(4);
		app.press("op_del char_5");
		assertEquals("1=1523", app.screen());
		// The joined line survives a restart.
		app = app.restart();
		assertEquals("1=1523", app.screen());
	}

	/**
	 * Opens the popup a key shows, clicks the item at position and lets posted work run.
	 */
	private void choose(String keyTag, int position) {
		app.press(keyTag);
		PopupWindow menu = shadowOf(app.activity.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		((ListView) menu.getContentView()).performItemClick(null, position, 0);
		app.idle();
	}

	@Test
	public void sqAndOtherMenusPutTheirFunctionIntoTheLine() {
		// Item 1 of the sq menu is cosh and item 1 of the other menu is ln, so cosh0·ln e = 1×1 =
		// 1.
		choose("op_sq", 1);
		app.press("char_0");
		choose("op_other", 1);
		assertEquals("cosh0ln", app.screen());
		app.press("constant_e op_=");
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertEquals("cosh0lne=1\n", app.screen());
	}

	@Test
	public void degreeKeyCyclesAndIsResetByClearEqualsAndOperators() {
		// The degree key cycles its tag through °, ′, ″ and back to °. Clear, an operator or
		// equals returns it to °.
		View dms = app.key("char_°");
		app.press("char_°");
		assertEquals("char_′", dms.getTag());
		app.press("char_°");
		assertEquals("char_″", dms.getTag());
		app.press("char_°");
		assertEquals("char_°", dms.getTag());
		app.press("char_° op_clear");
		assertEquals("char_°", dms.getTag());
		app.press("char_1 char_° ins_+");
		assertEquals("char_°", dms.getTag());
		app.press("char_1 char_° op_=");
		assertEquals("char_°", dms.getTag());
	}

	@Test
	public void switchShowsTheNextFormOnTheSameLine() {
		// Switch needs the cursor after an expression line. On "3÷4" it cycles through fraction,
		// degrees-minutes-seconds (0.75° = 0°45′0″) and decimal, all on the same line.
		app.press("op_switch");
		assertEquals("请将光标放在需要转换的表达式行后面", ShadowToast.getTextOfLatestToast());
		app.press("char_3 ins_÷ char_4 op_switch");
		assertEquals("3÷4=3/4", app.screen());
		app.press("op_switch");
		assertEquals("3÷4=0°45′0″", app.screen());
		app.press("op_switch");
		assertEquals("3÷4=0.75", app.screen());
	}

	@Test
	public void tapPutsTheCursorAtTheNearestBoundaryAndTheTouchPadMovesIt() {
		// The two keypad guides are dismissed through their OK buttons before the screen is
		// touched.
		app.activity.findViewById(R.id.cc_funcpad_guid_view).findViewById(R.id.cc_ok).performClick();
		app.activity.findViewById(R.id.cc_numpad_guid_view).findViewById(R.id.cc_ok).performClick();
		CalculatorEditText screen = (CalculatorEditText) app.activity.findViewById(R.id.cc_main_screen);
		app.press("ins_sin char_3 char_0");
		Layout layout = screen.getLayout();
		// a tap in the first third of "sin" snaps to the line start
		float x = screen.getTotalPaddingLeft() + layout.getPrimaryHorizontal(1) - 1;
		float y = screen.getTotalPaddingTop() + layout.getLineBaseline(0) - 2;
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		app.idle();
		app.press("char_2");
		assertEquals("2sin30", app.screen());

		// a drag to the right moves the cursor by half the finger distance: past "sin"
		View touchPad = app.activity.findViewById(R.id.cc_main_touchpad);
		// The drag is twice the width from offset 1 to offset 4, so the cursor moves three
		// characters' width from after "2" to just past "sin".
		float dx = 2 * (layout.getPrimaryHorizontal(4) - layout.getPrimaryHorizontal(1));
		touchPad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		touchPad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10 + dx, 10, 0));
		touchPad.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_CANCEL, 10 + dx, 10, 0));
		app.idle();
		app.press("char_5");
		assertEquals("2sin530", app.screen());

		// a tap on the touch pad still reaches the number pad key below it
		View seven = app.key("char_7");
		int[] keyAt = new int[2];
		int[] padAt = new int[2];
		seven.getLocationInWindow(keyAt);
		touchPad.getLocationInWindow(padAt);
		// The key's centre is converted into the touch pad's coordinates by subtracting the two
		// window positions.
		float kx = keyAt[0] - padAt[0] + seven.getWidth() / 2f;
		float ky = keyAt[1] - padAt[1] + seven.getHeight() / 2f;
		touchPad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, kx, ky, 0));
		touchPad.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, kx, ky, 0));
		app.idle();
		assertEquals("2sin5730", app.screen());
	}

	@Test
	public void theScreenIsBackAfterARestart() {
		// The unfinished second line "3" is kept across the restart, and typing continues on it.
		app.press("char_1 ins_+ char_2 op_= char_3");
		app = app.restart();
		assertEquals("1+2=3\n3", app.screen());
		app.press("ins_× char_2 op_=");
		assertEquals("1+2=3\n3×2=6\n", app.screen());
	}

	@Test
	public void keysVibrateAndTheFirstEqualsShowsItsGuideOnce() {
		Vibrator vibrator = (Vibrator) app.activity.getSystemService(Context.VIBRATOR_SERVICE);
		app.press("char_1");
		// Each key press vibrates for 50 ms.
		assertEquals(50, shadowOf(vibrator).getMilliseconds());
		GuidView guide = (GuidView) app.activity.findViewById(R.id.cc_screen_guid_view);
		assertEquals(View.GONE, guide.getVisibility());
		app.press("op_=");
		// The screen guide shows on the first equals only; once dismissed with OK, a later equals
		// leaves it hidden.
		assertEquals(View.VISIBLE, guide.getVisibility());
		guide.findViewById(R.id.cc_ok).performClick();
		app.press("char_2 op_=");
		assertEquals(View.GONE, guide.getVisibility());
	}

	@Test
	public void keyCommandsWrapAndExpandPowers() {
		// A negative exponent typed through ins_- leaves its bracket open as "2^(-1" yet still
		// evaluates. The ^-1 key inserts the closed "^(-1)" instead.
		assertEquals("0.5", eval("char_2 ins_^ ins_- char_1"));
		assertEquals("2^(-1=0.5\n", app.screen());
		assertEquals("0.25", eval("char_4 ins_^-1"));
		assertEquals("4^(-1)=0.25\n", app.screen());
		assertEquals("9", eval("char_3 ins_^2"));
		assertEquals("1000", eval("ins_10^ char_3"));
		assertEquals("10^3=1000\n", app.screen());
		// del on an empty new line joins it to the line above
		app.press("op_del");
		assertEquals("10^3=1000", app.screen());
		assertFalse(app.screen().endsWith("\n"));
	}
}

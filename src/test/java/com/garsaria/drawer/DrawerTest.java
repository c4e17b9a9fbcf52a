/*
 * Robolectric tests of the 2D function drawer, opened from the calculator after evaluating 1+1.
 * Each test drives the UI through helpers. menu() clicks an action-bar button and picks a popup
 * row by position. addFunction() and addForm() fill the add dialogs. names() reads the side list,
 * and drawnAt() checks the rendered bitmap near a point given in graph units. The tests cover
 * listing and drawing of curves, refused input, the more menu, sharing, and returning to the
 * calculator.
 */
package com.garsaria.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garsaria.App;
import com.garsaria.base.util.UIUtil;
import com.garsaria.ui.FunctionInputView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class DrawerTest {
	/**
	 * Row positions in the popup opened by the add button; addFunction and addForm pass them
	 * straight to performItemClick.
	 */
	private static final int ADD_FUNCTION = 0, ADD_POLAR = 1, ADD_CIRCLE = 2, ADD_ELLIPSE = 3, ADD_HYPERBOLA = 4;
	/**
	 * Row positions in the more popup; the labels asserted in the more-menu test confirm which row
	 * each one toggles.
	 */
	private static final int RESET = 0, TRIGGLE = 1, CLEAR = 2, LIST = 3;

	/**
	 * Both fields are set anew by openDrawer before every test, so no state carries between tests.
	 */
	private App app;
	private FunctionCanvas canvas;

	@Before
	public void openDrawer() {
		app = App.start();
		// Evaluating 1+1 first gives the calculator screen a known text, which the back test
		// expects to find unchanged.
		app.press("char_1 ins_+ char_1 op_=");
		app.press("op_draw");
		canvas = (FunctionCanvas) app.activity.findViewById(R.id.fd_function_canvas);
		assertTrue(canvas.isShown());
	}

	private PopupWindow menu(int buttonId, int position) {
		app.activity.findViewById(buttonId).performClick();
		app.idle();
		// getLatestPopupWindow gives the most recent popup shown in the application, which is the
		// one opened by the click above.
		PopupWindow menu = shadowOf(app.activity.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		((ListView) menu.getContentView()).performItemClick(null, position, 0);
		app.idle();
		// The more-menu test keeps this instance and reads its item labels after later clicks on
		// the same button.
		return menu;
	}

	/** Adds through 添加 and the function keys; returns the input window. */
	private Dialog addFunction(int kind, String tags) {
		menu(R.id.fd_actionbar_add, kind);
		Dialog window = ShadowDialog.getLatestDialog();
		FunctionInputView keys = (FunctionInputView) window.findViewById(R.id.ui_function_input_view);
		// op_finish is always appended; for an empty tags string, " op_finish" trims to
		// "op_finish", so only the finish key is pressed.
		for (String tag : (tags + " op_finish").trim().split(" ")) {
			// getViewByTag returns a list of views; the first match is clicked, and idling after
			// each click lets queued work run before the next key.
			keys.getViewByTag(tag).get(0).performClick();
			app.idle();
		}
		return window;
	}

	private void addForm(int kind, String... values) {
		menu(R.id.fd_actionbar_add, kind);
		Dialog form = ShadowDialog.getLatestDialog();
		// A circle has three fields (x, y, r); ellipse and hyperbola share the two fields aa and
		// bb. values must have at least as many entries as ids.
		int[] ids = kind == ADD_CIRCLE ? new int[]{R.id.fd_input_circle_x, R.id.fd_input_circle_y, R.id.fd_input_circle_r}
				: new int[]{R.id.fd_input_circle_aa, R.id.fd_input_circle_bb};
		for (int i = 0; i < ids.length; i++) {
			((EditText) form.findViewById(ids[i])).setText(values[i]);
		}
		form.findViewById(R.id.fd_bt_ok).performClick();
		app.idle();
	}

	/**
	 * Names come from the list adapter's Function items in adapter order, which the tests compare
	 * as a printed list.
	 */
	private List<String> names() {
		List<String> names = new ArrayList<String>();
		ListView list = (ListView) app.activity.findViewById(R.id.fd_function_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((Function) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	/** True when a pixel near unit point (x, y) has the colour. */
	private boolean drawnAt(Bitmap bmp, double x, double y, int color) {
		// The x pixel is the canvas origin plus x times the scale. For y, half the canvas height
		// is the origin and up is positive, so y is subtracted. For example, with scale 50 and
		// height 600, y = 1 maps to pixel row 250.
		int px = Math.round(canvas.getOriginX() + (float) x * canvas.getScale());
		int py = Math.round(canvas.getHeight() / 2f - (float) y * canvas.getScale());
		// A 5×5 window around the point absorbs rounding and the drawn line's width; one near
		// match is enough.
		for (int dx = -2; dx <= 2; dx++) {
			for (int dy = -2; dy <= 2; dy++) {
				int p = bmp.getPixel(px + dx, py + dy);
				// The colour distance is the sum of absolute red, green and blue differences, with
				// alpha ignored; under 60 counts as the same colour.
				if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
						+ Math.abs(Color.blue(p) - Color.blue(color)) < 60) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void functionsPolarCurvesAndConicsAreListedAndDrawn() throws Exception {
		Dialog window = addFunction(ADD_FUNCTION, "ins_sin ins_( var_x ins_)");
		// A valid expression closes the input window, unlike the refused cases in the next test.
		assertFalse(window.isShowing());
		addFunction(ADD_POLAR, "char_2 ins_cos ins_( var_θ ins_)");
		addForm(ADD_CIRCLE, "1", "2", "3");
		addForm(ADD_ELLIPSE, "9", "4");
		addForm(ADD_HYPERBOLA, "4", "1");
		// List order is insertion order. The circle shows r² (3 becomes 9), and the ellipse and
		// hyperbola fields are taken as a² and b², giving x²/9+y²/4 and x²/4-y²/1.
		assertEquals("[sin(x), 2cos(θ), (x-1)²+(y-2)²=9, x²/9+y²/4=1, x²/4-y²/1=1]", names().toString());

		Bitmap bmp = UIUtil.getViewImage(canvas);
		FileOutputStream out = new FileOutputStream("target/drawer.png");
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		List<Function> f = canvas.getFunctions();
		assertTrue(drawnAt(bmp, Math.PI / 2, 1, f.get(0).color));
		assertTrue(drawnAt(bmp, -Math.PI / 2, -1, f.get(0).color));
		// For 2cos(θ) at θ = π/4, r = √2, which puts the point at (1, 1).
		assertTrue(drawnAt(bmp, 1, 1, f.get(1).color));
		// Both points lie at distance 3 from the circle's centre (1, 2).
		assertTrue(drawnAt(bmp, -2, 2, f.get(2).color));
		assertTrue(drawnAt(bmp, 1, -1, f.get(2).color));
		assertTrue(drawnAt(bmp, 0, -2, f.get(3).color));
		assertTrue(drawnAt(bmp, -3, 0, f.get(3).color));
		// With a = 2 and b = 1, x = ±2√2 gives 8/4 − 1 = 1, so y = ±1 lies on the hyperbola.
		assertTrue(drawnAt(bmp, -2 * Math.sqrt(2), 1, f.get(4).color));
		assertTrue(drawnAt(bmp, 2 * Math.sqrt(2), -1, f.get(4).color));
		// The first two curves must get distinct colours so they can be told apart on the canvas.
		assertFalse(f.get(0).color == f.get(1).color);
	}

	@Test
	public void duplicateEmptyOrBrokenInputIsRefused() {
		addFunction(ADD_FUNCTION, "var_x ins_^ char_2");
		// Entering the same expression again is refused with a toast naming it; the final list
		// check shows only one copy was kept.
		addFunction(ADD_FUNCTION, "var_x ins_^ char_2");
		assertEquals("函数x^2已存在！", ShadowToast.getTextOfLatestToast());
		Dialog window = addFunction(ADD_FUNCTION, "");
		assertEquals("表达式为空", ShadowToast.getTextOfLatestToast());
		// Refused input keeps the window open, so the test dismisses it before the next attempt.
		assertTrue(window.isShowing());
		window.dismiss();
		window = addFunction(ADD_FUNCTION, "var_x ins_+");
		assertEquals("语法错误", ShadowToast.getTextOfLatestToast());
		assertTrue(window.isShowing());
		window.dismiss();
		// An empty circle-centre field and a non-numeric b² are each refused with their own toast,
		// and neither adds a curve.
		addForm(ADD_CIRCLE, "1", "", "3");
		assertEquals("请填写圆心 y", ShadowToast.getTextOfLatestToast());
		addForm(ADD_ELLIPSE, "9", "b");
		assertEquals("b²不是数字", ShadowToast.getTextOfLatestToast());
		assertEquals("[x^2]", names().toString());
	}

	@Test
	public void moreMenuResetsTogglesAxesClearsAndHidesTheList() {
		addFunction(ADD_FUNCTION, "var_x");
		float originX = canvas.getOriginX();
		long t = SystemClock.uptimeMillis();
		// The drag moves by (60, 30) pixels; only the horizontal shift of the origin is asserted.
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 160, 130, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 160, 130, 0));
		assertEquals(originX + 60, canvas.getOriginX(), 0.01);
		menu(R.id.fd_actionbar_more, RESET);
		assertEquals(originX, canvas.getOriginX(), 0.01);

		// After the toggle the same row's label changes, x labels are printed as multiples of π,
		// and the x step is checked to be a multiple of π/2 via IEEEremainder near zero.
		PopupWindow more = menu(R.id.fd_actionbar_more, TRIGGLE);
		assertEquals("常规坐标", ((com.garsaria.ui.PopupMenu) more).getMenuItem(TRIGGLE).getText());
		assertEquals("π", canvas.getXLabel(Math.PI));
		assertEquals(0, Math.IEEEremainder(canvas.getXStep(), Math.PI / 2), 1e-12);
		// A second toggle restores plain labels, so 1 is printed as "1".
		menu(R.id.fd_actionbar_more, TRIGGLE);
		assertEquals("三角坐标", ((com.garsaria.ui.PopupMenu) more).getMenuItem(TRIGGLE).getText());
		assertEquals("1", canvas.getXLabel(1));

		View list = app.activity.findViewById(R.id.fd_function_list);
		// The list row hides the function list and relabels itself; clicking it again shows the
		// list.
		menu(R.id.fd_actionbar_more, LIST);
		assertEquals(View.GONE, list.getVisibility());
		assertEquals("显示列表", ((com.garsaria.ui.PopupMenu) more).getMenuItem(LIST).getText());
		menu(R.id.fd_actionbar_more, LIST);
		assertEquals(View.VISIBLE, list.getVisibility());

		// Clearing empties both the canvas's function list and the side list's adapter.
		menu(R.id.fd_actionbar_more, CLEAR);
		assertTrue(canvas.getFunctions().isEmpty());
		assertEquals(0, ((ListView) list).getAdapter().getCount());
	}

	@Test
	public void shareSendsTheCanvasPictureAndText() throws Exception {
		addFunction(ADD_FUNCTION, "var_x");
		// The share popup's first row starts a chooser that wraps an ACTION_SEND intent carrying
		// text and a content URI.
		menu(R.id.fd_actionbar_share, 0);
		Intent chooser = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("分享一款超级好用的数学工具", send.getStringExtra(Intent.EXTRA_TEXT));
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.syvetra.drawcal.share/share/drawcal.png", uri.toString());
		// The shared PNG is read from the share folder under the cache directory; its width must
		// equal the canvas area's width.
		File file = new File(new File(app.activity.getCacheDir(), "share"), "drawcal.png");
		byte[] png = java.nio.file.Files.readAllBytes(file.toPath());
		Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertNotNull(picture);
		assertEquals(app.activity.findViewById(R.id.fd_canvas_area).getWidth(), picture.getWidth());
	}

	@Test
	public void backReturnsToTheCalculatorPage() {
		// Both the page's back button and the system back return to the calculator with the
		// earlier result still on screen.
		app.activity.findViewById(R.id.fd_back).performClick();
		app.idle();
		assertTrue(app.activity.findViewById(com.garsaria.calculator.R.id.cc_main_screen).isShown());
		assertEquals("1+1=2\n", app.screen());
		app.press("op_draw");
		app.activity.onBackPressed();
		app.idle();
		assertEquals("1+1=2\n", app.screen());
	}
}

/*
 * Robolectric tests of the launch screen at a fixed 400×720 dp size. The first test checks that a
 * set of calculator keys is shown. It renders the window's decor view into target/calculator.png
 * and checks the toast left by a back key release. The second test walks the two first-start
 * guides in order. It then restarts and checks that neither guide comes back.
 */
package com.garsaria.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.garsaria.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * NATIVE graphics mode makes Robolectric really draw views, so the saved PNG has pixels; the
 * qualifiers fix the screen size the layout is measured against.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartTest {

	/** Starts the app, checks the calculator page and its keys, and saves target/calculator.png. */
	@Test
	public void startsOnTheCalculatorPageWithItsKeys() throws Exception {
		App app = App.start();
		// Each tag names a key in the calculator keypad; passing the tag as the assertion message
		// makes a failure report which key was not shown.
		for (String tag : new String[]{"op_more", "op_record", "op_constant", "op_formula", "op_draw", "op_switch",
				"op_sq", "op_other", "char_°", "constant_π", "op_del", "op_clear", "char_7", "op_=", "var_Ans"}) {
			// isShown also requires every ancestor to be visible, so this checks the key is
			// reachable on screen, not just present in the tree.
			assertTrue(tag, app.key(tag).isShown());
		}
		View root = app.activity.getWindow().getDecorView();
		// The bitmap takes the decor view's current size; createBitmap throws on a zero width or
		// height, so the window must already be laid out.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The path is relative to the working directory, so target/ must exist there or
		// FileOutputStream throws FileNotFoundException.
		FileOutputStream out = new FileOutputStream("target/calculator.png");
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		// onKeyUp is called directly on the activity with a back release event, without going
		// through the window's dispatch.
		app.activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// A single back release must not leave the page; the expected result is only this toast,
		// read back through ShadowToast.
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
	}

	/** First start: function-pad guide, then number-pad guide; the next start shows neither. */
	@Test
	public void guidesShowInOrderOnlyOnTheFirstStart() {
		App app = App.start();
		GuidView func = (GuidView) app.activity.findViewById(R.id.cc_funcpad_guid_view);
		GuidView num = (GuidView) app.activity.findViewById(R.id.cc_numpad_guid_view);
		assertEquals(View.VISIBLE, func.getVisibility());
		assertEquals(app.activity.getString(R.string.tip_function_guid),
				((TextView) func.findViewById(R.id.cc_guid_tip_text)).getText().toString());
		assertEquals(View.GONE, num.getVisibility());
		// Confirming the function-pad guide hides it and brings up the number-pad guide; the tip
		// texts are compared against string resources.
		func.findViewById(R.id.cc_ok).performClick();
		assertEquals(View.GONE, func.getVisibility());
		assertEquals(View.VISIBLE, num.getVisibility());
		assertEquals(app.activity.getString(R.string.tip_num_pad),
				((TextView) num.findViewById(R.id.cc_guid_tip_text)).getText().toString());
		num.findViewById(R.id.cc_ok).performClick();
		assertEquals(View.GONE, num.getVisibility());

		// The restart comes after both guides were confirmed, so this step checks that a later
		// start shows neither guide.
		app = app.restart();
		assertEquals(View.GONE, app.activity.findViewById(R.id.cc_funcpad_guid_view).getVisibility());
		assertEquals(View.GONE, app.activity.findViewById(R.id.cc_numpad_guid_view).getVisibility());
	}
}

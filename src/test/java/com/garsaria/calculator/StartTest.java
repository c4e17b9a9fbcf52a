package com.garsaria.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.garsaria.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsOnTheCalculatorPageWithItsKeys() {
		App app = App.start();
		assertNotNull(app.activity.findViewById(R.id.cc_main_screen));
		for (String tag : new String[]{"op_more", "op_draw", "char_°", "op_sq", "constant_π", "op_del", "char_7", "op_="}) {
			assertEquals(View.VISIBLE, app.key(tag).getVisibility());
		}
		app.press("char_1 ins_+ char_2 ins_× char_3 op_=");
		assertEquals("1+2×3=7\n", app.screen());
	}
}

/*
 * Drives the statistics page through the UI under Robolectric. Setup evaluates 1+1 on the
 * calculator and then opens the page from the more menu. Each test fills the data field, presses
 * calculate and reads the result table back as one string. The tests check the figures, that empty
 * or malformed data leaves the table as it was with a toast, and that back returns to the
 * calculator with its history.
 */
package com.garsaria.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.syvetra.drawcal.R;
import com.garsaria.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatTest {
	private App app;

	@Before
	public void openStatistics() {
		app = App.start();
		app.press("char_1 ins_+ char_1 op_=");
		app.press("op_more");
		((ListView) shadowOf(app.activity.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 0);
		app.idle();
	}

	/**
	 * Joins each row's first two cells as label=value; so a whole table compares as one string.
	 * The table is read even when calculation is refused, so callers can check it is unchanged.
	 */
	private String table(String data) {
		((EditText) app.activity.findViewById(R.id.ed_data)).setText(data);
		app.activity.findViewById(R.id.stat_bt_cal).performClick();
		TableLayout result = (TableLayout) app.activity.findViewById(R.id.stat_tl_result);
		StringBuilder sb = new StringBuilder();
		for (int r = 0; r < result.getChildCount(); r++) {
			TableRow row = (TableRow) result.getChildAt(r);
			sb.append(((TextView) row.getChildAt(0)).getText()).append('=').append(((TextView) row.getChildAt(1)).getText()).append(';');
		}
		return sb.toString();
	}

	@Test
	public void calculateFillsTheTable() {
		// The squared deviations from mean 5 sum to 32, so population variance is 32/8=4 and
		// sample variance is 32/7. The next set mixes spaces, ASCII commas and a full-width comma
		// as separators. A single value leaves n−1=0, so the sample figures show a dash.
		assertEquals("个数=8;总和=40;平均值=5;总体方差=4;总体标准差=2;样本方差=4.57142857143;样本标准差=2.1380899353;",
				table("2 4 4 4 5 5 7 9"));
		assertEquals("个数=4;总和=10.5;平均值=2.625;总体方差=1.421875;总体标准差=1.19242400177;样本方差=1.89583333333;样本标准差=1.37689263682;",
				table("1, 2,3.5，4"));
		assertEquals("个数=1;总和=-3;平均值=-3;总体方差=0;总体标准差=0;样本方差=-;样本标准差=-;", table("-3"));
	}

	@Test
	public void emptyOrBadDataShowsAToastAndKeepsTheTable() {
		String before = table("2 4");
		assertEquals(before, table("  "));
		assertEquals("请输入数据", ShadowToast.getTextOfLatestToast());
		assertEquals(before, table("2 x 4"));
		assertEquals("数据格式不正确", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backReturnsToTheCalculatorPage() {
		app.activity.onBackPressed();
		app.idle();
		// The 1+1=2 line from setup must still be on the calculator screen.
		assertTrue(app.activity.findViewById(R.id.cc_main_screen).isShown());
		assertEquals("1+1=2\n", app.screen());
	}
}

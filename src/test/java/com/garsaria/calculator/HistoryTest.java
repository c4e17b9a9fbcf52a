/*
 * Checks the history list opened by the record key. Entries are listed newest first, and a date
 * title shows only on the first row of each day. Records persist in the "history-record"
 * preferences, keyed by their time in milliseconds. One test seeds those preferences before the
 * app starts so that it controls the times.
 */
package com.garsaria.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garsaria.App;
import com.garsaria.base.Express;
import com.garsaria.base.util.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	/**
	 * One day: 24 × 3600 × 1000 = 86,400,000 ms.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static ListView openRecords(App app) {
		app.press("op_record");
		return (ListView) app.activity.findViewById(R.id.cc_record_list_view);
	}

	/**
	 * Presses the keys, then advances the main looper one simulated second so any delayed work
	 * posted by the keys runs.
	 */
	private static void calculate(App app, String tags) {
		app.press(tags);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void recordKeyShowsEachEqualsNewestFirstAndBackReturns() {
		App app = App.start();
		calculate(app, "char_1 ins_+ char_2 op_=");
		calculate(app, "char_3 ins_× char_4 op_=");
		String screen = app.screen();
		ListView list = openRecords(app);
		assertEquals("历史记录", ((TextView) app.activity.findViewById(R.id.ui_title)).getText().toString());
		Adapter adapter = list.getAdapter();
		assertEquals(2, adapter.getCount());
		View first = adapter.getView(0, null, list);
		assertEquals("3×4=12", text(first, R.id.cc_exp));
		assertEquals(View.VISIBLE, first.findViewById(R.id.cc_title).getVisibility());
		long newest = 0;
		// Preference keys are the record times, so the largest key is the newest record, whose
		// date and time the first row must show.
		for (String time : app.activity.getSharedPreferences("history-record", Context.MODE_PRIVATE).getAll().keySet()) {
			newest = Math.max(newest, Long.parseLong(time));
		}
		assertEquals(DateUtil.formatYMD(newest), text(first, R.id.cc_title));
		assertEquals(DateUtil.formatHMS(newest), text(first, R.id.cc_time));
		View second = adapter.getView(1, null, list);
		assertEquals("1+2=3", text(second, R.id.cc_exp));
		assertEquals(View.GONE, second.findViewById(R.id.cc_title).getVisibility());

		// Back must leave the list and show the calculator screen with its text unchanged.
		app.activity.onBackPressed();
		app.idle();
		assertTrue(app.activity.findViewById(R.id.cc_main_screen).isShown());
		assertEquals(screen, app.screen());
	}

	@Test
	public void noRecordsShowsAToast() {
		App app = App.start();
		app.press("op_record");
		assertEquals("记录为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recordsSurviveARestartAndClearEmptiesListAndStorage() {
		App app = App.start();
		calculate(app, "char_1 ins_+ char_2 op_=");
		calculate(app, "char_3 ins_× char_4 op_=");
		// Records written before the restart are reloaded from the preferences.
		app = app.restart();
		ListView list = openRecords(app);
		assertEquals(2, list.getAdapter().getCount());
		app.activity.findViewById(R.id.cc_clear).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(app.activity.getSharedPreferences("history-record", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void savedRecordsLoadNewestFirstWithADateTitleForEachDay() {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("history-record", Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();
		// Two records two days ago, one second apart, and one now, all saved before App.start so
		// the list loads them.
		new HistoryRecordFragment.HistoryRecord(Express.read("char_1 ins_+ char_1"), "2", now - 2 * DAY).save(sp);
		new HistoryRecordFragment.HistoryRecord(Express.read("char_2 ins_+ char_2"), "4", now - 2 * DAY + 1000).save(sp);
		new HistoryRecordFragment.HistoryRecord(Express.read("ins_√ char_9"), "3", now).save(sp);
		App app = App.start();
		ListView list = openRecords(app);
		String[] exps = {"√9=3", "2+2=4", "1+1=2"};
		// Row 0 is today's record and row 1 is the first of the older day, so both show a title;
		// row 2 shares row 1's day and hides its title.
		int[] titles = {View.VISIBLE, View.VISIBLE, View.GONE};
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(exps[i], text(row, R.id.cc_exp));
			assertEquals(titles[i], row.findViewById(R.id.cc_title).getVisibility());
		}
		assertEquals(DateUtil.formatYMD(now - 2 * DAY), text(list.getAdapter().getView(1, null, list), R.id.cc_title));
	}
}

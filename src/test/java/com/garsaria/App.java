package com.garsaria;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syvetra.drawcal.R;
import com.garsaria.base.DataStore;
import com.garsaria.calculator.KeyHelpWindow;
import com.garsaria.framework.PluginContainer;
import com.garsaria.framework.PluginManager;
import com.garsaria.framework.config.Config;
import com.garsaria.framework.download.PluginDownloader;
import com.garsaria.math.MathProcessor;
import com.garsaria.ui.KeyPad;
import com.garsaria.ui.dialog.ConstantSelectWindow;
import com.garsaria.ui.dialog.FormulaEditWindow;
import com.garsaria.ui.dialog.FormulaSelectWindow;
import com.garsaria.ui.dialog.FunctionInputWindow;
import com.garsaria.ui.dialog.SocialShare;
import com.garsaria.ui.theme.ThemeManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.List;

/**
 * Test driver: starts PluginContainer as the launcher does and presses its real key views. A
 * restart drops the app's singletons, as a new process would, and keeps the stored preferences.
 */
public class App {
	/**
	 * Classes whose static fields hold the app's shared instances.
	 */
	private static final Class<?>[] SINGLETONS = {ConstantSelectWindow.class, FormulaSelectWindow.class,
			FormulaEditWindow.class, FunctionInputWindow.class, KeyHelpWindow.class, SocialShare.class,
			MathProcessor.class, ThemeManager.class, PluginManager.class, PluginDownloader.class, Config.class,
			DataStore.class};

	public ActivityController<PluginContainer> controller;
	public PluginContainer activity;

	public static App start() {
		for (Class<?> c : SINGLETONS) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				// Nulls only non-final, non-primitive statics, so constants and primitive counters
				// keep their values.
				if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
					try {
						f.setAccessible(true);
						f.set(null, null);
					} catch (IllegalAccessException e) {
						throw new AssertionError(e);
					}
				}
			}
		}
		App app = new App();
		// setup runs the activity through create, start and resume, as the launcher would.
		app.controller = Robolectric.buildActivity(PluginContainer.class).setup();
		app.activity = app.controller.get();
		app.idle();
		return app;
	}

	public App restart() {
		// The old activity is torn down first; SharedPreferences live in the test's application,
		// so they survive.
		controller.pause().stop().destroy();
		return start();
	}

	public void idle() {
		// Runs only tasks that are already due; delayed callbacks need idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first key with this tag on the calculator page's three key pads. */
	public TextView key(String tag) {
		for (int id : new int[]{R.id.cc_main_tool, R.id.cc_main_function_keypad, R.id.cc_main_num_keypad}) {
			// getViewByTag gives null when a pad has no such key.
			List<View> views = ((KeyPad) activity.findViewById(id)).getViewByTag(tag);
			if (views != null) {
				return (TextView) views.get(0);
			}
		}
		throw new AssertionError("no key " + tag);
	}

	/** Presses keys given as tags separated by spaces, e.g. "char_1 ins_+ char_2 op_=". */
	public App press(String tags) {
		// Tags are split on single spaces. Idling after each press lets posted work finish before
		// the next key.
		for (String tag : tags.split(" ")) {
			key(tag).performClick();
			idle();
		}
		return this;
	}

	/** Holds a finger on the view at (x, y) for a second, then lifts it. */
	public void hold(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moving the clock a second lets long-press callbacks fire before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	public String screen() {
		return ((TextView) activity.findViewById(R.id.cc_main_screen)).getText().toString();
	}
}

/*
 * Static view helpers: screen size, inflation, resource lookup by name, the soft keyboard, a
 * bitmap snapshot, and a touch listener that repeats an action while a view is held.
 */
package com.garsaria.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

public class UIUtil {

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static View inflate(Context context, int resId, ViewGroup root) {
		// With a non-null root, LayoutInflater attaches the inflated layout to it and returns
		// root, not the new view.
		return LayoutInflater.from(context).inflate(resId, root);
	}

	/**
	 * 按名称查资源 id，没有时返回 0。
	 */
	public static int getResourceIdByName(Context context, String type, String name) {
		if (name == null) {
			return 0;
		}
		// getIdentifier also returns 0 when nothing matches, so callers test one value for both
		// cases.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static void closeInputMethod(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showInputMethod(View view) {
		// Focus comes first because showSoftInput acts on the focused view.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * 把视图画到一张 Bitmap 上。
	 */
	public static Bitmap getViewImage(View view) {
		// Each side is at least 1 pixel because createBitmap rejects a zero width or height, which
		// a view has before layout.
		Bitmap bmp = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		return bmp;
	}

	public interface OnLongPressedListener {
		void onLongPressed(View v);
	}

	/**
	 * 按住视图 delay 毫秒后调用 listener，之后每 interval 毫秒调用一次，直到松开；短按仍是点击。
	 */
	public static void setOnLongPressedListener(final View view, final OnLongPressedListener listener,
			final int delay, final int interval) {
		view.setOnTouchListener(new View.OnTouchListener() {
			// Records whether repeat has run since the last ACTION_DOWN.
			private boolean fired;
			private final Runnable repeat = new Runnable() {
				@Override
				public void run() {
					fired = true;
					listener.onLongPressed(view);
					// Reposts itself, so the listener keeps firing every interval until
					// removeCallbacks on release.
					view.postDelayed(this, interval);
				}
			};

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					fired = false;
					v.postDelayed(repeat, delay);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.removeCallbacks(repeat);
					if (fired) {
						// 长按已经删除过，松开时不再算作一次点击
						v.setPressed(false);
						// Returning true consumes the up event so the view's own click handling
						// never sees it; returning false elsewhere keeps normal press and click
						// behavior.
						return true;
					}
					break;
				}
				return false;
			}
		});
	}
}

/*
 * Calculator display field. It owns an InputController built on itself, keeps the soft keyboard
 * from opening on focus, and binds its look to the theme manager. Touches and pixel offsets are
 * turned into character positions and handed to the cursor-position listener.
 */
package com.garsaria.ui;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.garsaria.ui.theme.ThemeManager;

/**
 * 计算器屏幕：内容由自己的 InputController 维护；触摸放置光标时通知监听器，不弹出软键盘。
 */
public class CalculatorEditText extends EditText {
	private InputController mInputController;
	private OnGetCursorPositionListener mOnGetCursorPositionListener;

	public CalculatorEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setShowSoftInputOnFocus(false);
		mInputController = new InputController(this);
		ThemeManager.getInstance().bindTheme(ThemeManager.THEME_EDIT_TEXT, this);
	}

	public InputController getInputController() {
		return mInputController;
	}

	public void setOnGetCursorPositionListener(OnGetCursorPositionListener listener) {
		mOnGetCursorPositionListener = listener;
	}

	public interface OnGetCursorPositionListener {
		void onGetCursorPosition(int position);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The EditText handles the touch first; a position is reported only on finger-up, once per
		// tap.
		boolean handled = super.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			reportPosition(getOffsetForPosition(event.getX(), event.getY()));
		}
		return handled;
	}

	/**
	 * 把光标移动 dx、dy 像素，新位置同样通知监听器。
	 */
	public void moveCursorPositionBy(float dx, float dy) {
		Layout layout = getLayout();
		if (layout == null) {
			return;
		}
		int offset = getSelectionStart();
		int line = layout.getLineForOffset(offset);
		float x = layout.getPrimaryHorizontal(offset) + dx;
		// Starts from the vertical middle of the cursor's line, so a small dy stays on that line
		// and a dy of one line height reaches the next.
		float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + dy;
		int newLine = layout.getLineForVertical((int) y);
		reportPosition(layout.getOffsetForHorizontal(newLine, x));
	}

	private void reportPosition(int position) {
		// Negative positions are dropped, and nothing is reported before a listener is set.
		if (position >= 0 && mOnGetCursorPositionListener != null) {
			mOnGetCursorPositionListener.onGetCursorPosition(position);
		}
	}
}

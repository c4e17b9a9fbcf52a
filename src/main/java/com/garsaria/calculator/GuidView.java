/*
 * Overlay that inflates its layout into itself and starts hidden; show sets the tip text and makes
 * it visible, and the confirm button or dismiss hides it and then calls the listener if one is
 * set.
 */
package com.garsaria.calculator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 引导提示：平时隐藏，show 显示一条提示，点“知道了”后隐藏并通知监听器。
 */
public class GuidView extends FrameLayout {
	private TextView mTipText;
	private OnDismissListener mOnDismissListener;

	public GuidView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.cc_guide_layout, this);
		mTipText = (TextView) findViewById(R.id.cc_guid_tip_text);
		findViewById(R.id.cc_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setVisibility(GONE);
	}

	public void show(int stringRes) {
		mTipText.setText(stringRes);
		setVisibility(VISIBLE);
	}

	public void dismiss() {
		setVisibility(GONE);
		if (mOnDismissListener != null) {
			// The listener runs after the view is already GONE, and on every dismiss call, even
			// one made while hidden.
			mOnDismissListener.onDismiss(this);
		}
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mOnDismissListener = listener;
	}

	public interface OnDismissListener {
		void onDismiss(GuidView view);
	}
}

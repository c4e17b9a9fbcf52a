/*
 * Dialog whose layout holds an fd_form container and ok and cancel buttons; on ok it parses each
 * EditText in fd_form as a double under its tag, then either passes the Bundle to the listener or
 * shows a toast and stays open.
 */
package com.garsaria.drawer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.garsaria.drawer.R;

/**
 * 表单对话框：fd_form 中每个输入框以其 tag 为键；确定时把各项作为 double 交给监听器，
 * 有空项或非数字时提示。
 */
public class FormInputDialog extends Dialog implements View.OnClickListener {
	private Context mContext;
	private ViewGroup mForm;
	private OnFormSubmitListener mOnFormSubmitListener;

	public FormInputDialog(Context context, int layoutResId) {
		super(context, R.style.dialog_style);
		mContext = context;
		setContentView(layoutResId);
		mForm = (ViewGroup) findViewById(R.id.fd_form);
		findViewById(R.id.fd_bt_ok).setOnClickListener(this);
		findViewById(R.id.fd_bt_cancel).setOnClickListener(this);
	}

	public void setOnFormSubmitListener(OnFormSubmitListener listener) {
		mOnFormSubmitListener = listener;
	}

	public interface OnFormSubmitListener {
		void OnFormSubmit(FormInputDialog dialog, Bundle data);
	}

	public void showAtCenter(View anchor) {
		show();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fd_bt_ok) {
			Bundle data = new Bundle();
			for (int i = 0; i < mForm.getChildCount(); i++) {
				// Only direct children count; an EditText nested in another group is not read.
				if (!(mForm.getChildAt(i) instanceof EditText)) {
					continue;
				}
				EditText field = (EditText) mForm.getChildAt(i);
				// Text is trimmed first, so a field of spaces only counts as empty.
				String text = field.getText().toString().trim();
				if (text.length() == 0) {
					Toast.makeText(mContext, "请填写" + field.getHint(), Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					// Every field needs a tag, whose string form becomes the Bundle key; a
					// repeated tag keeps the later value.
					data.putDouble(field.getTag().toString(), Double.parseDouble(text));
				} catch (NumberFormatException e) {
					Toast.makeText(mContext, field.getHint() + "不是数字", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// Reached only when every field parsed; the dialog closes before the listener runs.
			dismiss();
			if (mOnFormSubmitListener != null) {
				mOnFormSubmitListener.OnFormSubmit(this, data);
			}
		} else {
			dismiss();
		}
	}
}

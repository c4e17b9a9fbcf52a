package com.garsaria.base.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Stand-in for the analytics, update and feedback service the app talked to. No such server can
 * be reached: the analytics and update calls only log, and feedback is kept on the device.
 */
public class Statics {
	private static final String TAG = "Statics";
	public static final String FEEDBACK_SP_NAME = "feedback";

	public static void init(Context context) {
		Log.i(TAG, "init");
	}

	public static void update(Context context) {
		Log.i(TAG, "update check skipped: no update server");
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume");
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause");
	}

	/**
	 * A dialog to type feedback: an empty text is refused with a toast, a sent one is kept in the
	 * device's SharedPreferences under the time it was sent.
	 */
	public static void showFeedBack(final Activity activity) {
		final EditText text = new EditText(activity);
		text.setHint("请输入反馈内容");
		final AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle("反馈")
				.setView(text)
				.setPositiveButton("发送", null)
				.setNegativeButton("取消", null)
				.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				Button send = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				send.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String content = text.getText().toString().trim();
						if (content.length() == 0) {
							Toast.makeText(activity, "反馈内容不能为空", Toast.LENGTH_SHORT).show();
							return;
						}
						activity.getSharedPreferences(FEEDBACK_SP_NAME, Context.MODE_PRIVATE).edit()
								.putString(String.valueOf(System.currentTimeMillis()), content).commit();
						Toast.makeText(activity, "感谢您的反馈", Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}
				});
			}
		});
		dialog.show();
	}
}

/*
 * Shows a one-item drop-down menu. When the item is chosen, it saves the most recently given
 * Bitmap as a PNG in the app cache and offers it, with the given text, through the system share
 * chooser. openMenuAsDropAndShareImage must run first, because it stores the image and text that
 * onMenuSelected reads. create replaces the shared instance on every call, and getInstance returns
 * null before the first call.
 */
package com.garsaria.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import com.garsaria.ui.PopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 分享：下拉菜单的选择把图片写入文件，连同文字经 Android 的分享 Intent 发出。
 */
public class SocialShare implements PopupMenu.OnMenuSelectedListener {
	private static SocialShare instance;

	public static void create(Activity activity) {
		instance = new SocialShare(activity);
	}

	public static SocialShare getInstance() {
		return instance;
	}

	private Activity mActivity;
	private PopupMenu mMenu;
	private Bitmap mImage;
	private String mText;

	private SocialShare(Activity activity) {
		mActivity = activity;
		mMenu = new PopupMenu(activity);
		mMenu.addMenuItem("分享图片", 0);
		mMenu.setOnMenuSelectedListener(this);
	}

	public void openMenuAsDropAndShareImage(View anchor, int width, int xoff, int yoff, Bitmap image, String text) {
		mImage = image;
		mText = text;
		mMenu.setWidth(width);
		mMenu.showAsDropDown(anchor, xoff, yoff);
	}

	@Override
	public void onMenuSelected(PopupMenu menu, int position, int itemId) {
		File dir = new File(mActivity.getCacheDir(), "share");
		File file = new File(dir, "drawcal.png");
		try {
			// mkdirs returns false when the folder already exists and the result is not needed. If
			// the folder really is missing, opening the stream throws FileNotFoundException, which
			// is an IOException and ends in the toast.
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			// Closing in finally releases the file even if compress throws; an IOException from
			// close also leads to the toast.
			try {
				mImage.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Toast.makeText(mActivity, "图片保存失败", Toast.LENGTH_SHORT).show();
			return;
		}
		// FileProvider.getUriForFile throws IllegalArgumentException unless a provider with this
		// authority is declared and its configured paths cover cache/share.
		Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".share", file);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_TEXT, mText);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		mActivity.startActivity(Intent.createChooser(intent, menu.getMenuItem(position).getText()));
	}
}

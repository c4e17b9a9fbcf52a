/*
 * Mutable holder for one popup menu item's text size in pixels, its four paddings and its text
 * colour, with defaults.
 */
package com.garsaria.ui.theme;

import android.graphics.Color;

/**
 * 弹出菜单每一项的字号(px)、内边距和颜色。
 */
public class PopupMenuTheme {
	public float textSize = 36;
	public int paddingLeft = 24;
	public int paddingTop = 20;
	public int paddingRight = 24;
	public int paddingBottom = 20;
	public int textColor = Color.BLACK;
}

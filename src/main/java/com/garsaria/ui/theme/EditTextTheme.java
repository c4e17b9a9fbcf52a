/*
 * Maps an element's type string to an ARGB colour, falling back to one default colour for any type
 * without an entry; the constructor seeds four types.
 */
package com.garsaria.ui.theme;

import com.garsaria.base.Element;

import java.util.HashMap;
import java.util.Map;

/**
 * 计算器屏幕上各类元素的颜色。
 */
public class EditTextTheme {
	private Map<String, Integer> mColors = new HashMap<String, Integer>();
	private int mDefaultColor = 0xff000000;

	public EditTextTheme() {
		mColors.put("ins", 0xff1565c0);
		mColors.put("constant", 0xff6a1b9a);
		mColors.put("var", 0xff2e7d32);
		mColors.put("=", 0xffc62828);
	}

	void setColor(String type, int color) {
		if (type == null) {
			mDefaultColor = color;
		} else {
			mColors.put(type, color);
		}
	}

	/**
	 * For example, type "ins" gives 0xff1565c0 until setColor replaces it, while a type missing
	 * from the map, including null, gives mDefaultColor.
	 */
	public int getElementColor(Element e) {
		Integer c = mColors.get(e.type);
		return c != null ? c : mDefaultColor;
	}
}

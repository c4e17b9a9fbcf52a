/*
 * Themes views and popup menus by name. Each target is bound to an item name. Applying looks that
 * name up among the item elements parsed from the current theme XML and copies that item's
 * attributes onto the target. Bindings live in a WeakHashMap, so a target that nothing else
 * references drops out by itself. The parsed items stay cached until setTheme swaps the resource,
 * so changing theme means calling setTheme and then applyTheme.
 */
package com.garsaria.ui.theme;

import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsaria.base.util.SystemUtil;
import com.garsaria.ui.CalculatorEditText;
import com.garsaria.ui.KeyPad;
import com.garsaria.ui.PopupMenu;
import com.garsaria.ui.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 主题管理：视图和弹出菜单按名称绑定主题项，主题项的颜色来自 R.xml.ui_default_theme 或
 * R.xml.ui_dark_theme 中的 item。
 */
public class ThemeManager {
	public static final String THEME_POPUP_MENU = "popup-menu";
	public static final String THEME_EDIT_TEXT = "edit-text";

	private static ThemeManager instance;

	public static ThemeManager getInstance() {
		if (instance == null) {
			instance = new ThemeManager();
		}
		return instance;
	}

	/**
	 * Keyed by the bound object and valued by item name; each object holds one name, and the
	 * latest binding wins.
	 */
	private Map<Object, String> mBound = new WeakHashMap<Object, String>();
	private Map<String, Map<String, String>> mItems;
	private int mThemeRes = R.xml.ui_default_theme;

	public void bindTheme(String name, View view) {
		mBound.put(view, name);
	}

	public void reBindTheme(String name, View view) {
		mBound.put(view, name);
	}

	/**
	 * 主题项名称取自 ThemeManager 中名为 fieldName 的静态字段。
	 */
	public void bindThemeByRegistryField(String fieldName, Object target) {
		// getField finds only public fields, so "THEME_POPUP_MENU" yields "popup-menu". Any
		// reflective or cast failure becomes IllegalArgumentException. The target must be a
		// PopupMenu or a View for apply to handle it.
		try {
			mBound.put(target, (String) ThemeManager.class.getField(fieldName).get(null));
		} catch (Exception e) {
			throw new IllegalArgumentException("no theme field " + fieldName, e);
		}
	}

	/**
	 * 换用另一个主题文件，之后的 applyTheme 使用它的颜色。
	 */
	public void setTheme(int xmlResId) {
		mThemeRes = xmlResId;
		mItems = null;
	}

	/**
	 * 给所有绑定的对象应用主题；有名称未在主题中登记时，应用完其余对象后抛出异常。
	 */
	public void applyTheme() throws ThemeNotRegistryException {
		String missing = null;
		// Loops over a snapshot, so the weak map dropping collected keys or a binding made
		// meanwhile cannot disturb the iteration. Only the last unregistered name reached is
		// reported, and the weak map's iteration order is unspecified.
		for (Map.Entry<Object, String> entry : new ArrayList<Map.Entry<Object, String>>(mBound.entrySet())) {
			Map<String, String> item = getItems().get(entry.getValue());
			if (item == null) {
				missing = entry.getValue();
			} else {
				apply(entry.getKey(), item);
			}
		}
		if (missing != null) {
			throw new ThemeNotRegistryException(missing);
		}
	}

	public void applyTheme(View view) throws ThemeNotBindException, ThemeNotRegistryException {
		String name = mBound.get(view);
		if (name == null) {
			throw new ThemeNotBindException(view.toString());
		}
		Map<String, String> item = getItems().get(name);
		if (item == null) {
			throw new ThemeNotRegistryException(name);
		}
		apply(view, item);
	}

	private Map<String, Map<String, String>> getItems() {
		if (mItems == null) {
			mItems = new HashMap<String, Map<String, String>>();
			XmlResourceParser parser = SystemUtil.getApplication().getResources().getXml(mThemeRes);
			try {
				for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
					if (type == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
						Map<String, String> attrs = new HashMap<String, String>();
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
						}
						// Each item is keyed by its own name attribute; a later item with the same
						// name replaces the earlier one.
						mItems.put(attrs.get("name"), attrs);
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			} finally {
				parser.close();
			}
		}
		return mItems;
	}

	private static int color(Map<String, String> item, String key) {
		return Color.parseColor(item.get(key));
	}

	private void apply(Object target, Map<String, String> item) {
		// PopupMenu is tested first and returns early; every other target is cast to View, so an
		// object that is neither fails with ClassCastException.
		if (target instanceof PopupMenu) {
			PopupMenu menu = (PopupMenu) target;
			PopupMenuTheme theme = new PopupMenuTheme();
			theme.textColor = color(item, "textColor");
			theme.textSize = Float.parseFloat(item.get("textSize"));
			theme.paddingLeft = theme.paddingRight = Integer.parseInt(item.get("paddingHorizontal"));
			theme.paddingTop = theme.paddingBottom = Integer.parseInt(item.get("paddingVertical"));
			menu.setTheme(theme);
			menu.getContentView().setBackgroundColor(color(item, "background"));
			menu.invalidate();
			return;
		}
		View view = (View) target;
		view.setBackgroundColor(color(item, "background"));
		if (view instanceof CalculatorEditText) {
			CalculatorEditText editText = (CalculatorEditText) view;
			// A new EditTextTheme is built each time and its seeded colours are overwritten from
			// the item. null sets the fallback colour from textColor, and the "=" type takes the
			// equal attribute.
			EditTextTheme theme = new EditTextTheme();
			theme.setColor(null, color(item, "textColor"));
			for (String type : new String[]{"ins", "constant", "var"}) {
				theme.setColor(type, color(item, type));
			}
			theme.setColor("=", color(item, "equal"));
			editText.getInputController().setTheme(theme);
		} else if (view instanceof KeyPad) {
			for (KeyPad.SingleKeyPad pad : ((KeyPad) view).getKeyPads()) {
				for (int r = 0; r < pad.getChildCount(); r++) {
					ViewGroup row = (ViewGroup) pad.getChildAt(r);
					for (int k = 0; k < row.getChildCount(); k++) {
						TextView key = (TextView) row.getChildAt(k);
						StateListDrawable bg = new StateListDrawable();
						// The pressed state is added before the catch-all empty state set, because
						// a StateListDrawable uses the first entry that matches. The 1-pixel inset
						// on every side leaves a thin line of the pad's background around each
						// key.
						bg.addState(new int[]{android.R.attr.state_pressed}, new InsetDrawable(new ColorDrawable(color(item, "keyPressedColor")), 1));
						bg.addState(new int[0], new InsetDrawable(new ColorDrawable(color(item, "keyColor")), 1));
						key.setBackground(bg);
						key.setTextColor(color(item, "textColor"));
					}
				}
			}
		}
	}
}

/*
 * Checked exception thrown by ThemeManager.applyTheme(View) when that view has no bound item name.
 */
package com.garsaria.ui.theme;

/**
 * 视图没有绑定主题。
 */
public class ThemeNotBindException extends Exception {
	private static final long serialVersionUID = 1L;

	public ThemeNotBindException(String message) {
		super(message);
	}
}

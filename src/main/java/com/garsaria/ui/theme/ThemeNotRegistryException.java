/*
 * Checked exception carrying the item name that the current theme XML does not define.
 */
package com.garsaria.ui.theme;

/**
 * 当前主题中没有该名称的主题项。
 */
public class ThemeNotRegistryException extends Exception {
	private static final long serialVersionUID = 1L;

	public ThemeNotRegistryException(String message) {
		super(message);
	}
}

/*
 * Calculation error holding two texts: a short user-facing message from the constants below,
 * returned by getError, and a technical detail kept as the exception message, which
 * printErrorDetail logs as a warning.
 */
package com.garsaria.math;

import android.util.Log;

/**
 * 计算错误：getError 给出提示用的简短信息，printErrorDetail 记录细节。
 */
public class MathException extends Exception {
	private static final long serialVersionUID = 1L;

	public static final String SYNTAX = "语法错误";
	public static final String BRACKET = "括号不匹配";
	public static final String DIVIDE_BY_ZERO = "除数不能为0";
	public static final String DOMAIN = "超出定义域";
	public static final String UNKNOWN = "未知的名称";
	public static final String EMPTY = "表达式为空";

	private String mError;

	public MathException(String error, String detail) {
		super(detail);
		mError = error;
	}

	public String getError() {
		return mError;
	}

	public void printErrorDetail() {
		Log.w("MathException", mError + ": " + getMessage());
	}
}

package com.garsaria.base.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats a millisecond timestamp as a date or a time of day in the default locale and time zone,
 * building a new SimpleDateFormat on each call.
 */
public class DateUtil {

	public static String formatYMD(long time) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(time));
	}

	public static String formatHMS(long time) {
		return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(time));
	}
}

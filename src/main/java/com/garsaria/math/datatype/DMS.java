/*
 * Degree, minute and second display of a value; translateNext returns a plain Decimal.
 */
package com.garsaria.math.datatype;

/**
 * 度分秒形式，如 0°45′0″。下一种形式为小数。
 */
public class DMS extends Decimal {

	public DMS(double value) {
		super(value);
	}

	@Override
	public Number translateNext() {
		return new Decimal(doubleValue());
	}

	@Override
	public String toString() {
		double abs = Math.abs(doubleValue());
		long degree = (long) abs;
		double rest = (abs - degree) * 60;
		long minute = (long) rest;
		// Seconds are rounded through format first, so 59.9999999999996″ becomes 60 and carries
		// into the minutes; a minute count of 60 then carries into the degrees.
		double second = Double.parseDouble(format((rest - minute) * 60));
		if (second >= 60) {
			second -= 60;
			minute++;
		}
		if (minute >= 60) {
			minute -= 60;
			degree++;
		}
		return (doubleValue() < 0 ? "-" : "") + degree + "°" + minute + "′" + format(second) + "″";
	}
}

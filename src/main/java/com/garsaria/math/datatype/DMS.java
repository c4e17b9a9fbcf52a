package com.garsaria.math.datatype;

/**
 * 度分秒形式，如 0°45′0″。下一种形式为小数。
 */
public class DMS extends Number {
	private double mValue;

	public DMS(double value) {
		mValue = value;
	}

	@Override
	public double doubleValue() {
		return mValue;
	}

	@Override
	public Number translateNext() {
		return new Decimal(mValue);
	}

	@Override
	public String toString() {
		double abs = Math.abs(mValue);
		long degree = (long) abs;
		double rest = (abs - degree) * 60;
		long minute = (long) rest;
		double second = Double.parseDouble(format((rest - minute) * 60));
		if (second >= 60) {
			second -= 60;
			minute++;
		}
		if (minute >= 60) {
			minute -= 60;
			degree++;
		}
		return (mValue < 0 ? "-" : "") + degree + "°" + minute + "′" + format(second) + "″";
	}
}

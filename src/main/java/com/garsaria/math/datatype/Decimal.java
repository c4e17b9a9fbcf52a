/*
 * Plain decimal display using Number.format. translateNext moves to a Fraction when one with a
 * denominator up to 1000 matches, and to DMS otherwise.
 */
package com.garsaria.math.datatype;

/**
 * 小数形式。下一种形式：分母较小的分数，没有时为度分秒。
 */
public class Decimal extends Number {
	private double mValue;

	public Decimal(double value) {
		mValue = value;
	}

	@Override
	public double doubleValue() {
		return mValue;
	}

	@Override
	public Number translateNext() {
		Fraction f = Fraction.valueOf(mValue);
		if (f != null) {
			return f;
		}
		return new DMS(mValue);
	}

	@Override
	public String toString() {
		return format(mValue);
	}
}

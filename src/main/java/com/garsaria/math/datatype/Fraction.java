/*
 * Exact fraction display found by searching denominators; translateNext moves on to DMS.
 */
package com.garsaria.math.datatype;

/**
 * 分数形式，如 3/4。下一种形式为度分秒。
 */
public class Fraction extends Number {
	private static final int MAX_DENOMINATOR = 1000;

	private long mNumerator;
	private long mDenominator;

	private Fraction(long numerator, long denominator) {
		mNumerator = numerator;
		mDenominator = denominator;
	}

	/**
	 * 找出等于该值的最简分数，分母不超过 1000；整数或找不到时返回 null。
	 */
	public static Fraction valueOf(double v) {
		if (Double.isNaN(v) || Double.isInfinite(v) || Math.abs(v) >= 1e12) {
			return null;
		}
		// Denominators are tried from 2 upward, so the first match has the smallest denominator
		// and is already in lowest terms. For 0.75, d=2 rounds to 2 (a whole number) and d=3
		// misses, then d=4 gives 3/4.
		for (long d = 2; d <= MAX_DENOMINATOR; d++) {
			long n = Math.round(v * d);
			// n % d != 0 rejects whole numbers, which is why integers yield null; the tolerance
			// scales with |v|.
			if (n % d != 0 && Math.abs((double) n / d - v) <= 1e-12 * Math.max(1, Math.abs(v))) {
				return new Fraction(n, d);
			}
		}
		return null;
	}

	@Override
	public double doubleValue() {
		return (double) mNumerator / mDenominator;
	}

	@Override
	public Number translateNext() {
		return new DMS(doubleValue());
	}

	@Override
	public String toString() {
		return mNumerator + "/" + mDenominator;
	}
}

/*
 * Base for calculation results that can be shown in several forms. Subclasses supply the double
 * value, a display string and the next form of the same value, while format is the shared renderer
 * with 12 significant digits.
 */
package com.garsaria.math.datatype;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * 计算结果的数值，toString 给出屏幕上的一种显示形式，translateNext 给出同一值的下一种形式。
 */
public abstract class Number {

	public abstract double doubleValue();

	public abstract Number translateNext();

	public boolean isEqual(Number n) {
		double a = doubleValue();
		double b = n.doubleValue();
		// Relative comparison: values within 1e-12 of the larger magnitude are equal, and near
		// zero the tolerance is an absolute 1e-12.
		return a == b || Math.abs(a - b) <= 1e-12 * Math.max(1, Math.max(Math.abs(a), Math.abs(b)));
	}

	/**
	 * 保留 12 位有效数字，整数和常见大小的数不用科学计数法。
	 */
	public static String format(double v) {
		if (Double.isNaN(v) || Double.isInfinite(v)) {
			return String.valueOf(v);
		}
		if (v == 0) {
			return "0";
		}
		BigDecimal d = new BigDecimal(v).round(new MathContext(12)).stripTrailingZeros();
		double abs = Math.abs(v);
		// Values from 1e-6 up to 1e15 use plain notation, so 1234567 prints as is; outside that
		// range, 1.5E+20 prints as 1.5E20.
		if (abs >= 1e-6 && abs < 1e15) {
			return d.toPlainString();
		}
		return d.toString().replace("E+", "E");
	}
}

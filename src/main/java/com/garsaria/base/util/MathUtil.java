/*
 * Picks round grid spacings for plots.
 */
package com.garsaria.base.util;

/**
 * 绘图用的数学工具。
 */
public class MathUtil {

	/**
	 * 不小于 span 的 1、2、5 乘 10 的幂，作坐标网格的间距。
	 */
	public static double niceStep(double span) {
		// p is the power of ten at or below span; e.g. span 3.2 gives p 1, where 1 and 2 fall
		// short and 5 is returned.
		double p = Math.pow(10, Math.floor(Math.log10(span)));
		for (int m : new int[]{1, 2, 5}) {
			if (m * p >= span) {
				return m * p;
			}
		}
		return 10 * p;
	}
}

/*
 * Converts between the user's angle unit and radians. DEGREE uses Math.toRadians and
 * Math.toDegrees, while RADIAN passes values through unchanged.
 */
package com.garsaria.math;

/**
 * 角度制与弧度制的换算：三角函数的参数和反三角函数的结果经过它。
 */
public class AngleConverter {
	public static final AngleConverter DEGREE = new AngleConverter(true);
	public static final AngleConverter RADIAN = new AngleConverter(false);

	private final boolean mDegree;

	private AngleConverter(boolean degree) {
		mDegree = degree;
	}

	public double toRadian(double angle) {
		return mDegree ? Math.toRadians(angle) : angle;
	}

	public double fromRadian(double radian) {
		return mDegree ? Math.toDegrees(radian) : radian;
	}
}

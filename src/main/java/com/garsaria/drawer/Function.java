/*
 * A Function is either an expression evaluated through MathProcessor with one named variable set,
 * or a conic sampled by point from fixed parameters; mConic tells the two apart. FunctionCanvas
 * reads color, drawAsPolar, isParametric, value and point to draw it.
 */
package com.garsaria.drawer;

import com.garsaria.base.Element;
import com.garsaria.math.AngleConverter;
import com.garsaria.math.MathException;
import com.garsaria.math.MathProcessor;
import com.garsaria.math.datatype.Decimal;
import com.garsaria.math.datatype.Number;

import java.util.List;

/**
 * 画布上的一条曲线：y=f(x)、极坐标 r=f(θ)，或以参数方程给出的圆、椭圆、双曲线。
 * 表达式的值由计算引擎按弧度制求出。
 */
public class Function {
	private static final int CIRCLE = 0, ELLIPSE = 1, HYPERBOLA = 2;

	/**
	 * When true, the canvas feeds θ from 0 to 2π into value and plots the result as radius r.
	 */
	public boolean drawAsPolar;
	int color;

	private String mName;
	private List<Element> mSuffix;
	private String mVarName;
	/**
	 * -1 marks an expression curve; the private constructor sets 0 to 2 for the conics.
	 */
	private int mConic = -1;
	private double mA, mB, mX0, mY0;

	public Function(String exp, List<Element> suffix, String varName) {
		mName = exp;
		mSuffix = suffix;
		mVarName = varName;
	}

	private Function(String name, int conic, double a, double b, double x0, double y0) {
		mName = name;
		mConic = conic;
		mA = a;
		mB = b;
		mX0 = x0;
		mY0 = y0;
	}

	public String getName() {
		return mName;
	}

	/**
	 * 自变量取 v 时的值；无定义处为 NaN。
	 */
	public double value(double v) {
		MathProcessor mp = MathProcessor.getMathProcessor();
		// The suffix refers to the variable by name, so it is set before calculating; a
		// MathException becomes NaN, which the canvas treats as a gap.
		mp.setVarValue(mVarName, new Decimal(v));
		try {
			return mp.calculate(mSuffix, AngleConverter.RADIAN).doubleValue();
		} catch (MathException e) {
			return Double.NaN;
		}
	}

	boolean isParametric() {
		return mConic >= 0;
	}

	/**
	 * 参数 t(0 到 2π)对应的点；双曲线的两支分别在 t 的 (-π/2, π/2) 和 (π/2, 3π/2)。
	 */
	double[] point(double t) {
		switch (mConic) {
		case CIRCLE:
			return new double[]{mX0 + mA * Math.cos(t), mY0 + mA * Math.sin(t)};
		case ELLIPSE:
			// The ellipse ignores mX0 and mY0, which its factory sets to 0.
			return new double[]{mA * Math.cos(t), mB * Math.sin(t)};
		default:
			// Near t = π/2 and 3π/2 cos(t) is near zero, so x grows huge and the canvas breaks the
			// path there, keeping the branches apart.
			return new double[]{mA / Math.cos(t), mB * Math.tan(t)};
		}
	}

	public static Function getCircleFunction(double x, double y, double r) {
		return new Function(term("x", x) + "²+" + term("y", y) + "²=" + Number.format(r * r), CIRCLE, r, r, x, y);
	}

	public static Function getEllipseFunction(double a, double b) {
		return new Function("x²/" + Number.format(a * a) + "+y²/" + Number.format(b * b) + "=1", ELLIPSE, a, b, 0, 0);
	}

	public static Function getHyperBolaFunction(double a, double b) {
		return new Function("x²/" + Number.format(a * a) + "-y²/" + Number.format(b * b) + "=1", HYPERBOLA, a, b, 0, 0);
	}

	private static String term(String var, double c) {
		if (c == 0) {
			return var;
		}
		// The sign is flipped so the name reads as x minus the centre: centre 2 gives "(x-" plus
		// the formatted 2, and -1.5 gives "(x+" plus the formatted 1.5.
		return "(" + var + (c > 0 ? "-" : "+") + Number.format(Math.abs(c)) + ")";
	}
}

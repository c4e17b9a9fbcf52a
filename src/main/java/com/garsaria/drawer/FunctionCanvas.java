/*
 * Draws a grid, axes and every added function on a white view, mapping a math point (x, y) to
 * screen (originX + x·scale, originY − y·scale). Dragging moves the origin, pinching rescales
 * about the focus, and both only invalidate, so onDraw rebuilds every path. addFunction and clear
 * change the shared list and tell the listener of each function added or removed.
 */
package com.garsaria.drawer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.garsaria.base.util.MathUtil;
import com.garsaria.math.datatype.Number;

import java.util.ArrayList;
import java.util.List;

/**
 * 函数画布：坐标轴、网格，每个函数用自己的颜色画出；拖动平移，双指缩放。
 */
public class FunctionCanvas extends View {
	private static final int[] COLORS = {0xffe53935, 0xff1e88e5, 0xff43a047, 0xfffb8c00, 0xff8e24aa, 0xff00897b};
	/**
	 * Samples over 0 to 2π for parametric and polar curves; expression curves sample once per
	 * pixel column instead.
	 */
	private static final int POINTS = 720;

	private List<Function> mFunctions = new ArrayList<Function>();
	private OnFunctionModifyListener mOnFunctionModifyListener;
	/**
	 * NaN means the origin is not placed yet; onSizeChanged centres it on first layout and leaves
	 * later pans and zooms alone.
	 */
	private float mOriginX = Float.NaN;
	private float mOriginY;
	/**
	 * Pixels per math unit, starting at 40 dp.
	 */
	private float mScale;
	private float mDefaultScale;
	/**
	 * Target pixel gap between grid lines, which niceStep rounds up to a 1, 2 or 5 step in math
	 * units.
	 */
	private float mGridSpacing;
	private boolean mTriggleAxis;
	private int mColorIndex;
	/**
	 * Last touch position for dragging; NaN means no drag is in progress.
	 */
	private float mLastX = Float.NaN;
	private float mLastY;
	private Paint mGridPaint = new Paint();
	private Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mCurvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ScaleGestureDetector mScaleDetector;

	public FunctionCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mDefaultScale = 40 * density;
		mScale = mDefaultScale;
		mGridSpacing = 50 * density;
		mGridPaint.setColor(0xffe0e0e0);
		mAxisPaint.setColor(Color.DKGRAY);
		mAxisPaint.setTextSize(12 * density);
		mCurvePaint.setStyle(Paint.Style.STROKE);
		mCurvePaint.setStrokeWidth(2 * density);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float f = detector.getScaleFactor();
				// Keeps the math point under the focus fixed: focus 300, origin 100 and factor 2
				// move the origin to 300 − 200·2 = −100.
				mOriginX = detector.getFocusX() - (detector.getFocusX() - mOriginX) * f;
				mOriginY = detector.getFocusY() - (detector.getFocusY() - mOriginY) * f;
				mScale *= f;
				invalidate();
				return true;
			}
		});
	}

	public List<Function> getFunctions() {
		return mFunctions;
	}

	/**
	 * 加入一个函数；同名函数已在画布上时返回 false。
	 */
	public boolean addFunction(Function function) {
		for (Function f : mFunctions) {
			if (f.getName().equals(function.getName())) {
				return false;
			}
		}
		// Colors cycle through the six entries, and clear restarts the cycle at the first.
		function.color = COLORS[mColorIndex++ % COLORS.length];
		mFunctions.add(function);
		if (mOnFunctionModifyListener != null) {
			mOnFunctionModifyListener.onFunctionAdd(function);
		}
		invalidate();
		return true;
	}

	public void clear() {
		// Copies first, so listeners hear of each removed function after the list is already
		// empty.
		List<Function> removed = new ArrayList<Function>(mFunctions);
		mFunctions.clear();
		mColorIndex = 0;
		for (Function f : removed) {
			if (mOnFunctionModifyListener != null) {
				mOnFunctionModifyListener.onFunctionRemove(f);
			}
		}
		invalidate();
	}

	/**
	 * 原点回到中心，比例复原。
	 */
	public void reset() {
		mOriginX = getWidth() / 2f;
		mOriginY = getHeight() / 2f;
		mScale = mDefaultScale;
		invalidate();
	}

	/**
	 * 为 true 时 x 轴以 π 的倍数标注。
	 */
	public void setTriggleAxis(boolean triggle) {
		mTriggleAxis = triggle;
		invalidate();
	}

	public void setOnFunctionModifyListener(OnFunctionModifyListener listener) {
		mOnFunctionModifyListener = listener;
	}

	public interface OnFunctionModifyListener {
		void onFunctionRemove(Function function);

		void onFunctionAdd(Function function);
	}

	float getOriginX() {
		return mOriginX;
	}

	float getScale() {
		return mScale;
	}

	/**
	 * x 轴上相邻两条网格线之间的单位长度。
	 */
	double getXStep() {
		double span = mGridSpacing / mScale;
		// In π mode the step is a nice multiple of π/2: span 1.25 gives 1.25/(π/2) ≈ 0.8, which
		// niceStep raises to 1, so lines fall every π/2.
		return mTriggleAxis ? Math.PI / 2 * MathUtil.niceStep(span / (Math.PI / 2)) : MathUtil.niceStep(span);
	}

	String getXLabel(double x) {
		if (!mTriggleAxis) {
			return Number.format(x);
		}
		double m = x / Math.PI;
		// Other multiples go through Number.format with a trailing π, e.g. 0.5π for π/2.
		return m == 0 ? "0" : m == 1 ? "π" : m == -1 ? "-π" : Number.format(m) + "π";
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (Float.isNaN(mOriginX)) {
			reset();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		int w = getWidth();
		int h = getHeight();
		// Labels stay on screen: x labels follow the x axis but are clamped to the view's height,
		// and y labels stay at least 40 pixels from the right edge.
		float axisY = Math.max(0, Math.min(h - 4, mOriginY));
		float axisX = Math.max(0, Math.min(w - 40, mOriginX));
		double step = getXStep();
		// k covers every multiple of step whose grid line lies between pixel 0 and w.
		for (long k = (long) Math.ceil(-mOriginX / mScale / step); k <= Math.floor((w - mOriginX) / mScale / step); k++) {
			float x = (float) (mOriginX + k * step * mScale);
			canvas.drawLine(x, 0, x, h, mGridPaint);
			canvas.drawText(getXLabel(k * step), x + 2, axisY - 4, mAxisPaint);
		}
		// The y axis always uses a plain decimal step, never multiples of π.
		step = MathUtil.niceStep(mGridSpacing / mScale);
		for (long k = (long) Math.ceil((mOriginY - h) / mScale / step); k <= Math.floor(mOriginY / mScale / step); k++) {
			float y = (float) (mOriginY - k * step * mScale);
			canvas.drawLine(0, y, w, y, mGridPaint);
			// Skipped at zero so it does not overlap the x-axis label at the origin.
			if (k != 0) {
				canvas.drawText(Number.format(k * step), axisX + 2, y - 2, mAxisPaint);
			}
		}
		canvas.drawLine(0, mOriginY, w, mOriginY, mAxisPaint);
		canvas.drawLine(mOriginX, 0, mOriginX, h, mAxisPaint);
		for (Function f : mFunctions) {
			mCurvePaint.setColor(f.color);
			canvas.drawPath(getPath(f), mCurvePaint);
		}
	}

	/**
	 * 曲线的路径；无定义或远在画布外的点把曲线断开。
	 */
	Path getPath(Function f) {
		Path path = new Path();
		boolean pen = false;
		int w = getWidth();
		int h = getHeight();
		boolean byParameter = f.isParametric() || f.drawAsPolar;
		// Expression curves sample each pixel column from 0 to w, so sx comes out equal to i.
		int n = byParameter ? POINTS : w;
		for (int i = 0; i <= n; i++) {
			double x, y;
			if (byParameter) {
				// i = n gives t = 2π, closing the curve where it began.
				double t = 2 * Math.PI * i / n;
				if (f.isParametric()) {
					double[] p = f.point(t);
					x = p[0];
					y = p[1];
				} else {
					double r = f.value(t);
					x = r * Math.cos(t);
					y = r * Math.sin(t);
				}
			} else {
				x = (i - mOriginX) / mScale;
				y = f.value(x);
			}
			float sx = (float) (mOriginX + x * mScale);
			float sy = (float) (mOriginY - y * mScale);
			// Points more than one view size outside the visible area lift the pen, so a jump
			// across an asymptote such as tan near π/2 draws no long stroke.
			if (Double.isNaN(x) || Double.isNaN(y) || sx < -w || sx > 2 * w || sy < -h || sy > 2 * h) {
				pen = false;
			} else if (pen) {
				path.lineTo(sx, sy);
			} else {
				path.moveTo(sx, sy);
				pen = true;
			}
		}
		return path;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event first; the drag below moves only with one pointer.
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 1 && !Float.isNaN(mLastX)) {
				mOriginX += event.getX() - mLastX;
				mOriginY += event.getY() - mLastY;
				mLastX = event.getX();
				mLastY = event.getY();
				invalidate();
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger stops the pan until the next ACTION_DOWN, so the pinch's moves do
			// not also drag.
			mLastX = Float.NaN;
			break;
		}
		// Returning true for every event keeps the gesture coming after ACTION_DOWN.
		return true;
	}
}

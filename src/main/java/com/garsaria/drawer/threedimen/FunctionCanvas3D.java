/*
 * Samples z over an (N+1)×(N+1) grid with x and y from -5 to 5 through MathProcessor, storing the
 * values and one z scale; each onDraw then projects the three axes and every grid edge using the
 * current yaw and pitch. Dragging changes yaw and pitch and notifies the listener, which can read
 * getViewAngles.
 */
package com.garsaria.drawer.threedimen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garsaria.base.Element;
import com.garsaria.math.AngleConverter;
import com.garsaria.math.MathException;
import com.garsaria.math.MathProcessor;
import com.garsaria.math.datatype.Decimal;

import java.util.List;

/**
 * 三维画布：把 z=f(x,y) 在 x、y 取 -5 到 5 的网格上求值，旋转后正投影成网格曲面；拖动旋转。
 */
public class FunctionCanvas3D extends View {
	/**
	 * Cells per side: 24 cells give 25 samples per axis, 625 evaluations per setFunction.
	 */
	static final int N = 24;
	static final double RANGE = 5;

	private double[][] mZ;
	private double mZScale = 1;
	private double mYaw = Math.toRadians(30);
	private double mPitch = Math.toRadians(60);
	private float mLastX = Float.NaN;
	private float mLastY;
	private OnViewChangeListener mOnViewChangeListener;
	private Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FunctionCanvas3D(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGridPaint.setColor(0xff1e88e5);
		mAxisPaint.setColor(Color.GRAY);
	}

	public interface OnViewChangeListener {
		void onViewChange(FunctionCanvas3D canvas);
	}

	public void setOnViewChangeListener(OnViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}

	/**
	 * 求出曲面在网格上的值(弧度制)，z 按最大绝对值缩放到与 x、y 同样的范围。
	 */
	public void setFunction(List<Element> suffix) {
		MathProcessor mp = MathProcessor.getMathProcessor();
		double[][] z = new double[N + 1][N + 1];
		double max = 0;
		for (int i = 0; i <= N; i++) {
			for (int j = 0; j <= N; j++) {
				mp.setVarValue("x", new Decimal(coordinate(i)));
				mp.setVarValue("y", new Decimal(coordinate(j)));
				try {
					// A failed point is stored as NaN and left out of max, so it neither skews the
					// scale nor draws edges.
					z[i][j] = mp.calculate(suffix, AngleConverter.RADIAN).doubleValue();
					max = Math.max(max, Math.abs(z[i][j]));
				} catch (MathException e) {
					z[i][j] = Double.NaN;
				}
			}
		}
		mZ = z;
		// e.g. a peak |z| of 20 gives 0.25, so drawn heights span -5 to 5; a flat or fully failed
		// surface keeps scale 1.
		mZScale = max == 0 ? 1 : RANGE / max;
		invalidate();
	}

	double[][] getMesh() {
		return mZ;
	}

	static double coordinate(int i) {
		// Maps i from 0 to N linearly onto -5..5; i = 12 gives 0.
		return -RANGE + 2 * RANGE * i / N;
	}

	/**
	 * 视线方向与 x、y、z 轴的夹角(度)。
	 */
	public double[] getViewAngles() {
		// d is the view direction in world axes; it has unit length, so acos of each component is
		// the angle to that axis.
		double[] d = {Math.cos(mPitch) * Math.sin(mYaw), Math.cos(mPitch) * Math.cos(mYaw), -Math.sin(mPitch)};
		return new double[]{Math.toDegrees(Math.acos(d[0])), Math.toDegrees(Math.acos(d[1])), Math.toDegrees(Math.acos(d[2]))};
	}

	/**
	 * 绕 z 轴转 yaw、再绕 x 轴转 pitch 后的正投影，返回相对画布中心、以单位长度计的屏幕坐标(向上为正)。
	 */
	double[] project(double x, double y, double z) {
		double x1 = x * Math.cos(mYaw) - y * Math.sin(mYaw);
		double y1 = x * Math.sin(mYaw) + y * Math.cos(mYaw);
		// The depth component is dropped: screen x is the rotated x1, and screen up mixes y1 and z
		// by pitch, so pitch 90° gives a top view where z vanishes and pitch 0 a side view showing
		// z alone.
		return new double[]{x1, y1 * Math.sin(mPitch) + z * Math.cos(mPitch)};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		// The smaller view side spans 4·RANGE = 20 units, 10 from the centre to the edge.
		float scale = Math.min(getWidth(), getHeight()) / (float) (4 * RANGE);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		double[][] axes = {{RANGE, 0, 0}, {0, RANGE, 0}, {0, 0, RANGE}};
		for (double[] a : axes) {
			double[] p = project(a[0], a[1], a[2]);
			// Screen y grows downward, so projected heights are subtracted from cy.
			canvas.drawLine(cx, cy, (float) (cx + p[0] * scale), (float) (cy - p[1] * scale), mAxisPaint);
		}
		// Axes are drawn even before any function is set.
		if (mZ == null) {
			return;
		}
		for (int i = 0; i <= N; i++) {
			for (int j = 0; j <= N; j++) {
				// Each node draws only its edges to the next i and the next j, so every grid edge
				// is drawn once.
				if (i < N) {
					line(canvas, i, j, i + 1, j, cx, cy, scale);
				}
				if (j < N) {
					line(canvas, i, j, i, j + 1, cx, cy, scale);
				}
			}
		}
	}

	private void line(Canvas canvas, int i1, int j1, int i2, int j2, float cx, float cy, float scale) {
		// An edge touching an undefined point is skipped, leaving a hole in the mesh.
		if (Double.isNaN(mZ[i1][j1]) || Double.isNaN(mZ[i2][j2])) {
			return;
		}
		double[] a = project(coordinate(i1), coordinate(j1), mZ[i1][j1] * mZScale);
		double[] b = project(coordinate(i2), coordinate(j2), mZ[i2][j2] * mZScale);
		canvas.drawLine((float) (cx + a[0] * scale), (float) (cy - a[1] * scale),
				(float) (cx + b[0] * scale), (float) (cy - b[1] * scale), mGridPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!Float.isNaN(mLastX)) {
				// 100 pixels of drag change yaw or pitch by one radian, about 57°.
				mYaw += (event.getX() - mLastX) / 100;
				mPitch += (event.getY() - mLastY) / 100;
				mLastX = event.getX();
				mLastY = event.getY();
				invalidate();
				if (mOnViewChangeListener != null) {
					mOnViewChangeListener.onViewChange(this);
				}
			}
			break;
		}
		return true;
	}
}

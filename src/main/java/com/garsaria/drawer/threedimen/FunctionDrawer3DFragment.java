/*
 * Page built once on first display: the add button opens a function input window in x,y mode, the
 * returned postfix is drawn on the 3D canvas, and every rotation rewrites three labels with the
 * view angles rounded to whole degrees.
 */
package com.garsaria.drawer.threedimen;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garsaria.drawer.R;
import com.garsaria.framework.PluginFragment;
import com.garsaria.math.Result;
import com.garsaria.math.datatype.Number;
import com.garsaria.ui.FunctionInputView;
import com.garsaria.ui.dialog.FunctionInputWindow;

/**
 * 3D 绘图页：添加键输入 z=f(x,y)，画布画出曲面，拖动旋转，标签显示函数和视角。
 */
public class FunctionDrawer3DFragment extends PluginFragment implements View.OnClickListener,
		FunctionInputWindow.OnInputFinishListener, FunctionCanvas3D.OnViewChangeListener {
	private FunctionCanvas3D mCanvas;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("FunctionDrawer3D");
	}

	@Override
	public void onViewInit(Bundle savedInstanceState) {
		super.onViewInit(savedInstanceState);
		setContentView(R.layout.fd_drawer3d_layout);
		findViewById(R.id.fd_back).setOnClickListener(this);
		findViewById(R.id.fd_actionbar_add).setOnClickListener(this);
		mCanvas = (FunctionCanvas3D) findViewById(R.id.fd_function_canvas_3d);
		mCanvas.setOnViewChangeListener(this);
		// Called once directly so the labels show the starting angles before any drag.
		onViewChange(mCanvas);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fd_back) {
			getFragmentManager().popBackStack();
		} else {
			// Any click other than back is the add button, the only other view given this
			// listener.
			FunctionInputWindow.show(FunctionInputView.INPUT_TYPE_XY_FUNCTION, this);
		}
	}

	@Override
	public void OnInputFinish(Result r, String exp) {
		((TextView) findViewById(R.id.tv_func_name)).setText("z=" + exp);
		// The label is set first; setFunction evaluates every grid point before returning.
		mCanvas.setFunction(r.suffix);
	}

	@Override
	public void onViewChange(FunctionCanvas3D canvas) {
		double[] angles = canvas.getViewAngles();
		int[] ids = {R.id.tv_x, R.id.tv_y, R.id.tv_z};
		// Math.rint rounds halves to even, so 44.5 shows as 44°.
		for (int i = 0; i < 3; i++) {
			((TextView) findViewById(ids[i])).setText(Number.format(Math.rint(angles[i])) + "°");
		}
	}
}

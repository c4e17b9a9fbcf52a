/*
 * Keeps one full-screen dialog per Context for typing a function. create builds or rebuilds it.
 * show sets the listener and input type, resets the input controller and opens the dialog. The
 * pad's finish key then calls onFinishInput, which runs the current line's elements through
 * MathProcessor. On success it closes the dialog and hands the Result and the expression text to
 * the listener; a MathException keeps it open and shows the error as a toast. create must run
 * before show and getInputType, since both read instance directly.
 */
package com.garsaria.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.garsaria.base.Element;
import com.garsaria.base.Express;
import com.garsaria.math.MathException;
import com.garsaria.math.MathProcessor;
import com.garsaria.math.Result;
import com.garsaria.ui.CalculatorEditText;
import com.garsaria.ui.FunctionInputView;
import com.garsaria.ui.R;

import java.util.List;

/**
 * 函数输入窗口：按输入类型(x 函数、xy 函数、极坐标函数)换键盘；完成键检查表达式，
 * 正确时交给监听器并关闭，错误时提示。
 */
public class FunctionInputWindow extends Dialog implements FunctionInputView.OnFinishInputListener {
	private static FunctionInputWindow instance;

	public static void create(Context context) {
		// A new dialog is built only when none exists or the Context differs, because a Dialog and
		// its inflated views are tied to the Context they were created with.
		if (instance == null || instance.mContext != context) {
			instance = new FunctionInputWindow(context);
		}
	}

	public static void show(int inputType, OnInputFinishListener listener) {
		// The listener is replaced on every show, so only the caller of the latest show receives
		// the result.
		instance.mListener = listener;
		instance.mInputView.setInputType(inputType);
		instance.mExp.getInputController().reset();
		instance.show();
	}

	public static int getInputType() {
		return instance.mInputView.getInputType();
	}

	public interface OnInputFinishListener {
		void OnInputFinish(Result r, String exp);
	}

	private Context mContext;
	private CalculatorEditText mExp;
	private FunctionInputView mInputView;
	private OnInputFinishListener mListener;

	private FunctionInputWindow(Context context) {
		super(context, R.style.dialog_full_screen);
		mContext = context;
		setContentView(View.inflate(context, R.layout.ui_function_input_window, null));
		Window wnd = getWindow();
		wnd.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		mExp = (CalculatorEditText) findViewById(R.id.ui_function_exp);
		mInputView = (FunctionInputView) findViewById(R.id.ui_function_input_view);
		mInputView.setOnFinishInputListener(this);
	}

	@Override
	public void onFinishInput(FunctionInputView inputView, TextView bindView) {
		List<Element> exp = mExp.getInputController().getCurrentLineExp();
		try {
			Result r = MathProcessor.getMathProcessor().getSuffix(false, null, exp);
			// Dismissal happens only when evaluation did not throw, and before the listener is
			// called.
			dismiss();
			mListener.OnInputFinish(r, new Express(exp).toString());
		} catch (MathException e) {
			e.printErrorDetail();
			Toast.makeText(mContext, e.getError(), Toast.LENGTH_SHORT).show();
		}
	}
}

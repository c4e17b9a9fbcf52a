/*
 * Full-screen dialog for naming a formula and entering its expression, which it then passes to
 * FormulaSelectWindow. When the expression field has focus, the built-in FunctionInputView
 * replaces the system keyboard, and that view's finish event triggers the save.
 */
package com.garsaria.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garsaria.base.Element;
import com.garsaria.base.util.UIUtil;
import com.garsaria.ui.CalculatorEditText;
import com.garsaria.ui.FunctionInputView;
import com.garsaria.ui.R;

import java.util.List;

public class FormulaEditWindow extends Dialog implements View.OnFocusChangeListener ,FunctionInputView.OnFinishInputListener{

	/**
	 * Single shared dialog; getInstance returns null until create has been called. A create with
	 * another context, such as a new activity, replaces it.
	 */
	private static FormulaEditWindow instance = null;
	
	public static void create(Context context)
	{
		if (instance==null||instance.mContext!=context)
			instance = new FormulaEditWindow(context);
	}
	
	public static FormulaEditWindow getInstance()
	{
		return instance;
	}
	
	private Context mContext;
	private EditText mFormulaName;
	private CalculatorEditText mFormulaExp;
	private FunctionInputView mFunctionInputView;
	
	private FormulaEditWindow(Context context)
	{
		super(context,R.style.dialog_full_screen);
		
		mContext = context;
		View contentView = View.inflate(mContext,R.layout.ui_formula_edit,null);
		setContentView(contentView);
		setWindowStyle();
		
		mFormulaName 	   = (EditText) contentView.findViewById(R.id.ui_formula_name);
		mFormulaExp 	   = (CalculatorEditText) contentView.findViewById(R.id.ui_formula_exp);
		mFormulaExp.setOnFocusChangeListener(this);
		
		mFunctionInputView = (FunctionInputView) contentView.findViewById(R.id.ui_formual_input_view);
		mFunctionInputView.setOnFinishInputListener(this);
		
		// Opens the soft keyboard on the name field each time the dialog appears.
		setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				UIUtil.showInputMethod(mFormulaName);
			}
		});
	}
	
	private void setWindowStyle()
	{
		Window wnd = getWindow();
		WindowManager.LayoutParams layout = wnd.getAttributes();
		
		layout.width  = WindowManager.LayoutParams.MATCH_PARENT;
		layout.height = WindowManager.LayoutParams.MATCH_PARENT;
		
        // Together with the MATCH_PARENT size, these flags let the window lay out over the whole
        // screen rather than only inside the decor insets.
        wnd.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        wnd.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        wnd.setAttributes(layout);
	}

	@Override
	public void onFinishInput(FunctionInputView inputView,
			TextView bindView) {
		
		String name = mFormulaName.getText().toString();
		// An empty name only shows a toast; with a name, the current line's elements and text go
		// to FormulaSelectWindow, whose instance must already exist, and the dialog closes only if
		// addFormula returns true.
		if (name!=null&&name.length()!=0)
		{
			List<Element> exp = 
					mFormulaExp.getInputController().getCurrentLineExp();
			if (FormulaSelectWindow.getInstance().addFormula(name, exp, 
					mFormulaExp.getText().toString()))
				dismiss();
		}
		else
			Toast.makeText(mContext, "公式名称不能为空哦~", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v==mFormulaExp)
		{
			// When the expression field gains focus, the system keyboard is closed and
			// FunctionInputView appears in its place; losing focus hides that view again.
			if (hasFocus)
			{
				UIUtil.closeInputMethod(v);
				mFunctionInputView.setVisibility(View.VISIBLE);
			}
			else
			{
				mFunctionInputView.setVisibility(View.GONE);
			}
		}
	}
}

/*
 * Function keypad that types into a TextView it is bound to. The constructor reads the bindView
 * and inputType XML attributes, loads the keypad layout for the input type and applies the theme.
 * Binding waits until the first onMeasure, because the target view may not exist when this view is
 * created. Each key tap turns the key's tag into an Element and sends it either to a
 * CalculatorEditText's input controller or, for other text views, appends its display text. The
 * other key opens a menu of extra functions, the finish key notifies a listener, and delete keys
 * repeat on long press.
 */
package com.garsaria.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.garsaria.base.Element;
import com.garsaria.base.util.UIUtil;
import com.garsaria.ui.theme.ThemeManager;
import com.garsaria.ui.theme.ThemeNotBindException;
import com.garsaria.ui.theme.ThemeNotRegistryException;

import java.util.List;

/**
 * 函数输入键盘
 * 
 */
public class FunctionInputView extends KeyPad implements KeyPad.OnKeyViewClickListener {
	private static final String ATTR_BIND_VIEW = "bindView";
	private static final String ATTR_INPUT_TYPE = "inputType";

	public static final int INPUT_TYPE_X_FUNCTION = 0;// x
														// function输入法
	public static final int INPUT_TYPE_XY_FUNCTION = 1;// xy function输入法
	public static final int INPUT_TYPE_POLAR_FUNCTION = 2; // 极坐标函数输入法

	/**
	 * Labels for the extra function menu; each item's id equals its index, and the selection
	 * handler reads the label back by position.
	 */
	private String otherIns[] = { "asin", "acos", "atan", "sinh", "cosh",
			"tanh" }; // 其它操作

	private TextView mBindView;
	// 绑定的视图id,主要是对于动态加载的布局，在onCreate时bindView还未生成，此时只能记录id。
	// 待布局完成，再进行绑定
	private int mBindViewId;
	private int mInputType = INPUT_TYPE_X_FUNCTION;
	private PopupMenu mPopupMenuOther;
	private boolean mIsInstallLongClickListener = false;

	private OnFinishInputListener mOnFinishInputListener;

	public FunctionInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The theme is bound here and then applied by setInputType once the keypad layout has been
		// loaded.
		ThemeManager.getInstance().reBindTheme("function-keypad", this);
		mBindViewId = UIUtil.getResourceIdByName(getContext(), "id",
				attrs.getAttributeValue(null, ATTR_BIND_VIEW));
		String inputType = attrs.getAttributeValue(null, ATTR_INPUT_TYPE);
		// A missing or unrecognized inputType attribute falls back to the x-function layout; for
		// example "polar-function" maps to 2 and loads ui_polar_function_input_view.
		mInputType = getInputType(inputType);
		setInputType(mInputType);
		setOnKeyViewClickListener(this);
		initPopupMenu();
	}

	private int getInputType(String inputTypeAttr) {
		int inputType = INPUT_TYPE_X_FUNCTION;
		if (inputTypeAttr == null || "x-function".equals(inputTypeAttr)) {
			inputType = INPUT_TYPE_X_FUNCTION;
		} else if ("xy-function".equals(inputTypeAttr)) {
			inputType = INPUT_TYPE_XY_FUNCTION;
		} else if ("polar-function".equals(inputTypeAttr)) {
			inputType = INPUT_TYPE_POLAR_FUNCTION;
		}
		return inputType;
	}

	/**
	 * 初始化其它功能选项
	 */
	private void initPopupMenu() {
		mPopupMenuOther = new PopupMenu(getContext());
		for (int i = 0; i < otherIns.length; i++) {
			mPopupMenuOther.addMenuItem(otherIns[i], i);
		}

		mPopupMenuOther
				.setOnMenuSelectedListener(new PopupMenu.OnMenuSelectedListener() {
					@Override
					public void onMenuSelected(PopupMenu which, int position, int id) {
						// Handled like a key tap: a CalculatorEditText receives the element
						// through its input controller, and any other TextView gets the display
						// text appended.
						String ins = otherIns[position];
						Element element = new Element("ins", ins);
						if (mBindView instanceof CalculatorEditText) {
							InputController inputController = ((CalculatorEditText) mBindView)
									.getInputController();
							inputController.onInput(element);
						} else {
							mBindView.append(element.getDisplayText());
						}
					}
				});
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Runs the deferred binding on the first measure that has a known id, then clears the id
		// so the lookup happens only once.
		if (mBindView == null && mBindViewId != 0) {
			TextView bindView = (TextView) getRootView()
					.findViewById(mBindViewId);
			bindView(bindView);
			mBindViewId = 0;
		}

		// 安装删除按钮长按响应
		installDelViewLongPressListener();
	}

	public void setInputType(int inputType) {
		// A value outside the three constants loads no new layout but is still stored as the input
		// type.
		switch (inputType) {
		case INPUT_TYPE_X_FUNCTION:
			loadKeyPadLayout(R.xml.ui_function_input_view);
			break;
		case INPUT_TYPE_XY_FUNCTION:
			loadKeyPadLayout(R.xml.ui_xy_function_input_view);
			break;
		case INPUT_TYPE_POLAR_FUNCTION:
			loadKeyPadLayout(R.xml.ui_polar_function_input_view);
			break;
		}
		
		try {
			ThemeManager.getInstance().applyTheme(this);
		} catch (ThemeNotBindException e) {
			e.printStackTrace();
		} catch (ThemeNotRegistryException e) {
			e.printStackTrace();
		}
		
		// A newly loaded layout has new delete keys, so clearing the flag makes the next onMeasure
		// install the long-press handler on them.
		mIsInstallLongClickListener = false;
		mInputType = inputType;
	}

	public int getInputType() {
		return mInputType;
	}

	public void bindView(TextView view) {
		mBindView = view;
		mBindView
				.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							// Focus shows this keypad in place of the system keyboard, and losing
							// focus hides it again.
							UIUtil.closeInputMethod(v);
							setVisibility(View.VISIBLE);

						} else {
							setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * 点击事件处理
	 */
	@Override
	public void onKeyViewClick(KeyPad keyPad, TextView keyView) {
		// Taps made before a view is bound are ignored.
		if (mBindView != null) {
			String tag = keyView.getTag().toString();
			// The key's tag names the element, and every key, including other and finish, is first
			// passed to the bound view before its extra action runs.
			Element element = Element.getElementFromTag(tag);
			if (mBindView instanceof CalculatorEditText) {
				InputController inputController = ((CalculatorEditText) mBindView)
						.getInputController();
				inputController.onInput(element);
			} else {
				mBindView.append(element.getDisplayText());
			}

			// 其它函数
			if ("op_other".equals(tag)) {
				// The function menu drops down under the key at the same width as the key.
				mPopupMenuOther.setWidth(keyView.getWidth());
				mPopupMenuOther.showAsDropDown(keyView);
			}
			// 完成
			else if (("op_finish").equals(tag) && mOnFinishInputListener != null) {
				mOnFinishInputListener.onFinishInput(this, mBindView);
			}
		}
	}

	private void installDelViewLongPressListener() {
		// onMeasure runs many times, so this flag limits the listener setup to once per loaded
		// layout.
		if (!mIsInstallLongClickListener) {
			mIsInstallLongClickListener = true;
			List<View> delViews = getViewByTag("op_del");
			for (View view : delViews) {
				UIUtil.setOnLongPressedListener(view,
						new UIUtil.OnLongPressedListener() {
							@Override
							public void onLongPressed(View view) {
								// A CalculatorEditText deletes through its input controller. A
								// plain TextView loses the character before the cursor: with the
								// cursor at 3, the range 2 to 3 is deleted. Nothing happens at
								// position 0 or when no view is bound.
								if (mBindView instanceof CalculatorEditText) {
									InputController inputController = ((CalculatorEditText) mBindView)
											.getInputController();
									inputController.delete();
								} else if (mBindView != null && mBindView.getSelectionStart() > 0) {
									// 删除光标前的一个字符
									mBindView
											.getEditableText()
											.delete(mBindView
													.getSelectionStart() - 1,
													mBindView
															.getSelectionStart());
								}
							}
						}, 500, 100);
			}
		}
	}

	public void setOnFinishInputListener(OnFinishInputListener listener) {
		mOnFinishInputListener = listener;
	}

	/**
	 * Called when the finish key is tapped while a view is bound, with this keypad and that view.
	 */
	public interface OnFinishInputListener {
		public void onFinishInput(FunctionInputView inputView, TextView bindView);
	}

}

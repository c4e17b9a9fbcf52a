/*
 * Popup listing user formulas: row 0 opens the formula editor, and later rows pass the chosen name
 * to a listener. Formulas are stored in SharedPreferences as a name mapped to a space-separated
 * tag string. loadFormula rebuilds element lists from those tags and registers them with
 * MathProcessor, while addFormula registers a new formula and then saves it. mNames and mRows are
 * parallel to the adapter rows, so a row position maps directly to a name.
 */
package com.garsaria.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.garsaria.base.Element;
import com.garsaria.base.Express;
import com.garsaria.base.util.UIUtil;
import com.garsaria.math.MathException;
import com.garsaria.math.MathProcessor;
import com.garsaria.ui.BasePopupWindow;
import com.garsaria.ui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 公式选择窗口：第一行打开公式编辑窗口，其余每行一个用户公式(以 x 为自变量)。
 * 公式以 名称 -> 元素标识串 保存在 SharedPreferences 中，启动时重新注册。
 */
public class FormulaSelectWindow extends BasePopupWindow implements AdapterView.OnItemClickListener {
	private static final String SP_NAME = "formula";
	private static final String ADD_FORMULA = "添加公式";

	/**
	 * Single shared window: create must run before getInstance, which otherwise returns null.
	 */
	private static FormulaSelectWindow instance;

	public static void create(Context context) {
		if (instance == null) {
			instance = new FormulaSelectWindow(context);
		}
	}

	public static FormulaSelectWindow getInstance() {
		return instance;
	}

	public interface OnFormulaSelectedListener {
		void onFormulaSelected(String name);
	}

	/**
	 * Both lists start with the add row, so position 0 is that entry in each.
	 */
	private List<String> mNames = new ArrayList<String>();
	private List<String> mRows = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;
	private OnFormulaSelectedListener mOnFormulaSelectedListener;

	private FormulaSelectWindow(Context context) {
		super(context);
		setWidth(UIUtil.getScreenWidth(context) - 20);
		setHeight(UIUtil.getScreenHeight(context) * 3 / 5);
		setContentView(R.layout.ui_formula_select);
		getContentView().setBackgroundColor(0xffffffff);
		mNames.add(ADD_FORMULA);
		mRows.add(ADD_FORMULA);
		mAdapter = new ArrayAdapter<String>(context, R.layout.ui_formula_item, R.id.ui_formula_text, mRows);
		ListView listView = (ListView) findViewById(R.id.ui_lv_formula);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * 载入保存的公式；引用其它公式的公式在被引用者注册后再注册。
	 */
	public void loadFormula(Context context) {
		// Formulas still waiting to be registered, keyed by name.
		Map<String, List<Element>> left = new TreeMap<String, List<Element>>();
		for (Map.Entry<String, ?> entry : getSp().getAll().entrySet()) {
			List<Element> exp = new ArrayList<Element>();
			for (String tag : entry.getValue().toString().split(" ")) {
				exp.add(Element.getElementFromTag(tag));
			}
			left.put(entry.getKey(), exp);
		}
		// Passes repeat while any pass registers something. A formula that uses another fails
		// until the other is registered, so each level of nesting can need one more pass. Entries
		// that never succeed stay in the map, and the loop stops once a pass adds nothing.
		boolean progress = true;
		while (progress) {
			progress = false;
			for (String name : new ArrayList<String>(left.keySet())) {
				List<Element> exp = left.get(name);
				if (register(name, exp, new Express(exp).toString()) == null) {
					left.remove(name);
					progress = true;
				}
			}
		}
	}

	/**
	 * 注册公式并加入列表；不成功时返回错误信息。
	 */
	private String register(String name, List<Element> exp, String text) {
		MathProcessor mp = MathProcessor.getMathProcessor();
		try {
			// Only the postfix is needed; with calculate false no converter is used, so null is
			// passed.
			if (!mp.registerFormula(name, mp.getSuffix(false, null, exp).suffix)) {
				return "名称" + name + "已被使用！";
			}
		} catch (MathException e) {
			e.printErrorDetail();
			return e.getError();
		}
		// Rows are added only after registration succeeds, keeping the list in step with the
		// formulas MathProcessor knows.
		mNames.add(name);
		mRows.add(name + "(x)=" + text);
		mAdapter.notifyDataSetChanged();
		return null;
	}

	/**
	 * 添加并保存一个公式；名称已被使用或表达式不能计算时提示并返回 false。
	 */
	public boolean addFormula(String name, List<Element> exp, String text) {
		String error = register(name, exp, text);
		if (error != null) {
			Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
			return false;
		}
		// The formula is saved only after registration succeeds, so a rejected formula is never
		// stored; commit writes synchronously.
		getSp().edit().putString(name, Express.write(new Express(exp))).commit();
		return true;
	}

	private SharedPreferences getSp() {
		return getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	public void showAtCenter(Activity activity) {
		showAtLocation((View) activity.findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
	}

	public void setOnFormulaSelectedListener(OnFormulaSelectedListener listener) {
		mOnFormulaSelectedListener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the add row; other positions index mNames directly.
		if (position == 0) {
			FormulaEditWindow.getInstance().show();
		} else if (mOnFormulaSelectedListener != null) {
			mOnFormulaSelectedListener.onFormulaSelected(mNames.get(position));
		}
		// The window closes after either choice.
		dismiss();
	}
}

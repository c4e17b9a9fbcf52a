/*
 * Handles key presses on the calculator keypad. Each key's tag becomes an Element that is sent to
 * the screen's input controller, and certain values trigger extra actions: evaluating the line,
 * converting the result, opening the constant or formula picker, showing history, or invoking the
 * plotting plugin. Three popup menus offer hyperbolic functions, further functions and app
 * options, and a long press on a menu item shows KeyHelpWindow. After each press the controller
 * may open a menu, cycle the degree-minute-second key and vibrate. It also owns the history
 * fragment, adding a record for each evaluation and loading stored records the first time history
 * is opened.
 */
package com.garsaria.calculator;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garsaria.base.DataStore;
import com.garsaria.base.Element;
import com.garsaria.base.share.Statics;
import com.garsaria.base.util.UIUtil;
import com.garsaria.math.MathException;
import com.garsaria.math.MathProcessor;
import com.garsaria.math.datatype.Number;
import com.garsaria.stat.StatFragment;
import com.garsaria.ui.CalculatorEditText;
import com.garsaria.ui.InputController;
import com.garsaria.ui.KeyPad;
import com.garsaria.ui.PopupMenu;
import com.garsaria.ui.dialog.ConstantSelectWindow;
import com.garsaria.ui.dialog.FormulaSelectWindow;

import java.util.List;

public class KeyPadViewController implements KeyPad.OnKeyViewClickListener {

	private MainFragment mFragment;
	private CalculatorEditText mScreen;
	private Vibrator mVibrator;
	private GuidView mScreenGuidView;//点击快捷键时给出的指导提示
	
	public KeyPadViewController(MainFragment mainFragment) {
		mFragment = mainFragment;
		mScreen = (CalculatorEditText) mFragment.getContentView().findViewById(R.id.cc_main_screen);
		installDelLongPressedListener();
		KeyPad keyPad = (KeyPad) mFragment.getContentView().findViewById(R.id.cc_main_function_keypad);
		// The degree key is located by its initial tag and kept in this field, because switchDMS
		// later changes that tag and the key could no longer be found by it.
		mDmsTextView = (TextView) keyPad.getViewByTag("char_\u00b0").get(0);
		initPopupMenu();
		initConstantAndFormulaWindow();
		mVibrator = (Vibrator) mFragment.getPackageContext().getSystemService(Context.VIBRATOR_SERVICE);
		mScreenGuidView = (GuidView) mainFragment.findViewById(R.id.cc_screen_guid_view);
	}
	
	private static final String[] mSqIns = new String[]{"sinh","cosh","tanh"};
	/**
	 * Each entry is type_value. The menu shows the part after the first underscore, and a
	 * selection rebuilds the Element from both parts; for example, ins_log is shown as log and
	 * input as type ins with value log.
	 */
	private static final String[] mOtherTypeValue = new String[]{"ins_log","ins_ln","ins_rand"};
	private static final PopupMenu.MenuItem[] mMoreOption;
	private static final int OPTION_SET = 0;
	private static final int OPTION_HELP = 1;
	private static final int OPTION_FEED_BACK = 2;
	private static final int OPTION_SHARE = 3;
	private static final int OPTION_STAT = 4;
	static {
		// The list order differs from the id order, so the selection handler switches on id rather
		// than on position.
		mMoreOption = new PopupMenu.MenuItem[]{
			new PopupMenu.MenuItem("设置", OPTION_SET),
			new PopupMenu.MenuItem("统计", OPTION_STAT),
			new PopupMenu.MenuItem("帮助", OPTION_HELP),
			new PopupMenu.MenuItem("反馈", OPTION_FEED_BACK),
		};
	}
	private PopupMenu mMenuSq;//sq functions
	private PopupMenu mMenuOther;//other math functions
	private PopupMenu mMenuMore;//other options
	private TextView mDmsTextView;//角度转换 °, ′, ″ 互相切换
	
	private void initPopupMenu() {
		mMenuSq = new PopupMenu(mFragment.getPackageContext());
		for (String ins : mSqIns) {
			// These items all get id 0; the selection handler indexes mSqIns by position instead.
			mMenuSq.addMenuItem(ins, 0);
		}
		mMenuSq.setOnMenuSelectedListener(new PopupMenu.OnMenuSelectedListener() {
			@Override
			public void onMenuSelected(PopupMenu menu, int pos, int id) {
				Element e = new Element("ins",mSqIns[pos]);
				mScreen.getInputController().onInput(e);
			}
		});
		mMenuSq.setOnMenuItemLongClickListener(new PopupMenu.OnMenuItemLongClickListener() {
			@Override
			public void onMenuItemLongClick(PopupMenu menu, int pos) {
				// The degree key serves only as the anchor for reaching the root view, since the
				// help window is centred on the root view.
				KeyHelpWindow.getInstance().show(mDmsTextView, menu.getMenuItem(pos).getText());
			}
		});
		
		mMenuOther = new PopupMenu(mFragment.getPackageContext());
		for (String typeValue : mOtherTypeValue) {
			int t = typeValue.indexOf('_');
			String value = typeValue.substring(t+1);
			mMenuOther.addMenuItem(value, 0);
		}
		mMenuOther.setOnMenuSelectedListener(new PopupMenu.OnMenuSelectedListener() {
			@Override
			public void onMenuSelected(PopupMenu menu, int pos, int id) {
				int t = mOtherTypeValue[pos].indexOf('_');
				String type = mOtherTypeValue[pos].substring(0, t);
				String value = mOtherTypeValue[pos].substring(t+1);
				Element e = new Element(type, value);
				mScreen.getInputController().onInput(e);
			}
		});
		mMenuOther.setOnMenuItemLongClickListener(new PopupMenu.OnMenuItemLongClickListener() {
			@Override
			public void onMenuItemLongClick(PopupMenu menu, int pos) {
				KeyHelpWindow.getInstance().show(mDmsTextView, menu.getMenuItem(pos).getText());
			}
		});
		
		mMenuMore = new PopupMenu(mFragment.getPackageContext());
		mMenuMore.addMenuItems(mMoreOption);
		mMenuMore.setOnMenuSelectedListener(new PopupMenu.OnMenuSelectedListener() {
			@Override
			public void onMenuSelected(PopupMenu menu, int pos, int id) {
				switch (id) {
				case OPTION_SET:
					mFragment.getPluginContext().showConfigDialog();
					break;
				case OPTION_HELP:
					mFragment.getPluginContext().showHelpDialog();
					break;
				case OPTION_FEED_BACK:
					Statics.showFeedBack(mFragment.getActivity());
					break;
				case OPTION_STAT:
					mFragment.getPluginContext().showFragment(mStatFragment);
					break;
				}
			}
		});
	}
	
	private StatFragment mStatFragment = new StatFragment();
	private HistoryRecordFragment mRecordFragment = new HistoryRecordFragment();
	/**
	 * Stored history is read only once, on the first press of the record key; later records reach
	 * the in-memory list through addRecord.
	 */
	private boolean mLoadRecord = false;
	
	@SuppressWarnings("deprecation")
	private void initConstantAndFormulaWindow() {
		ConstantSelectWindow.setOnSelectedListener(new ConstantSelectWindow.OnConstantSelectedListener() {
			@Override
			public void onConstantSelected(String constantName) {
				Element e = new Element("constant", constantName);
				mScreen.getInputController().onInput(e);
			}
		});
		FormulaSelectWindow.getInstance().setOnFormulaSelectedListener(new FormulaSelectWindow.OnFormulaSelectedListener() {
			@Override
			public void onFormulaSelected(String name) {
				Element element = new Element("ins", name);
				mScreen.getInputController().onInput(element);
			}
		});
	}
	
	public void onInput(String tag) {
		Element e = Element.getElementFromTag(tag);
		InputController input = mScreen.getInputController();
		Object value = e.value;
		try {
			input.onInput(e);
			// The element is always input first, and then its value selects any extra action; a
			// MathException thrown anywhere in this block is printed and shown as a toast.
			if (value.equals("draw")) {//执行画图插件
				mFragment.getPluginContext().invokePlugin("com.garsaria.drawer");
			}else if (value.equals("=")) {
				// On = the current line is evaluated with the configured angle converter. The
				// value is stored in the Ans variable for later expressions, saved to history with
				// the current time, and shown as the result.
				Number Ans = MathProcessor.getMathProcessor().getSuffix(true, mFragment.getPluginContext().getConfig().getAngleConverter(),input.getCurrentLineExp()).value;
				MathProcessor.getMathProcessor().setVarValue("Ans", Ans);
				mRecordFragment.addRecord(input.getCurrentLineExp(), Ans.toString(), System.currentTimeMillis());
				input.setResult(Ans);
				if (DataStore.firstUse("press_eq")) {
					mScreenGuidView.show(R.string.tip_continue_cal);
				}
			}else if(value.equals("constant")){
				ConstantSelectWindow.showInCenter(mFragment.getActivity());
			}else if(value.equals("formula")){
				FormulaSelectWindow.getInstance().showAtCenter(mFragment.getActivity());
			}else if ("switch".equals(value)) {
				if (input.isCurrentLineExpEmpty()) {
					Toast.makeText(mFragment.getPackageContext(), "请将光标放在需要转换的表达式行后面", Toast.LENGTH_LONG).show();
				}else {
					// The line is re-evaluated; the stored answer is kept only if it equals the
					// new value, so an edited line is converted from its fresh result. That value
					// then passes through translateNext and is stored as Ans.
					Number r = input.getCurrentLineAns();
					Number Ans = MathProcessor.getMathProcessor().getSuffix(true, mFragment.getPluginContext().getConfig().getAngleConverter(),input.getCurrentLineExp()).value;
					if (r == null || !Ans.isEqual(r)) {
						r = Ans;
					}
					r = r.translateNext();
					input.setResult(r, false);
					MathProcessor.getMathProcessor().setVarValue("Ans",  r);
				}
			}else if ("record".equals(value)) {
				//加载历史记录
				if (!mLoadRecord) {
					// Loading happens before the isEmpty check, so the toast reflects stored
					// records as well as those added in this session.
					mRecordFragment.loadHistoryRecord();
					mLoadRecord = true;
				}
				if (mRecordFragment.isEmpty()) {
					Toast.makeText(mFragment.getPackageContext(), "记录为空", Toast.LENGTH_SHORT).show();
				}else {
					mFragment.getPluginContext().showFragment(mRecordFragment);
				}
			}
		} catch (MathException me) {
			me.printErrorDetail();
			Toast.makeText(mFragment.getPackageContext(), me.getError(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onKeyViewClick(KeyPad keyPad, TextView keyView) {
		// The tag is read before switchDMS can change it, so the degree key inputs its current
		// symbol and then moves to the next one.
		String tag = keyView.getTag().toString();
		onInput(tag);
		
		showPopupMenu(keyView);
		switchDMS(keyPad, keyView);
		vibrate();
	}
	
	private void showPopupMenu(TextView bt){
		String tag = bt.getTag().toString();
		if ("op_sq".equals(tag)) {
			mMenuSq.setWidth(bt.getWidth());
			mMenuSq.showAsDropDown(bt);
		}else if ("op_other".equals(tag)) {
			mMenuOther.setWidth(bt.getWidth());
			mMenuOther.showAsDropDown(bt);
		}else if("op_more".equals(tag)){
			mMenuMore.setWidth(bt.getWidth());
			mMenuMore.showAsDropDown(bt);
		}
	}
	
	private void switchDMS(KeyPad keyPad, TextView bt) {
		String tag = bt.getTag().toString();
		// Each press of this key cycles its tag through °, ′ and ″, then back to °.
		if (tag.equals("char_°")) {
			bt.setTag("char_′");
		}
		else if(tag.equals("char_′")){
			bt.setTag("char_″");
		}
		else if(tag.equals("char_″")){
			bt.setTag("char_°");
		}
		else if(tag.equals("op_clear") || tag.equals("op_=")){
			mDmsTextView.setTag("char_°");
		}
		else if (tag.startsWith("ins_")) {
			String value = tag.substring(tag.indexOf('_')+1);
			MathProcessor.Instruction ins = MathProcessor.getMathProcessor().getIns(value);
			if (ins != null) {
				if (ins.argL_num > 0) {
					mDmsTextView.setTag("char_°");
				}
			}
		}
	}
	
	private void vibrate(){
		if (mFragment.getPluginContext().getConfig().isVibrate()) {
			// Vibrates for 50 ms, and only when vibration is enabled in the config.
			mVibrator.vibrate(50);
		}
	}
	
	private void installDelLongPressedListener(){
		List<View> delViews = 
				((KeyPad)mFragment.getContentView().findViewById(R.id.cc_main_num_keypad)).getViewByTag("op_del");
		// Every view tagged op_del on the number pad gets a long-press handler that deletes
		// through the input controller; UIUtil receives the values 500 and 100.
		for (View view : delViews) {
			UIUtil.setOnLongPressedListener(view , new UIUtil.OnLongPressedListener() {
				@Override
				public void onLongPressed(View v) {
					mScreen.getInputController().delete();
				}
			}, 500, 100);
		}
	}
	
	

}

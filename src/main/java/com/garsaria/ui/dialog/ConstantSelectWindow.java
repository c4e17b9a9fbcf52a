/*
 * Shows a popup with four tabbed lists of named constants (physics, chemistry, math and
 * user-defined), registers each listed constant with MathProcessor, and reports the chosen
 * constant's name to a listener. The window is one shared instance: create builds it, and the
 * static showInCenter, setOnSelectedListener and loadConstant all dereference it, so they need
 * create first. The titles, views and listAdapters lists are filled in the same loop and share one
 * index per tab, which the ViewPager, the title row and addData rely on. User constants live in
 * the "usrcons" SharedPreferences as name-to-string entries; readUsrCons loads them,
 * ConsInputDialog adds them and the long-press menu deletes them.
 */
package com.garsaria.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garsaria.base.util.UIUtil;
import com.garsaria.math.MathProcessor;
import com.garsaria.math.datatype.Decimal;
import com.garsaria.ui.PopupMenu;
import com.garsaria.ui.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 一个常量选择窗口
 */
public class ConstantSelectWindow extends PopupWindow implements AdapterView.OnItemClickListener{
	/**
	 * Carries the long-pressed list and row from the long-click handler to the delete menu
	 * callback through the menu's tag.
	 */
	private static class LongPressItem
	{
		public LongPressItem(ListView listView,int position)
		{
			this.listView = listView;
			this.position = position;
		}
		
		public ListView listView;
		public int position;
	}
	
	private static final String TAB_PHYSIC   = "物理";
	private static final String TAB_CHEMISTRY= "化学";
	private static final String TAB_MATH     = "数学";
	private static final String TAB_DEFINE	 = "自定义";
	
	private static final String CONS_SP_NAME= "usrcons";
	
	/**
	 * 当在窗口选择常量后的回调接口
	 * 
	 * @see ConstantSelectWindow#setOnConstantSelectedListener(OnConstantSelectedListener)
	 */
	public interface OnConstantSelectedListener
	{
		/**
		 * 当窗口选择常量后的回调函数
		 * @param constantName 被选择的常量名
		 * 
		 * @see ConstantSelectWindow#setOnConstantSelectedListener(OnConstantSelectedListener)
		 */
		public void onConstantSelected(String constantName);
	}
	
	/**
	 * One list row: constantDesc is shown and also yields the registered name, value is what
	 * MathProcessor receives, and constValueStr is only displayed.
	 */
	public static class ConstantItem
	{
		public String constantDesc;
		public double value;
		public String constValueStr="";
		
		/**
		 * 创建一个常量对象
		 * @param constantDesc 常量描述串(例如：c: 光速)
		 * @param value 常数值
		 * @param constValueStr 该常数的字符串描述
		 */
		public ConstantItem(String constantDesc,double value,String constValueStr)
		{
			this.constantDesc = constantDesc;
			this.value = value;
			this.constValueStr = constValueStr;
		}
		
		/**
		 * 根据常量描述返回常量名
		 * 
		 * @param constantDesc 常量描述
		 * @return 该描述对应的常量名
		 */
		public static String getConstantName(String constantDesc)
		{
			// The name is everything before the first colon, so "c: 光速" gives "c" and "e/me:
			// 电子核质比" gives "e/me"; a description without a colon, like the user constants loaded
			// from preferences, is returned unchanged as the name.
			int s = constantDesc.indexOf(':');
			if (s!=-1)
				return constantDesc.substring(0,s);
			else
				return constantDesc;
		}
		
		/**
		 * 返回常量的名称
		 * @return 常量名称,即描述串中冒号前的字符串
		 */
		public String getConstantName()
		{
			return getConstantName(this.constantDesc);
		}
	}
	
	/**
	 * Each page is one of the tab ListViews in views; instantiateItem returns the view itself as
	 * the page key, which is why isViewFromObject compares by identity.
	 */
	public class ConstantPagerAdapter extends PagerAdapter
	{	
		@Override
		public int getCount() {
			return views.size();
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}
		
		@Override
		public void finishUpdate(View container) {}
		
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position), 0);
			return views.get(position);
		}
	}
	
	/**
	 * Backs one tab's ListView and wraps the same list that addData appends to, so appended rows
	 * show only after notifyDataSetChanged.
	 */
	public class ConstantListAdapter extends BaseAdapter
	{
		private String title;
		private List<ConstantItem> constantList;
		public ConstantListAdapter(String title,List<ConstantItem> constantList)
		{
			this.title = title; 
			this.constantList = constantList;
		}
		
		
		public List<ConstantItem> getConstantList() {
			return constantList;
		}
		
		public String getTitle() {
			return title;
		}

		@Override
		public int getCount() {
			return constantList.size();
		}

		@Override
		public Object getItem(int position) {
			return constantList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the code here identifies rows by position instead.
			return 0;
		}
		
		/**
		 * 从常量表中删除该位置的元素
		 * @param position
		 */
		public void remove(int position)
		{
			constantList.remove(position);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row view when ListView passes one and inflates the row layout
			// only for new rows.
			if (convertView == null)
				convertView = UIUtil.inflate(context, R.layout.constant_list_item, null);
			TextView tv_desc = (TextView) convertView.findViewById(R.id.tv_descript);
			TextView tv_value= (TextView) convertView.findViewById(R.id.tv_value);
			
			ConstantItem item = (ConstantItem) getItem(position);
			
			tv_desc.setText(item.constantDesc);
			tv_value.setText(item.constValueStr);
			return convertView;
		}
		
	}
	
	/**
	 * Stays null until create is called, and create never replaces it afterwards, so the context
	 * first passed is kept.
	 */
	private static ConstantSelectWindow instance = null;
	
	private Context context;
	private ViewGroup contentView;
	private ViewPager viewPager;
	private List<String> titles = new ArrayList<String>();
	private List<View>  views = new ArrayList<View>();
	private List<ConstantListAdapter> listAdapters = new ArrayList<ConstantListAdapter>();
	/**
	 * The selected tab's title uses textSelectedColor and every other title uses textNormalColor;
	 * tab 0 starts selected and the page change listener moves the highlight.
	 */
	private int textSelectedColor = Color.rgb(20, 200, 20);
	private int textNormalColor = Color.rgb(16,16,16);
	private OnConstantSelectedListener onConstantSelectedListener;
	private PopupMenu contextMenu;
	private ConsInputDialog consInputDialog;
	private SharedPreferences sp_usrcons;
	
	private ConstantSelectWindow(Context context)
	{
		super(context);
		this.context = context;
		
		// The size follows the screen: for example, a width of 1080 and a height of 1920 give a
		// 1060 by 1152 window.
		setWidth(UIUtil.getScreenWidth(context)-20);
		setHeight(UIUtil.getScreenHeight(context)*3/5);
		
		contentView = (ViewGroup) UIUtil.inflate(context, R.layout.constant_select, null);
		setContentView(contentView);
		
		setTouchable(true);
		setFocusable(true);
		
		Drawable bg = new ColorDrawable(0xFFFFFF);
		setBackgroundDrawable(bg);
		
		contextMenu = new PopupMenu(context);
		// The menu has a single entry with id 0, so the callback below ignores pos and id and
		// always deletes.
		contextMenu.addMenuItem("删除", 0);
		contextMenu.setWidth(UIUtil.getScreenWidth(context)*3/5);
		contextMenu.setOnMenuSelectedListener(new PopupMenu.OnMenuSelectedListener() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onMenuSelected(PopupMenu popupMenu, int pos, int id) {
				// The tag is the LongPressItem that the user-defined tab's long-click handler set
				// just before showing the menu.
				LongPressItem item = (LongPressItem) popupMenu.getTag();
				ConstantListAdapter adapter = (ConstantListAdapter) item.listView.getAdapter();
				ConstantItem constantItem = (ConstantItem) adapter.getItem(item.position);
				
				// The saved value is removed before the row so the constant does not come back on
				// the next readUsrCons, and the calculator forgets the name so it can be added again.
				delUsrCons(constantItem.getConstantName());
				MathProcessor.getMathProcessor().unregisterConstant(constantItem.getConstantName());
				adapter.remove(item.position);
			}
		});
		
		// This order fixes each tab's index (0 physics, 1 chemistry, 2 math, 3 user-defined), and
		// addData finds a tab by titles.indexOf.
		titles.add(TAB_PHYSIC);
		titles.add(TAB_CHEMISTRY);
		titles.add(TAB_MATH);
		titles.add(TAB_DEFINE);
		
		// initTitleAndList must run first, because it fills views for the pager adapter and
		// creates the adapters that initConstantList appends to.
		initTitleAndList();
		initViewPager();
		initConstantList();
		
		consInputDialog = new ConsInputDialog(context);
	}
	
	public static void create(Context context)
	{
		if (instance == null)
			instance = new ConstantSelectWindow(context);
	}
	
	public static void showInCenter(Activity activity)
	{
		instance.showAtCenter(activity);
	}
	
	public static void setOnSelectedListener(OnConstantSelectedListener listener)
	{
		instance.setOnConstantSelectedListener(listener);
	}
	
	public static void loadConstant()
	{
		instance.readUsrCons();
	}
	
	/**
	 * 初始化标题控件和常量列表控件
	 */
	@SuppressLint("InflateParams")
	@SuppressWarnings("unchecked")
	private void initTitleAndList()
	{
		LinearLayout ll  =(LinearLayout) contentView.findViewById(R.id.ll_titile);
		
		// Loops over the title row's TextViews, so that layout must hold no more children than the
		// four titles or titles.get throws; each title gets its tab index as its tag.
		for (int c=0;c<ll.getChildCount();c++)
		{
			TextView tv = (TextView) ll.getChildAt(c);
			if (c==0)
				tv.setTextColor(textSelectedColor);
			else
				tv.setTextColor(textNormalColor);
			tv.setText(titles.get(c));
			tv.setTag(c);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer)v.getTag();
					viewPager.setCurrentItem(index);
				}
			});
			ListView lv = (ListView) View.inflate(context, R.layout.constant_list, null);
			
			// Only the user-defined list supports deletion by long press.
			if (c==titles.indexOf(TAB_DEFINE))
			{
				lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Row 0 is the "添加常量" entry that opens the input dialog, so it cannot be
						// deleted; returning false leaves that long press unconsumed.
						if (position>0)
						{
							contextMenu.setTag(new LongPressItem((ListView)parent,position));
							// The cast requires the window's context to be an Activity.
							contextMenu.showAtCenter((Activity)context);
							return true;
						}
						return false;
					}
				});
			}
			
			views.add(lv);
			
			// Clicks from every tab's list go to this window's onItemClick.
			lv.setOnItemClickListener(this);
			
			ConstantListAdapter adapter = new ConstantListAdapter(titles.get(c),new ArrayList<ConstantItem>());
			lv.setAdapter(adapter);
			listAdapters.add(adapter);
		}
	}
	
	/**
	 * 初始化选项页面的控件和事件响应
	 */
	private void initViewPager()
	{
		viewPager = (ViewPager) contentView.findViewById(R.id.vp_content);
		viewPager.setAdapter(new ConstantPagerAdapter());
		
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// oldPos remembers the highlighted title so onPageSelected can reset its color; it
			// starts at 0 because of the setCurrentItem call above.
			private int oldPos = viewPager.getCurrentItem();
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}
			@Override
			public void onPageSelected(int position) {
				LinearLayout ll  =(LinearLayout) contentView.findViewById(R.id.ll_titile);
				TextView tv_old  =(TextView) ll.getChildAt(oldPos);
				tv_old.setTextColor(textNormalColor);
				TextView tv_cur  =(TextView) ll.getChildAt(position);
				tv_cur.setTextColor(textSelectedColor);
				
				oldPos = position;
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	private void initConstantList()
	{
		// Each call goes through addConstant, so a constant appears in its tab only if
		// MathProcessor accepted its name.
		addConstant(TAB_PHYSIC, "E: 电荷常量", 1.602176487E-19,"1.602176487E-19 C");
		addConstant(TAB_PHYSIC, "c: 光速", 2.99792458E8,"2.99792458E8 m/s");
		addConstant(TAB_PHYSIC, "G: 引力常数",6.6720e-11,"6.6720E-11 m^3·s^-2");
		addConstant(TAB_PHYSIC, "h: 普朗克常量",6.6260755e-34,"6.6260755E-34J·s");
		addConstant(TAB_PHYSIC, "k: 玻尔兹曼常数",1.380662e-23,"1.380662E-23 J·K^－1");
		addConstant(TAB_PHYSIC, "ε0: 真空电容率", 8.854187818E-12,"8.854187818E-12 F·m^－2");
		addConstant(TAB_PHYSIC, "μ0: 真空磁导率", 1.25663706144E-6,"4πx10^-7 H·m^－1");
		addConstant(TAB_PHYSIC, "me: 电子静质量", 9.109534e-31,"9.109534E-31 kg");
		addConstant(TAB_PHYSIC, "e/me: 电子核质比", 1.7588047e11,"1.7588047E11 C·kg^－1");
		addConstant(TAB_PHYSIC, "α0: 玻尔半径", 5.2917706e-11,"5.2917706E-11 m");
		
		addConstant(TAB_CHEMISTRY, "NA: 阿伏加德罗常数", 6.022045E23,"6.022045E23 mol^－1 ");
		addConstant(TAB_CHEMISTRY, "Vm: 理想气体摩尔体积", 22.41383e-3,"22.41383E-3 m^3·mol^－1");
		addConstant(TAB_CHEMISTRY, "F: 法拉第常数 ", 96484.56,"9.648456E4 C·mol^－1");
		addConstant(TAB_CHEMISTRY, "R: 气体常数", 8.31441,"8.31441 J·mol^－1·K^－1");
		
		addConstant(TAB_MATH, "φ: 黄金比",0.6180339887498949,"0.6180339887498948482");
		addConstant(TAB_MATH, "B2: 孪生质数之Brun常数 ", 1.9021605823,"1.90216 05823");
		
		// This placeholder row stays at index 0 of the user-defined tab, where onItemClick and the
		// long-press handler treat position 0 as the add command; because it also passes through
		// addConstant, its description is registered as a name too.
		addConstant(TAB_DEFINE, "添加常量", 0,"");
	}
	
	/**
	 * 向计算器添加一个常量
	 * 
	 * @param type 常量所属的标题
	 * @param constantDesc 常量描述
	 * @param value 常量值
	 * @param valueStr 常数值的字符串描述
	 * @return true添加成功，false添加的变量名已经存在
	 */
	public boolean addConstant(String type,String constantDesc,double value,String valueStr)
	{
		// Registration comes first and decides the outcome: when MathProcessor refuses the name,
		// nothing is added to the list and the method returns false, which ConsInputDialog uses to
		// detect an existing name.
		if (MathProcessor.getMathProcessor().registerConstant(ConstantItem.getConstantName(constantDesc), new Decimal(value)))
		{
			addData(type,constantDesc,value,valueStr);
			return true;
		}
		return false;
	}
	
	/**
	 * 向指定位置的列表中添加一个常量
	 * 
	 * @param position 列表位置
	 * @param item  常量
	 */
	public void addData(int position,ConstantItem item)
	{
		// position is a tab index; titles.indexOf returns -1 for an unknown title, and this get
		// then throws.
		ConstantListAdapter adapter =listAdapters.get(position);
		adapter.getConstantList().add(item);
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 添加一个新的常量数据
	 * 
	 * @param title
	 * @param constantDesc
	 * @param value
	 * @param valueStr
	 */
	public void addData(String title,String constantDesc,double value,String valueStr)
	{
		addData(titles.indexOf(title),new ConstantItem(constantDesc,value,valueStr));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ConstantListAdapter adapter = (ConstantListAdapter) parent.getAdapter();
		// Position 0 of the user-defined tab opens the input dialog; any other row passes its name
		// to the listener, if one is set, and the window is dismissed in both cases.
		if (adapter.getTitle().equals(TAB_DEFINE)&&position==0)
		{
			consInputDialog.show();
		}
		else
		{
			ConstantItem item = (ConstantItem) adapter.getItem(position);
			if (onConstantSelectedListener!=null)
				onConstantSelectedListener.onConstantSelected(item.getConstantName());
		}
		
		dismiss();
	}
	
	/**
	 * 设置当选择常量后的回调监听接口
	 * 
	 * @param onConstantSelectedListener 回调函数接口
	 */
	public void setOnConstantSelectedListener(
			OnConstantSelectedListener onConstantSelectedListener) {
		this.onConstantSelectedListener = onConstantSelectedListener;
	}
	
	//添加用户自定义常量
	public boolean saveUsrCons(String consName,double consValue)
	{
		// Whichever of the three preference methods runs first opens the preferences.
		if (sp_usrcons==null)
			sp_usrcons = context.getSharedPreferences(CONS_SP_NAME, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor edit = sp_usrcons.edit();
		// An existing key is never overwritten, and false tells ConsInputDialog the save failed;
		// commit writes the change before returning.
		if (!sp_usrcons.contains(consName))
		{
			// The value is stored as text (for example, 2.5 becomes "2.5"), which readUsrCons
			// parses back with Double.valueOf.
			edit.putString(consName, String.valueOf(consValue));
			edit.commit();
			return true;
		}
		
		return false;
	}
	
	public void delUsrCons(String consName)
	{
		if (sp_usrcons==null)
			sp_usrcons = context.getSharedPreferences(CONS_SP_NAME, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor edit = sp_usrcons.edit();
		edit.remove(consName);
		edit.commit();
	}
	
	public void readUsrCons()
	{
		if (sp_usrcons==null)
			sp_usrcons = context.getSharedPreferences(CONS_SP_NAME, Context.MODE_PRIVATE);
		
		// Each stored entry is treated as a string, and entries that do not parse are skipped
		// without notice; a second call adds no duplicate rows while MathProcessor refuses names
		// it already holds, because addConstant then adds nothing.
		Map<String,String> map = (Map<String, String>) sp_usrcons.getAll();
		Set<String> keyset = map.keySet();
		Iterator<String> it = keyset.iterator();
		while (it.hasNext())
		{
			String consName = it.next();
			String consValue = map.get(consName);
			if (consValue!=null)
			{
				try{
					// The key serves as both description and name, and the stored string is the
					// displayed value.
					addConstant(TAB_DEFINE,consName,Double.valueOf(consValue),consValue);
				}
				catch (NumberFormatException e)
				{}
			}
		}
	}
	
	public void showAtCenter(Activity activity)
	{
		// Anchors the popup to the activity's content view, centred with no offset.
		showAtLocation((View) activity.findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
	}

	/**
	 * Input form for a user constant, opened from the first row of the user-defined tab; the add
	 * button validates, saves, registers and lists the constant, and the other button only closes
	 * the form.
	 */
	public class ConsInputDialog extends Dialog implements View.OnClickListener
	{
		EditText edit_consName;
		EditText edit_consValue;
		
		public ConsInputDialog(Context context)
		{
			super(context,R.style.dialog_style);
			setContentView(R.layout.cons_inputdialog);
			edit_consName = (EditText) findViewById(R.id.cons_name);
			edit_consValue = (EditText) findViewById(R.id.cons_value);
			Button bt_add = (Button) findViewById(R.id.cons_add);
			Button bt_cancel = (Button) findViewById(R.id.cons_cancel);
			bt_add.setOnClickListener(this);
			bt_cancel.setOnClickListener(this);
		}
		
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.cons_add)
			{
				String consName = edit_consName.getText().toString();
				if (consName.length()==0)
					Toast.makeText(context, "常量名称不能为空!", Toast.LENGTH_LONG).show();
				else if (edit_consValue.getText().toString().length()==0)
					Toast.makeText(context, "常量值不能为空!", Toast.LENGTH_LONG).show();
				else
				{
					try{
						// A value that is not a number lands in the catch below, which leaves the
						// dialog open with the typed text.
						double consValue = Double.valueOf(edit_consValue.getText().toString());
						
						// Saving happens before registering, so a name that MathProcessor already
						// knows is removed from preferences again.
						if (saveUsrCons(consName, consValue))
						{
							// The display string comes from the parsed double, so typing "3" shows
							// "3.0".
							if (addConstant(TAB_DEFINE,consName,consValue,consValue+""))
							{
								Toast.makeText(context, "添加成功!", Toast.LENGTH_LONG).show();
								edit_consValue.setText("");
							}
							else
							{
								delUsrCons(consName);
								Toast.makeText(context, "变量名："+consName+"已经存在！", Toast.LENGTH_LONG).show();
							}
						}
						else
							Toast.makeText(context, "保存失败!", Toast.LENGTH_LONG).show();
						
						// Once the value has parsed, the name field is cleared and the dialog
						// closed whatever the outcome; the value field is cleared only on success.
						edit_consName.setText("");
						dismiss();
						
					}
					catch (NumberFormatException e)
					{
						Toast.makeText(context, "输入的数字格式不正确!", Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			{
				// Any other clicked view, here the cancel button, closes the dialog without
				// saving.
				dismiss();
			}
		}
	}
}

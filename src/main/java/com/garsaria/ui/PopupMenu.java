/*
 * Shows a list of text menu entries in a popup window, placed at a given point, dropped from an
 * anchor view or centred in an activity's content. Entries go into one list that the inner adapter
 * reads, and the adapter builds each row as a TextView styled from the current theme. The adapter
 * is told of changes only by invalidate() or when the menu is shown. A click reports the position
 * and item id to the selection listener, then dismisses the menu.
 */
package com.garsaria.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garsaria.ui.theme.PopupMenuTheme;
import com.garsaria.ui.theme.ThemeManager;

import java.util.ArrayList;

public class PopupMenu extends PopupWindow implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = "PopupMenu";
	private ListView mListView;
	private MenuAdapter mAdapter;
	private ArrayList<MenuItem> items;
	private Context mContext;
	/**
	 * Read only when a row view is first built, so a theme set after rows exist does not restyle
	 * recycled rows.
	 */
	private PopupMenuTheme mTheme = new PopupMenuTheme();

	private Object mTag;

	private OnMenuSelectedListener mOnMenuSelectedListener;
	private OnMenuItemLongClickListener mOnMenuItemLongClickListener;
	private LayoutInflater mInflater;

	public PopupMenu(Context context) {
		super(context);
		ThemeManager.getInstance().bindThemeByRegistryField("THEME_POPUP_MENU",
				this);
		this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mListView = getListView(context);
		items = new ArrayList<MenuItem>();
		mAdapter = new MenuAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		this.setContentView(mListView);
		this.setTouchable(true);
		this.setFocusable(true);
		// Alpha is zero, so the background drawn behind the list is fully transparent.
		Drawable dw = new ColorDrawable(0x00ffffff);
		this.setBackgroundDrawable(dw);
		update();
	}

	private ListView getListView(Context context) {
		ListView listView = new ListView(context);
		// A zero cache colour hint keeps the list from painting a solid colour behind rows while
		// it scrolls.
		listView.setCacheColorHint(0);
		return listView;
	}

	public class MenuAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return items.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getItemView();
			}
			TextView view = (TextView) convertView;
			if (items.get(position).getText() != null)
				view.setText(items.get(position).getText());
			else
				view.setText("");

			return convertView;

		}

		private TextView getItemView() {
			TextView textView = new TextView(mContext);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTheme.textSize);
			textView.setPadding(mTheme.paddingLeft, mTheme.paddingTop,
					mTheme.paddingRight, mTheme.paddingBottom);
			textView.setTextColor(mTheme.textColor);

			return textView;
		}

	}

	/**
	 * The icon id is stored and readable but no row shows it; the two shorter constructors default
	 * the missing icon id or item id to 0.
	 */
	public static class MenuItem {

		private int iconId;
		private String text;
		private int id;

		public int getIconId() {
			return iconId;
		}

		public void setIconId(int iconId) {
			this.iconId = iconId;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public MenuItem(int iconId, String text, int id) {
			this.iconId = iconId;
			this.text = text;
			this.id = id;
		}

		public MenuItem(int iconId, String text) {
			this(iconId, text, 0);
		}

		public MenuItem(String text, int id) {
			this(0, text, id);
		}

	}

	/**
	 * Adding does not notify the adapter, so entries added while the menu is showing appear only
	 * after invalidate() or the next show.
	 */
	public void addMenuItems(MenuItem[] menuItems) {
		for (MenuItem menuItem : menuItems) {
			addMenuItem(menuItem);
		}
	}

	public void addMenuItem(MenuItem menuItem) {
		items.add(menuItem);
	}

	public void addMenuItem(String text, int id) {
		addMenuItem(new MenuItem(text, id));
	}

	public void addMenuItem(int iconId, String text, int id) {
		addMenuItem(new MenuItem(iconId, text, id));
	}

	public MenuItem getMenuItem(int position) {
		return items.get(position);
	}

	public void invalidate() {
		mAdapter.notifyDataSetChanged();
	}

	public void show(View parent, int gravity, int lx, int ly) {
		super.showAtLocation(parent, gravity, lx, ly);
		// Invalidating after showing makes the list rebuild its rows from the current items.
		mAdapter.notifyDataSetInvalidated();
	}

	// Shows the menu horizontally centred on the anchor, above it when over is true, otherwise below it.
	public void showAsDrop(View anchor, boolean over) {
		View parent = anchor.getRootView();
		int[][] location = new int[2][2];
		parent.getLocationInWindow(location[0]);
		anchor.getLocationInWindow(location[1]);
		int width = getWidth();
		if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
			// A wrap-content menu has no width of its own yet; it is measured as its window will
			// measure it, at most the root's width.
			getContentView().measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST),
					View.MeasureSpec.UNSPECIFIED);
			width = getContentView().getMeasuredWidth();
		}
		// Centres the menu on the anchor, e.g. anchor left 300 relative to the root, width 100,
		// menu width 200: 300 - (200 - 100) / 2 = 250.
		int x = location[1][0] - location[0][0] - (width - anchor.getWidth()) / 2;
		if (over) {
			// With BOTTOM gravity the y offset is measured up from the root's bottom: root height
			// 1000, anchor top 600 gives 405, putting the menu's bottom 5 pixels above the anchor.
			show(parent, Gravity.BOTTOM | Gravity.LEFT, x, parent.getHeight()
					- (location[1][1] - location[0][1]) + 5);
		} else {
			// The y offset is the anchor's bottom edge, so the menu's top starts just under the
			// anchor.
			show(anchor.getRootView(), Gravity.TOP | Gravity.LEFT, x,
					location[1][1] - location[0][1] + anchor.getHeight());
		}
	}

	public void showAtCenter(Activity activity) {
		showAtLocation((View) activity.findViewById(android.R.id.content),
				Gravity.CENTER, 0, 0);
	}

	public Object getTag() {
		return mTag;
	}

	public void setTag(Object tag) {
		this.mTag = tag;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Item ids are not unique by default, since several items may share id 0, so the position
		// is passed as well; the menu dismisses even with no listener.
		if (mOnMenuSelectedListener != null)
			mOnMenuSelectedListener.onMenuSelected(this, position,
					(int) mAdapter.getItemId(position));
		this.dismiss();
	}

	public void setOnMenuSelectedListener(OnMenuSelectedListener l) {
		mOnMenuSelectedListener = l;
	}

	public void setOnMenuItemLongClickListener(OnMenuItemLongClickListener l) {
		mOnMenuItemLongClickListener = l;
	}

	public static interface OnMenuSelectedListener {
		void onMenuSelected(PopupMenu menu, int position, int itemId);
	}

	public static interface OnMenuItemLongClickListener {
		void onMenuItemLongClick(PopupMenu menu, int position);
	}

	public void setTheme(PopupMenuTheme theme) {
		mTheme = theme;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// A long press that a listener handles is consumed, so releasing it selects nothing;
		// without a listener it goes on to an item click.
		if (mOnMenuItemLongClickListener != null) {
			mOnMenuItemLongClickListener.onMenuItemLongClick(this, position);
			return true;
		}
		return false;
	}
}

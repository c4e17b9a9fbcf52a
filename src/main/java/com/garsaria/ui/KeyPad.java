/*
 * Shows keypad pages in a ViewPager, built from an XML resource named in the view's layout
 * attributes. The constructor binds a theme and resolves the keyViewLayout and keyPadLayout
 * resources; loadKeyPadLayout parses keypad, pad, row and key tags into PadData grids of KeyData,
 * then addKeyPadViews turns each pad into a SingleKeyPad table of Buttons and installs
 * KeyPadPagerAdapter. Each button is tagged with its Element tag string and indexed in mTag2View
 * for getViewByTag, and its clicks go to whichever listener is set when they happen. onMeasure
 * gives each key in a row an equal share of the page width.
 */
package com.garsaria.ui;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsaria.base.Element;
import com.garsaria.ui.theme.ThemeManager;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyPad extends ViewPager {

	/**
	 * Attribute names read without a namespace from the view's layout XML.
	 */
	public static final String TAG_KEYVIEW_LAYOUT = "keyViewLayout";
	public static final String TAG_KEYPAD_LAYOUT = "keyPadLayout";
	public static final String TAG_THEME_NAME = "theme";
	
	private List<SingleKeyPad> mKeyPads = new ArrayList<SingleKeyPad>();
	private KeyPadPagerAdapter mAdapter = new KeyPadPagerAdapter();
	
	
	private List<PadData> mPadDatas = null;
	private TextView mKeyView;
	

	private OnKeyViewClickListener mOnKeyViewClickListener = null;
	private OnKeyViewLongClickListener mOnKeyViewLongClickListener = null;
	
	/**
	 * Maps each Element tag string to every button carrying it, since keys may share a tag;
	 * rebuilt with the pages.
	 */
	private Map<String, ArrayList<View>> mTag2View = new HashMap<String, ArrayList<View>>();
	
	private int mKeyViewLayoutResId;
	private int mKeyPadLayoutResId;
	
	public KeyPad(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The theme defaults to "keypad" when the attribute is absent.
		String theme = attrs.getAttributeValue(null, TAG_THEME_NAME);
		
		if(theme == null){
			theme = "keypad";
		}
		ThemeManager.getInstance().bindTheme(theme, this);
	
		String resName = attrs.getAttributeValue(null, TAG_KEYVIEW_LAYOUT);
		 
		// getIdentifier returns 0 when no layout has that name, including a missing attribute,
		// which yields the name "null"; the default key view is then used.
		mKeyViewLayoutResId = context.getResources().getIdentifier(context.getPackageName() + ":layout/" + resName, null, null);
		
		if(mKeyViewLayoutResId == 0){
			mKeyViewLayoutResId = R.layout.mh_default_key_view;
		}
		
		
		resName = attrs.getAttributeValue(null, TAG_KEYPAD_LAYOUT);
		mKeyPadLayoutResId = context.getResources().getIdentifier(context.getPackageName() + ":xml/" + resName, null, null);
		// The grid is built only if the XML resource was found; otherwise the pager has no adapter
		// until loadKeyPadLayout is called.
		if(mKeyPadLayoutResId > 0){
			loadKeyPadLayout(mKeyPadLayoutResId);
		}
	}
	
	public void loadKeyPadLayout(int resId) {
		XmlResourceParser xmlParser = getContext().getResources().getXml(resId);
		loadKeyPadLayout(xmlParser);
		// Closing is reached even when parsing failed, since the parsing overload catches its own
		// exceptions.
		xmlParser.close();
	}

	/**
	 * Parses keypad, pad, row and key tags; each row tag moves on to the next row and starts its
	 * keys again at column 0.
	 */
	public void loadKeyPadLayout(XmlResourceParser xmlParser) {

		final String TAG_KEYPAD = "keypad";
		final String TAG_PAD = "pad";
		final String TAG_ROW = "row";
		final String TAG_KEY = "key";
		
		final String atype = "type";
		final String avalue = "value";
		final String atext = "text";

		
		int type;
		// row starts at -1 so the first row tag moves it to 0.
		int row = -1;
		int column = 0;
		PadData padData = null;
		
		try {
			type = xmlParser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:

					// A keypad tag starts a fresh page list, dropping pads from any earlier load.
					if (TAG_KEYPAD.equals(xmlParser.getName())) {
						mPadDatas = new ArrayList<PadData>();
					} else if (TAG_PAD.equals(xmlParser.getName())) {
						padData = new PadData();
						row = -1;
					} else if(padData != null){
						if (TAG_ROW.equals(xmlParser.getName())) {
                             row++;
                             column = 0;
						}else if (TAG_KEY.equals(xmlParser.getName())) {
							KeyData data = new KeyData();
							data.type = xmlParser.getAttributeValue(null, atype);
							data.value = xmlParser.getAttributeValue(null, avalue);
							data.text = xmlParser.getAttributeValue(null, atext);
							padData.put(row, column, data);
							column++;
						}
					
					}
					break;
				case XmlPullParser.END_TAG:
					// A pad is appended only at its end tag, so pages keep document order.
					if (TAG_PAD.equals(xmlParser.getName())) {
						mPadDatas.add(padData);
						padData = null;
					}
					break;
				}
				type = xmlParser.next();
			}

			// Views are rebuilt only when the whole document parsed; an exception is printed and
			// leaves the earlier pages shown.
			addKeyPadViews();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addKeyPadViews(){
		if(mPadDatas != null){
			// Clearing both collections first keeps stale buttons out of the tag map on a reload;
			// setAdapter then makes the pager show the new pages.
			mTag2View.clear();
			mKeyPads.clear();
			for(PadData padData : mPadDatas){
				SingleKeyPad keyPad = new SingleKeyPad(getContext());
				keyPad.addKeyView(padData);
				mKeyPads.add(keyPad);
			}
			setAdapter(mAdapter);

		}
	}
	
	public List<View> getViewByTag(String tag){
		// Null when no key has the tag; the list returned is the one held in the map.
		return mTag2View.get(tag);
	}

	public List<View> getViewByKeyData(KeyData data){
		return getViewByTag(data.getTagString());
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int measuredWidth = 0;
		int measuredHeight = 0;

		// Each page is measured with the pager's own specs; the width kept is the last page's, the
		// height the tallest page's.
		for (SingleKeyPad keyPad : mKeyPads) {
			keyPad.measure(widthMeasureSpec, heightMeasureSpec);

			measuredWidth = keyPad.getMeasuredWidth();
			measuredHeight = Math.max(measuredHeight,
					keyPad.getMeasuredHeight());

			for (int i = 0; i < keyPad.getChildCount(); i++) {
				TableRow tabRow = (TableRow) keyPad.getChildAt(i);
				int childCount = tabRow.getChildCount();

				for (int j = 0; j < childCount; j++) {
					TextView keyView = (TextView) tabRow.getChildAt(j);
					
					// Integer division gives equal widths, e.g. a 400-pixel page with 5 keys in a
					// row gives each 80.
					keyView.setWidth(measuredWidth / childCount);
	
				}

			}

		}
		setMeasuredDimension(measuredWidth, measuredHeight);

	}

	public List<SingleKeyPad> getKeyPads(){
		return mKeyPads;
	}
	
	public static class KeyData {
		public String type;
		public String value;
		public String text;
		
		public KeyData(){
			
		}
		
		public KeyData(String type, String value, String text){
			this.type = type;
			this.value = value;
			this.text = text;
		}
		
		public String getTagString(){
			 return Element.getTagString(type, value);
		}
		
		public String getKeyViewText(){
			
			// The label falls back to the key value when no text attribute was given.
			return text != null ? text : value;
		}
		
		
	}
	
	public static class PadData{
		
		private List<ArrayList<KeyData>> mPad = new ArrayList<ArrayList<KeyData>>();
		
		
		public int getRowCount(){
			return mPad.size();
		}
		
		public int getColumnCount(int row){
			// -1 for a row that does not exist.
			return row >= mPad.size() ? -1 : mPad.get(row).size();
		}
		
		public KeyData getData(int row, int column){
			
			// Null for any position outside the grid.
			return row < mPad.size() 
					&& column < mPad.get(row).size() ? mPad.get(row).get(column) : null;
		}
		
		/**
		 * Only an existing row or the next new one is accepted, and within a new row only
		 * column 0; other calls are dropped silently.
		 */
		public void put(int row, int column, KeyData data) {
			
			if (row > mPad.size()) return;
			
			ArrayList<KeyData> rowData;
			if (row < mPad.size()) {
				rowData = mPad.get(row);
			} else {
				rowData = new ArrayList<KeyData>();
				
				if (column > rowData.size()) return;
				
				mPad.add(rowData);
			}

			if (column < rowData.size()) {
				rowData.set(column, data);
			} else {
				rowData.add(data);
			}
		}

	}
	
	

	public class SingleKeyPad extends TableLayout {

		private List<TableRow> mRows = new ArrayList<TableRow>();

		public SingleKeyPad(Context context) {
			super(context);
			setPadding(0, 0, 0, 0);
		}

		public void addKeyView(PadData padData) {
			
			
			if(padData != null){
				for(int row = 0; row < padData.getRowCount();  row++){
					TableRow tabRow = new TableRow(getContext());
					tabRow.setPadding(0, 0, 0, 0);
					// Rows and keys use weight 1, so they share the space equally.
					addView(tabRow, new TableLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT, 1));
					
					
					for(int column = 0; column < padData.getColumnCount(row); column++){
						 // Each key is a Button, used through TextView for its label and tag.
						 TextView keyView = new Button(getContext());
						 KeyData data = padData.getData(row, column);
						 keyView.setText(data.getKeyViewText());
						 
						 
                         String tag = data.getTagString();
						 keyView.setTag(tag);
						 
						 // The listener field is read on each click, so a listener set after the
						 // pages were built still gets events.
						 keyView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(mOnKeyViewClickListener != null){
									mOnKeyViewClickListener.onKeyViewClick(KeyPad.this, (TextView)v);
								}
							}
						});
						 
						 keyView.setOnLongClickListener(new OnLongClickListener() {
							
							@Override
							public boolean onLongClick(View v) {
								// A long press that a listener handles is consumed, so releasing the
								// key does not click it; without a listener the click still fires.
								if(mOnKeyViewLongClickListener != null){
									 mOnKeyViewLongClickListener.onKeyViewLongClick(KeyPad.this, (TextView) v);
									 return true;
								}
								return false;
							}
						});
						
						
						 tabRow.addView(keyView, new TableRow.LayoutParams(
								 LayoutParams.WRAP_CONTENT,
								 LayoutParams.MATCH_PARENT, 1));
						 
						 
						// Keys sharing a tag are all kept under it.
						ArrayList<View> views = mTag2View.get(tag);
						if(views == null){
							views = new ArrayList<View>();
							mTag2View.put(tag, views);
						}
						views.add(keyView);
					}
				}
			}
		}
	}
	
	
	public class KeyPadPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mKeyPads.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is its own key object, so a view matches only that same page.
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mKeyPads.get(position), 0);
			return mKeyPads.get(position);
		}

	}
	
	/**
	 * Replaces any earlier listener; null stops click events.
	 */
	public void setOnKeyViewClickListener(OnKeyViewClickListener listener){
		mOnKeyViewClickListener = listener;
	}
	
	public static interface OnKeyViewClickListener{
		public void onKeyViewClick(KeyPad keypad, TextView keyView);
	}
	
	/**
	 * With null, a long press is not consumed and the click still fires.
	 */
	public void setOnKeyViewLongClickListener(OnKeyViewLongClickListener listener){
		mOnKeyViewLongClickListener = listener;
	}
	
	public static interface OnKeyViewLongClickListener{
		public void onKeyViewLongClick(KeyPad keypad, TextView keyView);
	}
	
}

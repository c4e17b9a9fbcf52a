/*
 * Popup that shows help for a calculator key: its name, a description and an optional example. A
 * single instance is created by init and fetched with getInstance, so init must run first or
 * getInstance returns null. The help texts are parsed from an XML resource on the first call to
 * show, then kept in a map keyed by each help element's key attribute.
 */
package com.garsaria.calculator;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.garsaria.base.util.UIUtil;
import com.garsaria.ui.BasePopupWindow;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class KeyHelpWindow extends BasePopupWindow {

	private static KeyHelpWindow instance;
	
	public static KeyHelpWindow getInstance() {
		return instance;
	}
	
	public static void init(Context context){
		if (instance == null) {
			instance = new KeyHelpWindow(context);
		}
	}
	
	public static class HelpItem{
		public String intro;
		public String eg;
	}
	
	private TextView nameTv;
	private TextView introTv;
	private TextView egTv;
	
	private KeyHelpWindow(Context context){
		super(context);
		// The width is three fifths of the screen; for example, 1080 px gives 648.
		setWidth(UIUtil.getScreenWidth(context)*3/5);
		setContentView(R.layout.cc_key_help);
		nameTv = (TextView) findViewById(R.id.cc_name);
		introTv = (TextView) findViewById(R.id.cc_intro);
		egTv = (TextView) findViewById(R.id.cc_eg);
	}
	
	public void show(View anchor, String name){
		if (!mLoaded) {
			loadHelpFromXml(R.xml.key_help);
			mLoaded = true;
		}
		// A name with no help entry shows nothing.
		HelpItem item = mHelpItems.get(name);
		if (item != null) {
			nameTv.setText(name);
			introTv.setText(item.intro);
			if (item.eg != null) {
				egTv.setText("例如：\n" + item.eg);
			}else {
				egTv.setText("");
			}
			showAtLocation(anchor.getRootView(), Gravity.CENTER, 0, 0);
		}
	}
	
	private Map<String, HelpItem> mHelpItems = new HashMap<String, HelpItem>();
	private boolean mLoaded = false;
	
	private void loadHelpFromXml(int resId){
		XmlPullParser xmlParser = getContext().getResources().getXml(resId);
		loadHelpFromXml(xmlParser);
	}
	
	private void loadHelpFromXml(XmlPullParser xmlParser){
		try {
			HelpItem item = null;
			int event = xmlParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tag = xmlParser.getName();
					// A help tag creates an item and registers it at once under its key; the intro
					// and eg tags that follow fill in that current item.
					if ("help".equals(tag)){
						item = new HelpItem();
						String key = xmlParser.getAttributeValue(null, "key");
						mHelpItems.put(key, item);
					}else if ("intro".equals(tag)){
						item.intro = xmlParser.nextText();
					}else if ("eg".equals(tag)) {
						item.eg = xmlParser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					// nextText consumes through the end tag of intro and eg, so in the expected
					// layout only the closing help tag or an outer tag reaches this case.
					item = null;
					break;
				}
				event = xmlParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	
}

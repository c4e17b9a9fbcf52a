/*
 * Holds a calculator expression as an ordered list of Element objects and builds its display text
 * from each element's display text. The static write and read methods convert it to and from a
 * string of element tags separated by single spaces, which is the form used to store it.
 */
package com.garsaria.base;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 	数字计算表达式
 *
 */
public class Express {
	
	private List<Element> mElements;

	public Express(List<Element> es) {
		// A null list is replaced by an empty one, so append and the loops never see null; a
		// non-null list is kept by reference and shared with the caller.
		if (es == null) {
			mElements = new ArrayList<Element>();
		}else {
			mElements = es;	
		}
	}
	
	public Express() {
		this(new ArrayList<Element>());
	}

	public void append(Element e){
		mElements.add(e);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Element e : mElements) {
			sb.append(e.getDisplayText());
		}
		return sb.toString();
	}
	
	/**
	 * 将带格式的表达式转换成以String保存的无格式的表达式
	 */
	public static String write(Express exp){
		StringBuilder sb = new StringBuilder();
		for (Element e : exp.mElements) {
			sb.append(Element.getTagString(e));
			sb.append(' ');//数据之间用空格分开
		}
		//删除末尾的空格
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length()-1);
		}
		return sb.toString();
	}
	
	/**
	 * 将以String保存的无格式的表达式转化成带格式的表达式
	 */
	public static Express read(String exp){
		Express express = new Express();
		// Splits on a single space, matching the separator that write puts between tags.
		String[] es = exp.split(" ");
		if (es != null) {
			for (int i = 0; i < es.length; i++) {
				Element e = Element.getElementFromTag(es[i]);
				express.append(e);
			}
		}
		return express;
	}

}

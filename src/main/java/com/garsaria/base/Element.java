/*
 * Holds one expression token as a type tag plus a value, and converts it to and from a
 * "type_value" string and to display text; getChars turns a number's text into such tokens.
 */
package com.garsaria.base;

import java.util.ArrayList;
import java.util.List;

/**
 * 表达式中的一个元素：类型加值。
 * 类型：char(数字、小数点、E、°′″)，ins(运算符、括号、逗号、函数、公式)，constant(常量)，
 * var(变量 x y θ Ans)，op(按键命令，不进入表达式)，=(等号)，\n(换行)。
 * 在后缀表达式中，数值以类型 num 保存，其值为 Number。
 */
public class Element {
	public String type;
	public Object value;

	public Element(String type, String value) {
		this.type = type;
		this.value = value;
	}

	public static Element getEQ() {
		return new Element("=", "=");
	}

	public static Element getEnter() {
		return new Element("\n", "\n");
	}

	public static String getTagString(Element e) {
		return getTagString(e.type, String.valueOf(e.value));
	}

	public static String getTagString(String type, String value) {
		return type + "_" + value;
	}

	/**
	 * 由 type_value 形式的标识还原元素，在第一个 '_' 处分开；没有 '_' 时返回 null。
	 */
	public static Element getElementFromTag(String tag) {
		// Splitting at the first '_' means the type must not contain '_' while the value may; e.g.
		// "ins__" gives type "ins" and value "_".
		int t = tag.indexOf('_');
		if (t < 0) {
			return null;
		}
		return new Element(tag.substring(0, t), tag.substring(t + 1));
	}

	public String getDisplayText() {
		return String.valueOf(value);
	}

	public int getDisplayTextLength() {
		return getDisplayText().length();
	}

	/**
	 * Sums display lengths, so a value of several characters counts for all of them.
	 */
	public static int getTextLength(List<Element> es) {
		int len = 0;
		for (Element e : es) {
			len += e.getDisplayTextLength();
		}
		return len;
	}

	/**
	 * 把数值的文本拆成元素：数字、小数点、E、°′″ 为 char，负号和分数线为 ins。
	 */
	public static List<Element> getChars(String number) {
		List<Element> es = new ArrayList<Element>();
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			// e.g. "-1.5/2" yields ins "-", char "1", char ".", char "5", ins "/", char "2".
			if (c == '-' || c == '/') {
				es.add(new Element("ins", String.valueOf(c)));
			} else {
				es.add(new Element("char", String.valueOf(c)));
			}
		}
		return es;
	}
}

/*
 * Holder returned by getSuffix: the postfix list always, and the value only when calculation was
 * requested, otherwise null.
 */
package com.garsaria.math;

import com.garsaria.base.Element;
import com.garsaria.math.datatype.Number;

import java.util.List;

/**
 * getSuffix 的结果：后缀表达式，以及计算时的值。
 */
public class Result {
	public Number value;
	public List<Element> suffix;
}

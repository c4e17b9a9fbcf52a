/*
 * Expression engine over Element tokens: toSuffix runs a shunting-yard pass that produces postfix
 * elements, and calculate evaluates that postfix on a stack of doubles, with apply performing each
 * instruction. The singleton holds three shared tables: instructions, constants and variable
 * values. Constants become numbers during conversion, but variables are looked up only at
 * evaluation, so one postfix list can be re-evaluated after setVarValue. A registered formula
 * becomes a one-argument function whose body is its own postfix list, evaluated recursively with x
 * bound to the argument.
 */
package com.garsaria.math;

import com.garsaria.base.Element;
import com.garsaria.math.datatype.Decimal;
import com.garsaria.math.datatype.Number;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 计算引擎：把一行中缀表达式转成后缀表达式，并求值。
 * 后缀表达式里数值为 num 元素(值为 Number)，变量为 var 元素，运算为 ins 元素(值为 Instruction)。
 */
public class MathProcessor {

	/**
	 * 运算指令。argL_num 为左侧参数个数(中缀和后缀运算符为 1)，argR_num 为右侧参数个数。
	 */
	public static class Instruction {
		public final String name;
		public final int argL_num;
		public final int argR_num;
		/**
		 * Binding strength compared by pushOperator; brackets and the comma get 0 because toSuffix
		 * handles them as separators and never compares them.
		 */
		final int priority;
		/**
		 * Function instructions are written before their argument and may open a call bracket,
		 * which toSuffix checks against argR_num.
		 */
		final boolean function;
		/**
		 * Postfix body of a user formula, null for built-ins; apply checks it before any built-in
		 * name.
		 */
		List<Element> formula;

		Instruction(String name, int argL, int argR, int priority, boolean function) {
			this.name = name;
			this.argL_num = argL;
			this.argR_num = argR;
			this.priority = priority;
			this.function = function;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Power binds tighter than functions, so sin x^2 is sin(x^2), and tighter than unary minus, so
	 * -2^2 is -(2^2) = -4. Fraction '/' binds tighter than × and ÷.
	 */
	private static final int P_ADD = 1, P_MUL = 2, P_NEG = 3, P_FRACTION = 4, P_FUNCTION = 5, P_POW = 6;
	/**
	 * Unary minus is a separate instance not stored in mIns, so apply tells it from binary '-' by
	 * identity.
	 */
	private static final Instruction NEG = new Instruction("-", 0, 1, P_NEG, false);
	/**
	 * Degree, minute and second marks; each mark's index is the power of 60 that readNumber
	 * divides by.
	 */
	private static final String UNITS = "°′″";

	private static MathProcessor instance;

	public static MathProcessor getMathProcessor() {
		if (instance == null) {
			instance = new MathProcessor();
		}
		return instance;
	}

	/**
	 * Instruction names share one namespace with constants and variables through isNameTaken.
	 */
	private Map<String, Instruction> mIns = new HashMap<String, Instruction>();
	private Map<String, Number> mConstants = new HashMap<String, Number>();
	private Map<String, Number> mVars = new HashMap<String, Number>();

	private MathProcessor() {
		addIns(new Instruction("+", 1, 1, P_ADD, false));
		addIns(new Instruction("-", 1, 1, P_ADD, false));
		addIns(new Instruction("×", 1, 1, P_MUL, false));
		addIns(new Instruction("÷", 1, 1, P_MUL, false));
		addIns(new Instruction("/", 1, 1, P_FRACTION, false));
		addIns(new Instruction("^", 1, 1, P_POW, false));
		addIns(new Instruction("!", 1, 0, P_POW + 1, false));
		addIns(new Instruction("(", 0, 0, 0, false));
		addIns(new Instruction(")", 0, 0, 0, false));
		addIns(new Instruction(",", 0, 0, 0, false));
		for (String f : new String[]{"sin", "cos", "tan", "asin", "acos", "atan", "sinh", "cosh", "tanh", "log", "ln", "√"}) {
			addIns(new Instruction(f, 0, 1, P_FUNCTION, true));
		}
		addIns(new Instruction("C", 0, 2, P_FUNCTION, true));
		addIns(new Instruction("P", 0, 2, P_FUNCTION, true));
		addIns(new Instruction("rand", 0, 0, P_FUNCTION, true));
		mConstants.put("π", new Decimal(Math.PI));
		mConstants.put("e", new Decimal(Math.E));
		// Ans starts at 0, so expressions using it evaluate before any result has been stored with
		// setVarValue.
		mVars.put("Ans", new Decimal(0));
	}

	private void addIns(Instruction ins) {
		mIns.put(ins.name, ins);
	}

	public Instruction getIns(String name) {
		return mIns.get(name);
	}

	public void setVarValue(String name, Number value) {
		mVars.put(name, value);
	}

	/**
	 * x, y and θ are reserved even when they have no stored value, so no constant or formula can
	 * take those names.
	 */
	private boolean isNameTaken(String name) {
		return mConstants.containsKey(name) || mIns.containsKey(name) || mVars.containsKey(name)
				|| "x".equals(name) || "y".equals(name) || "θ".equals(name);
	}

	/**
	 * 注册常量；名称已被占用时返回 false。
	 */
	public boolean registerConstant(String name, Number value) {
		if (isNameTaken(name)) {
			return false;
		}
		mConstants.put(name, value);
		return true;
	}

	/**
	 * 注销一个常量，以后该名称可以重新注册。
	 */
	public void unregisterConstant(String name) {
		mConstants.remove(name);
	}

	/**
	 * 注册以 x 为自变量的单参数公式，以后缀表达式保存；名称已被占用时返回 false。
	 */
	public boolean registerFormula(String name, List<Element> suffix) {
		if (isNameTaken(name)) {
			return false;
		}
		// A formula is registered as a one-argument function with function priority, so it parses
		// exactly like sin.
		Instruction ins = new Instruction(name, 0, 1, P_FUNCTION, true);
		ins.formula = suffix;
		addIns(ins);
		return true;
	}

	/**
	 * 把中缀表达式转成后缀表达式，calculate 为 true 时同时求值。
	 */
	public Result getSuffix(boolean calculate, AngleConverter converter, List<Element> exp) throws MathException {
		Result result = new Result();
		result.suffix = toSuffix(exp);
		if (calculate) {
			// With calculate false the converter is never touched, so callers that only need the
			// postfix may pass null.
			result.value = calculate(result.suffix, converter);
		}
		return result;
	}

	/**
	 * 以当前变量值计算后缀表达式。
	 */
	public Number calculate(List<Element> suffix, AngleConverter converter) throws MathException {
		// Each number or variable pushes a double, and each instruction pops argL_num + argR_num
		// values and pushes one result. For example, 2 3 4 × + pushes 2, 3 and 4; × pops 3 and 4
		// and pushes 12; + pops 2 and 12 and gives 14.
		Deque<Double> stack = new ArrayDeque<Double>();
		for (Element e : suffix) {
			if (e.type.equals("num")) {
				stack.push(((Number) e.value).doubleValue());
			} else if (e.type.equals("var")) {
				// Variables resolve here, not during conversion, so the same postfix uses current
				// values; a name with no stored value fails as UNKNOWN.
				Number v = mVars.get(e.value);
				if (v == null) {
					throw new MathException(MathException.UNKNOWN, "variable " + e.value + " has no value");
				}
				stack.push(v.doubleValue());
			} else {
				Instruction ins = (Instruction) e.value;
				int n = ins.argL_num + ins.argR_num;
				if (stack.size() < n) {
					throw new MathException(MathException.SYNTAX, ins.name + " lacks an operand");
				}
				double[] args = new double[n];
				// Pop in reverse so args keeps source order: for 8 2 ÷, args becomes {8, 2}.
				for (int i = n - 1; i >= 0; i--) {
					args[i] = stack.pop();
				}
				stack.push(apply(ins, args, converter));
			}
		}
		// Any count other than one means the postfix did not reduce to a single value.
		if (stack.size() != 1) {
			throw new MathException(MathException.SYNTAX, "operands left: " + stack.size());
		}
		double v = stack.pop();
		// NaN or infinity from any step, such as an overflowing ^ or cosh, is reported here as a
		// domain error.
		if (Double.isNaN(v) || Double.isInfinite(v)) {
			throw new MathException(MathException.DOMAIN, "value is " + v);
		}
		return new Decimal(v);
	}

	private double apply(Instruction ins, double[] a, AngleConverter ac) throws MathException {
		if (ins.formula != null) {
			// Bind x to the argument for the formula body and restore the previous binding
			// afterwards, even when evaluation throws, so nested formula calls and an outer x
			// survive.
			Number old = mVars.get("x");
			mVars.put("x", new Decimal(a[0]));
			try {
				return calculate(ins.formula, ac).doubleValue();
			} finally {
				if (old == null) {
					mVars.remove("x");
				} else {
					mVars.put("x", old);
				}
			}
		}
		if (ins == NEG) {
			return -a[0];
		}
		String n = ins.name;
		if (n.equals("+")) return a[0] + a[1];
		if (n.equals("-")) return a[0] - a[1];
		if (n.equals("×")) return a[0] * a[1];
		// Both division signs share the check, reporting a zero divisor instead of returning
		// infinity.
		if (n.equals("÷") || n.equals("/")) {
			if (a[1] == 0) {
				throw new MathException(MathException.DIVIDE_BY_ZERO, a[0] + n + a[1]);
			}
			return a[0] / a[1];
		}
		if (n.equals("^")) return domain(Math.pow(a[0], a[1]), n);
		if (n.equals("!")) {
			// Factorial accepts integers from 0 to 170, since 171! overflows a double. Because the
			// loop starts at 2, 0! and 1! both give 1.
			checkCount(a[0], 0, n);
			double f = 1;
			for (int i = 2; i <= a[0]; i++) {
				f *= i;
			}
			return f;
		}
		// snap rounds results lying within 1e-12 of an integer, so sin 180° gives 0 rather than
		// about 1.2e-16.
		if (n.equals("sin")) return snap(Math.sin(ac.toRadian(a[0])));
		if (n.equals("cos")) return snap(Math.cos(ac.toRadian(a[0])));
		if (n.equals("tan")) {
			double r = ac.toRadian(a[0]);
			// In radians, cos of 90° is about 6e-17 rather than 0, so a near-zero cosine is
			// treated as the tangent's pole.
			if (Math.abs(Math.cos(r)) < 1e-15) {
				throw new MathException(MathException.DOMAIN, "tan " + a[0]);
			}
			return snap(Math.tan(r));
		}
		// asin and acos give NaN outside [-1, 1]; domain turns that into an error before the unit
		// conversion.
		if (n.equals("asin")) return snap(ac.fromRadian(domain(Math.asin(a[0]), n)));
		if (n.equals("acos")) return snap(ac.fromRadian(domain(Math.acos(a[0]), n)));
		if (n.equals("atan")) return snap(ac.fromRadian(Math.atan(a[0])));
		if (n.equals("sinh")) return Math.sinh(a[0]);
		if (n.equals("cosh")) return Math.cosh(a[0]);
		if (n.equals("tanh")) return Math.tanh(a[0]);
		if (n.equals("log") || n.equals("ln")) {
			if (a[0] <= 0) {
				throw new MathException(MathException.DOMAIN, n + " " + a[0]);
			}
			return n.equals("log") ? Math.log10(a[0]) : Math.log(a[0]);
		}
		if (n.equals("√")) return domain(Math.sqrt(a[0]), n);
		if (n.equals("rand")) return Math.random();
		// C(n,r) 与 P(n,r)
		checkCount(a[1], 0, n);
		checkCount(a[0], a[1], n);
		double p = 1;
		for (int i = 1; i <= a[1]; i++) {
			// This multiplies the r factors n-r+1 through n, dividing step by step by i for C. For
			// C(5,2), p = 4/1 = 4, then 4·5/2 = 10.
			p = n.equals("C") ? p * (a[0] - a[1] + i) / i : p * (a[0] - a[1] + i);
		}
		// rint removes the floating error left by the divisions.
		return Math.rint(p);
	}

	private static void checkCount(double v, double min, String name) throws MathException {
		if (v != Math.rint(v) || v < min || v > 170) {
			throw new MathException(MathException.DOMAIN, name + " " + v);
		}
	}

	private static double domain(double v, String name) throws MathException {
		if (Double.isNaN(v)) {
			throw new MathException(MathException.DOMAIN, name);
		}
		return v;
	}

	private static double snap(double v) {
		// For example, 0.9999999999999 lies within 1e-12 of 1 and becomes 1.0, while 0.999 stays
		// unchanged.
		return Math.abs(v - Math.rint(v)) < 1e-12 ? Math.rint(v) : v;
	}

	/**
	 * 调度场算法，带一元负号、隐式乘法、函数调用括号和参数个数检查；行末未闭合的括号自动补全。
	 */
	private List<Element> toSuffix(List<Element> exp) throws MathException {
		List<Element> out = new ArrayList<Element>();
		// Holds Instruction objects plus the string "(" as bracket markers.
		Deque<Object> stack = new ArrayDeque<Object>();
		// 每个左括号一项：{是否为函数调用的括号, 逗号数}
		Deque<int[]> brackets = new ArrayDeque<int[]>();
		Instruction mul = mIns.get("×");
		// True when the next token must start an operand; it decides unary versus binary minus and
		// where an implicit × is inserted.
		boolean expectOperand = true;
		boolean empty = true;
		for (int i = 0; i < exp.size(); i++) {
			Element e = exp.get(i);
			String v = String.valueOf(e.value);
			// Line breaks and = are skipped entirely and do not count as content.
			if (e.type.equals("\n") || e.type.equals("=")) {
				continue;
			}
			empty = false;
			if (e.type.equals("char") || e.type.equals("constant") || e.type.equals("var")
					|| (e.type.equals("ins") && v.equals("rand"))) {
				// An operand right after another operand gets an implicit multiplication, so 2π
				// becomes 2 π ×.
				if (!expectOperand) {
					pushOperator(mul, stack, out);
				}
				if (e.type.equals("char")) {
					// readNumber consumes the whole digit run and returns the position after it;
					// the minus one offsets the loop's i++.
					i = readNumber(exp, i, out) - 1;
				} else if (e.type.equals("constant")) {
					Number c = mConstants.get(v);
					if (c == null) {
						throw new MathException(MathException.UNKNOWN, "constant " + v);
					}
					out.add(num(c));
				} else if (e.type.equals("var")) {
					out.add(new Element("var", v));
				} else {
					// rand takes no arguments, so it goes straight to the output like an operand.
					out.add(ins(mIns.get(v)));
				}
				expectOperand = false;
				continue;
			}
			Instruction ins = e.type.equals("ins") ? mIns.get(v) : null;
			if (ins == null) {
				throw new MathException(MathException.UNKNOWN, e.type + " " + v);
			}
			if (v.equals("(")) {
				if (!expectOperand) {
					pushOperator(mul, stack, out);
				}
				// A bracket counts as a call bracket only when the previous token is a function
				// and that function is on top of the stack. In sin(30) the bracket calls sin,
				// while in 2(3) it only groups.
				boolean call = !stack.isEmpty() && stack.peek() instanceof Instruction
						&& ((Instruction) stack.peek()).function && lastIsFunction(exp, i);
				stack.push("(");
				// The pair records whether this is a call bracket and how many commas it holds;
				// closeBracket later checks the count against argR_num.
				brackets.push(new int[]{call ? 1 : 0, 0});
				expectOperand = true;
			} else if (v.equals(")") || v.equals(",")) {
				if (expectOperand) {
					throw new MathException(MathException.SYNTAX, "missing operand before " + v);
				}
				while (!stack.isEmpty() && !"(".equals(stack.peek())) {
					out.add(popped(stack.pop()));
				}
				if (stack.isEmpty()) {
					// A ')' with no open bracket is a bracket error, while a stray ',' is a syntax
					// error.
					throw new MathException(v.equals(",") ? MathException.SYNTAX : MathException.BRACKET, "no ( for " + v);
				}
				int[] bracket = brackets.peek();
				if (v.equals(",")) {
					// Commas are accepted only directly inside a call bracket, so C((5,2)) fails
					// at the comma.
					if (bracket[0] == 0) {
						throw new MathException(MathException.SYNTAX, ", outside a function call");
					}
					// The comma leaves "(" on the stack, so later arguments still stop at it.
					bracket[1]++;
					expectOperand = true;
					continue;
				}
				stack.pop();
				closeBracket(brackets.pop(), stack, out);
			} else if (ins.function) {
				if (!expectOperand) {
					pushOperator(mul, stack, out);
				}
				// The function waits on the stack. Without a call bracket it leaves through
				// popped, so sin 30 works but C 5 fails.
				stack.push(ins);
				expectOperand = true;
			} else if (ins.argL_num == 0) {
				throw new MathException(MathException.SYNTAX, v);
			} else if (expectOperand) {
				// In operand position, '-' becomes unary NEG and '+' is dropped, so -3 and +3
				// parse; × or ^ in that position is an error.
				if (v.equals("-")) {
					stack.push(NEG);
				} else if (!v.equals("+")) {
					throw new MathException(MathException.SYNTAX, "missing operand before " + v);
				}
			} else if (ins.argR_num == 0) {
				// 后缀运算符(阶乘)直接作用于前面的操作数
				out.add(ins(ins));
			} else {
				pushOperator(ins, stack, out);
				expectOperand = true;
			}
		}
		// An expression made only of newline or = tokens, or of no tokens at all, counts as empty.
		if (empty) {
			throw new MathException(MathException.EMPTY, "empty expression");
		}
		if (expectOperand) {
			throw new MathException(MathException.SYNTAX, "expression ends with an operator");
		}
		// Unclosed brackets are closed at the end, so sin(30 evaluates like sin(30).
		while (!stack.isEmpty()) {
			Object top = stack.pop();
			if ("(".equals(top)) {
				closeBracket(brackets.pop(), stack, out);
			} else {
				out.add(popped(top));
			}
		}
		return out;
	}

	/**
	 * 右括号(或行末)闭合一个左括号：函数调用的括号把函数输出，并检查参数个数。
	 */
	private void closeBracket(int[] bracket, Deque<Object> stack, List<Element> out) throws MathException {
		// For a call bracket, the function pushed just before its "(" is now on top. Its argument
		// count must equal the commas plus one, so C(5,2) has one comma and needs two arguments.
		if (bracket[0] == 1) {
			Instruction f = (Instruction) stack.pop();
			if (f.argR_num != bracket[1] + 1) {
				throw new MathException(MathException.SYNTAX, f.name + " takes " + f.argR_num + " arguments");
			}
			out.add(ins(f));
		}
	}

	/**
	 * 不经调用括号出栈的指令；多参数函数必须带括号。
	 */
	private Element popped(Object top) throws MathException {
		Instruction ins = (Instruction) top;
		// A function popped here had no call bracket, so only one-argument functions pass.
		if (ins.function && ins.argR_num != 1) {
			throw new MathException(MathException.SYNTAX, ins.name + " needs its arguments in brackets");
		}
		return ins(ins);
	}

	private boolean lastIsFunction(List<Element> exp, int i) {
		// Checks only the token immediately before i in the original list.
		Element prev = i > 0 ? exp.get(i - 1) : null;
		Instruction ins = prev != null && prev.type.equals("ins") ? mIns.get(String.valueOf(prev.value)) : null;
		return ins != null && ins.function;
	}

	private void pushOperator(Instruction ins, Deque<Object> stack, List<Element> out) throws MathException {
		// ^ is right-associative because an equal-priority ^ on the stack is not popped: 2^3^2 is
		// 2^(3^2) = 512. Other operators pop their equals, so 8-3-2 = 3.
		boolean right = ins.name.equals("^");
		while (!stack.isEmpty() && stack.peek() instanceof Instruction) {
			Instruction top = (Instruction) stack.peek();
			if (top.priority > ins.priority || (top.priority == ins.priority && !right)) {
				out.add(popped(stack.pop()));
			} else {
				break;
			}
		}
		stack.push(ins);
	}

	private Element ins(Instruction ins) {
		Element e = new Element("ins", null);
		e.value = ins;
		return e;
	}

	private static Element num(Number n) {
		Element e = new Element("num", null);
		e.value = n;
		return e;
	}

	/**
	 * 读一个数：数字、小数点、E 加可选符号的指数，以及度分秒(30°30′ 即 30.5)；返回其后的位置。
	 */
	private int readNumber(List<Element> exp, int i, List<Element> out) throws MathException {
		// Accumulates degree, minute and second parts; a plain number sets the total once and
		// stops.
		double total = 0;
		// Index in UNITS of the last mark read, or -1 before any mark; marks must increase, so
		// 30″5° fails.
		int lastUnit = -1;
		while (true) {
			StringBuilder sb = new StringBuilder();
			while (i < exp.size() && exp.get(i).type.equals("char")) {
				String c = String.valueOf(exp.get(i).value);
				if (UNITS.contains(c)) {
					break;
				}
				sb.append(c);
				i++;
				// An exponent sign arrives as a separate ins token. It joins the number only when
				// E is followed by + or - and then a char token, so 1E-3 reads as 0.001.
				if (c.equals("E") && i + 1 < exp.size() && exp.get(i).type.equals("ins")
						&& ("-".equals(exp.get(i).value) || "+".equals(exp.get(i).value))
						&& exp.get(i + 1).type.equals("char")) {
					sb.append(exp.get(i).value);
					i++;
				}
			}
			double v;
			try {
				// Anything Double.parseDouble rejects, such as 1.2.3 or a lone E, is a syntax
				// error.
				v = Double.parseDouble(sb.toString());
			} catch (NumberFormatException ex) {
				throw new MathException(MathException.SYNTAX, "bad number " + sb);
			}
			int unit = i < exp.size() && exp.get(i).type.equals("char")
					? UNITS.indexOf(String.valueOf(exp.get(i).value)) : -1;
			if (unit < 0) {
				// A bare number after a mark, as in 30°15, is rejected.
				if (lastUnit >= 0) {
					throw new MathException(MathException.SYNTAX, "number after " + UNITS.charAt(lastUnit));
				}
				total = v;
				break;
			}
			if (unit <= lastUnit) {
				throw new MathException(MathException.SYNTAX, "units out of order");
			}
			// Indexes 0, 1 and 2 divide by 1, 60 and 3600, so 30°30′ gives 30 + 30/60 = 30.5.
			total += v / Math.pow(60, unit);
			lastUnit = unit;
			i++;
			// Stop after a mark unless another char token follows, so 30° alone ends the number.
			if (i >= exp.size() || !exp.get(i).type.equals("char")) {
				break;
			}
		}
		out.add(num(new Decimal(total)));
		return i;
	}
}

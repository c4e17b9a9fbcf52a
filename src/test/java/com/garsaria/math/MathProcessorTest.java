/*
 * Robolectric tests of expression evaluation through MathProcessor.getSuffix. Element lines are
 * built from space-separated tags. They cover operator precedence, unary signs, implicit
 * multiplication, functions and brackets, number forms, each error kind, cycling display forms,
 * tag parsing and user formulas. Degrees are the default angle mode unless a test passes RADIAN.
 * Errors are checked through the code carried by MathException.
 */
package com.garsaria.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garsaria.base.Element;
import com.garsaria.math.datatype.Decimal;
import com.garsaria.math.datatype.Number;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MathProcessorTest {
	private final MathProcessor mp = MathProcessor.getMathProcessor();

	/** A line from tags separated by spaces; a bare digit or dot stands for a char element. */
	static List<Element> line(String tags) {
		List<Element> exp = new ArrayList<Element>();
		for (String tag : tags.split(" ")) {
			// Tags are split on single spaces, so "1 2" gives two digit elements read together as
			// 12; a tag containing an underscore goes to getElementFromTag.
			exp.add(tag.contains("_") ? Element.getElementFromTag(tag) : new Element("char", tag));
		}
		return exp;
	}

	private double value(String tags, AngleConverter converter) throws MathException {
		// The first argument true makes getSuffix evaluate; the formula test passes false with a
		// null converter and uses only the suffix.
		return mp.getSuffix(true, converter, line(tags)).value.doubleValue();
	}

	private double value(String tags) throws MathException {
		return value(tags, AngleConverter.DEGREE);
	}

	private void assertError(String error, String tags) {
		try {
			value(tags);
			fail(tags + " should fail");
		} catch (MathException e) {
			// The tag string is the assertion message, so a mismatch names the failing line.
			assertEquals(tags, error, e.getError());
		}
	}

	@Test
	public void precedenceAndAssociativity() throws Exception {
		assertEquals(14, value("2 ins_+ 3 ins_× 4"), 0);
		assertEquals(3, value("8 ins_- 3 ins_- 2"), 0);
		assertEquals(1, value("8 ins_÷ 4 ins_÷ 2"), 0);
		// Powers group right to left: 2^(3^2) = 512, not (2^3)^2 = 64.
		assertEquals(512, value("2 ins_^ 3 ins_^ 2"), 0);
		assertEquals(18, value("2 ins_× 3 ins_^ 2"), 0);
		// "/" binds tighter than "÷": 12 ÷ (3/4) = 16.
		assertEquals(16, value("1 2 ins_÷ 3 ins_/ 4"), 1e-12);
		// √ takes only the number after it, so √16 + 1 = 5.
		assertEquals(5, value("ins_√ 1 6 ins_+ 1"), 0);
		assertEquals(12, value("2 ins_× 3 ins_!"), 0);
	}

	@Test
	public void unaryMinus() throws Exception {
		// Unary minus binds looser than ^: −(2²) = −4.
		assertEquals(-4, value("ins_- 2 ins_^ 2"), 0);
		assertEquals(-6, value("2 ins_× ins_- 3"), 0);
		assertEquals(-5, value("ins_- ins_( 2 ins_+ 3 ins_)"), 0);
		assertEquals(0.5, value("2 ins_^ ins_- 1"), 0);
		assertEquals(-0.75, value("ins_- 3 ins_/ 4"), 0);
		assertEquals(3, value("ins_+ 3"), 0);
	}

	@Test
	public void implicitMultiplication() throws Exception {
		assertEquals(2 * Math.PI, value("2 constant_π"), 1e-12);
		// A number before a function multiplies it: 3 × sin 30° = 1.5.
		assertEquals(1.5, value("3 ins_sin 3 0"), 1e-12);
		assertEquals(6, value("2 ins_( 1 ins_+ 2 ins_)"), 0);
		assertEquals(6, value("ins_( 1 ins_+ 1 ins_) ins_( 2 ins_+ 1 ins_)"), 0);
		assertEquals(Math.E * Math.PI, value("constant_e constant_π"), 1e-12);
	}

	@Test
	public void functionsAndBrackets() throws Exception {
		// A bracket left open at the end is accepted, unlike the stray closing bracket in
		// eachError.
		assertEquals(3, value("ins_( 1 ins_+ 2"), 0);
		// The power applies to the function's result: sin(30°)² = 0.25.
		assertEquals(0.25, value("ins_sin ins_( 3 0 ins_) ins_^ 2"), 1e-12);
		assertEquals(10, value("ins_C ins_( 5 ins_, 2 ins_)"), 0);
		assertEquals(20, value("ins_P ins_( 5 ins_, 2 ins_)"), 0);
		assertEquals(2, value("ins_log 1 0 0"), 0);
		assertEquals(1, value("ins_tan 4 5"), 0);
		assertEquals(30, value("ins_asin 0 . 5"), 1e-12);
		assertEquals(1, value("ins_sin ins_( constant_π ins_÷ 2 ins_)", AngleConverter.RADIAN), 0);
		// rand must land in [0, 1).
		double r = value("ins_rand");
		assertFalse(r < 0 || r >= 1);
	}

	@Test
	public void numbersWithExponentAndDegreesMinutesSeconds() throws Exception {
		assertEquals(0.0015, value("1 . 5 E ins_- 3"), 1e-18);
		// 30°30′ is 30 + 30/60 = 30.5, and minutes alone count as degree fractions (30′ = 0.5).
		assertEquals(30.5, value("3 0 ° 3 0 ′"), 0);
		assertEquals(30 + 30 / 60.0 + 36 / 3600.0, value("3 0 ° 3 0 ′ 3 6 ″"), 1e-12);
		assertEquals(0.5, value("3 0 ′"), 0);
	}

	@Test
	public void eachError() {
		assertError(MathException.SYNTAX, "1 ins_+");
		assertError(MathException.SYNTAX, "ins_× 2");
		assertError(MathException.SYNTAX, "ins_( ins_)");
		assertError(MathException.SYNTAX, "1 . 2 . 3");
		// Minutes before degrees is out of order and reported as a syntax error.
		assertError(MathException.SYNTAX, "3 0 ′ 3 0 °");
		assertError(MathException.SYNTAX, "1 ins_, 2");
		assertError(MathException.SYNTAX, "ins_C 5");
		assertError(MathException.SYNTAX, "ins_C ins_( 5 ins_)");
		assertError(MathException.BRACKET, "1 ins_+ 2 ins_)");
		assertError(MathException.DIVIDE_BY_ZERO, "1 ins_÷ 0");
		assertError(MathException.DOMAIN, "ins_√ ins_- 4");
		// tan 90 is a domain error in degree mode, as are the factorial of 0.5 and C(2, 5).
		assertError(MathException.DOMAIN, "ins_tan 9 0");
		assertError(MathException.DOMAIN, "ins_ln 0");
		assertError(MathException.DOMAIN, "ins_asin 2");
		assertError(MathException.DOMAIN, "0 . 5 ins_!");
		assertError(MathException.DOMAIN, "ins_C ins_( 2 ins_, 5 ins_)");
		assertError(MathException.UNKNOWN, "constant_nothing");
		// θ is not a known variable for plain evaluation.
		assertError(MathException.UNKNOWN, "var_θ");
		// The tag contains an underscore, so it becomes a single element from getElementFromTag,
		// and the line is reported as empty.
		assertError(MathException.EMPTY, "\n_\n");
	}

	@Test
	public void displayFormsCycleAndReadBackToTheSameValue() throws Exception {
		Number n = new Decimal(0.75);
		String[] forms = {"0.75", "3/4", "0°45′0″", "0.75"};
		for (String form : forms) {
			// translateNext cycles decimal, fraction, degree-minute-second and back to decimal;
			// each printed form must read back as 0.75.
			assertEquals(form, n.toString());
			assertEquals(0.75, mp.getSuffix(true, AngleConverter.DEGREE, Element.getChars(n.toString())).value.doubleValue(), 1e-12);
			n = n.translateNext();
		}
		assertEquals("-3°8′29.7335529233″", new Decimal(-Math.PI).translateNext().toString());
		// A large whole product prints without an exponent, and 0.1+0.2 prints as 0.3.
		assertEquals("599584916", new Decimal(2.99792458E8 * 2).toString());
		assertEquals("0.3", new Decimal(0.1 + 0.2).toString());
		assertEquals("1.602176487E-19", new Decimal(1.602176487E-19).toString());
		assertEquals(1.602176487E-19, mp.getSuffix(true, AngleConverter.DEGREE,
				Element.getChars("1.602176487E-19")).value.doubleValue(), 1e-30);
	}

	@Test
	public void elementTags() {
		assertNull(Element.getElementFromTag(""));
		// The type is the text before the underscore, and the rest, including "-1", is the value.
		Element e = Element.getElementFromTag("ins_^-1");
		assertEquals("ins", e.type);
		assertEquals("^-1", e.value);
		assertEquals("\n", Element.getElementFromTag(Element.getTagString(Element.getEnter())).type);
	}

	@Test
	public void formulaEvaluationRules() throws Exception {
		// Formulas are registered from unevaluated suffixes written in x.
		assertTrue(mp.registerFormula("q", mp.getSuffix(false, null, line("var_x ins_^ 2 ins_+ 1")).suffix));
		assertTrue(mp.registerFormula("w", mp.getSuffix(false, null, line("ins_sin var_x")).suffix));
		mp.setVarValue("x", new Decimal(5));
		// the argument is bound to x only inside the formula
		assertEquals(10, mp.getSuffix(true, AngleConverter.DEGREE, line("ins_q ins_( 2 ins_) ins_+ var_x")).value.doubleValue(), 0);
		assertEquals(10, mp.getSuffix(true, AngleConverter.DEGREE, line("ins_q 3")).value.doubleValue(), 0);
		// w evaluates with the caller's converter: sin 30° = 0.5 here, and sin(π/2) = 1 in
		// radians.
		assertEquals(0.5, mp.getSuffix(true, AngleConverter.DEGREE, line("ins_w 3 0")).value.doubleValue(), 1e-12);
		assertEquals(1, mp.getSuffix(true, AngleConverter.RADIAN, line("ins_w ins_( constant_π ins_÷ 2 ins_)")).value.doubleValue(), 0);
		assertEquals(1, mp.getSuffix(true, AngleConverter.DEGREE, line("ins_q ins_( 0 ins_)")).value.doubleValue(), 0);
		// Registration returns false for a name already used, whether by a formula or a built-in
		// function.
		assertFalse(mp.registerFormula("q", mp.getSuffix(false, null, line("var_x")).suffix));
		assertFalse(mp.registerFormula("sin", mp.getSuffix(false, null, line("var_x")).suffix));
		try {
			// A one-argument formula given two arguments is a syntax error.
			mp.getSuffix(true, AngleConverter.DEGREE, line("ins_q ins_( 1 ins_, 2 ins_)"));
			throw new AssertionError("two arguments accepted");
		} catch (MathException e) {
			assertEquals(MathException.SYNTAX, e.getError());
		}
	}
}

package org.renvivel.oca.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.Test;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.UntypedFITSValue;

/**
 * The typed rules of the expression operators, evaluated as the Data Organiser does: a rule file
 * classifies a file, and the rule's definition stores the value of the expression as a meta card.
 */
public class ExpressionRulesTest {

	/** "if T then { R = " puts the expression at column 17 of line 1. */
	static Object eval(String expression) throws Exception {
		// N integer, X float, S a string with a trailing blank, B boolean, U untyped. MISSING is
		// never set, so it is undefined.
		OCAFile file = RuleEngineTest.file("N", 3, "X", new BigDecimal("2.5"), "S", "ABC ", "B", Boolean.TRUE, "U", new UntypedFITSValue());
		RuleEngineTest.parse("if T then { R = " + expression + "; }").classify(new OCAFile[] { file });
		return file.getMetaCards().get("R");
	}

	static void assertRules(boolean expected, String... expressions) throws Exception {
		for (String expression : expressions) {
			assertEquals(expression, Boolean.valueOf(expected), eval(expression));
		}
	}

	@Test
	public void numbersOfBothKinds() throws Exception {
		// Integers and reals compare by value. ~= accepts differences of 0.0000001 and 0.000001
		// but not 0.001, as the false cases show.
		assertRules(true, "N == 3.0", "X < N", "N >= 3", "N <= 3.0", "X > 2", "N != 3.5", "N between 2.5 and 3", "X ~= 2.5000001", "N ~= 3.000001");
		assertRules(false, "X between 1 and 2.4", "X ~= 2.501", "X == 2.51");
		// Integers stay integers (the quotient truncated), any real operand makes a real:
		assertEquals(BigInteger.valueOf(3), eval("7 / 2"));
		// The remainder takes the sign of the dividend: -7 % 2 is -1, not 1.
		assertEquals(BigInteger.valueOf(-1), eval("-7 % 2"));
		assertEquals(new BigDecimal("2.5"), eval("N - 0.5"));
		assertEquals(new BigDecimal("3.5"), eval("7.0 / 2"));
		assertEquals(BigInteger.valueOf(11), eval("N * 3 + 2"));
	}

	@Test
	public void stringsAndPatterns() throws Exception {
		// The trailing blank of S is kept, so concatenation gives "ABC D".
		assertEquals("ABC D", eval("S + \"D\""));
		// ~= on strings ignores case and surrounding blanks. between includes its bounds. regexp
		// must match the whole string, so "B" fails on S.
		assertRules(true, "S < \"ABD\"", "S == \"ABC \"", "S ~= \" abc\"", "S between \"AB\" and \"AC\"", "S like \"A_C%\"", "'A.C' like 'A.C'",
				"S like '%'", "S regexp \"A.*\"");
		// like is case sensitive, matches the whole string, and takes characters other than % and _
		// literally:
		assertRules(false, "S like \"a%\"", "S like \"A_C\"", "'ABC' like 'A.C'", "S regexp \"B\"");
	}

	@Test
	public void typesBooleansAndUndefinedOperands() throws Exception {
		// Comparisons with an undefined operand are false, even != and ~= of MISSING with itself.
		// not turns that false into true. Untyped U still equals itself.
		assertRules(true, "MISSING is undefined", "U is untyped", "S is string", "B is boolean", "N is integer", "X is float", "U == U",
				"B == T and not F or F", "not (MISSING < 1)");
		assertRules(false, "MISSING is string", "X is integer", "MISSING == 1", "MISSING != 1", "1 < MISSING", "MISSING like \"%\"",
				"N between MISSING and 5", "MISSING * 2 > 1", "MISSING ~= MISSING");
	}

	@Test
	public void rulesThatDoNotApplyNameTheirPosition() throws Exception {
		// The column is the operator's: 17 plus its offset in the expression, e.g. 'or' at 17 + 8
		// = 25. A zero divisor is found on evaluation, as N - 3 is 0; it applies to reals too.
		String[][] cases = { { "S < 1", "[line 1, column 19] Operator '<' may not be used for \"STRING < INTEGER\"." },
				{ "N and T", "[line 1, column 19] Operator 'and' may not be used for \"INTEGER and BOOLEAN\"." },
				{ "MISSING or T", "[line 1, column 25] Operator 'or' may not be used for \"UNDEFINED or BOOLEAN\"." },
				{ "S % 2", "[line 1, column 19] Operator '%' may not be used for \"STRING % INTEGER\"." },
				{ "N / (N - 3)", "[line 1, column 19] Operator '/' used with a zero divisor." },
				{ "X % 0", "[line 1, column 19] Operator '%' used with a zero divisor." } };
		for (String[] c : cases) {
			try {
				eval(c[0]);
				fail(c[0] + " was evaluated");
			} catch (InterpretationException e) {
				assertEquals(c[1], e.getMessage());
			}
		}
	}
}

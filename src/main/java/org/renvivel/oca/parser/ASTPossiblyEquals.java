package org.renvivel.oca.parser;

import java.math.BigDecimal;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.UndefinedFITSValue;
import org.renvivel.oca.fits.UntypedFITSValue;

/**
 * AST class for the loose equality "~=". Grammar:
 * 
 * PossiblyEquals := Term "~=" Term
 * 
 * Strings are possibly equal when they are equal after trimming leading and trailing blanks and
 * ignoring case ("ABC " ~= "abc"). Numbers of either kind are possibly equal when they differ by no
 * more than a relative tolerance of 1e-6 of the larger magnitude, and by no more than 1e-6 for
 * magnitudes below 1 (1.0000001 ~= 1). Booleans and untyped values compare as with "==".
 * 
 */
public class ASTPossiblyEquals extends SimpleNode {

	public int precedence() {return 30;}

	public ASTPossiblyEquals(int id) {
		super(id);
	}

	public ASTPossiblyEquals(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTPossiblyEquals.class);

	/** The relative tolerance of numbers, absolute below magnitude 1. */
	static final BigDecimal TOLERANCE = new BigDecimal("1e-6");

	/* Applicability rules: */

	/* 1. Term "~=" Term: */
	// 1.1. Term(Object) ~= Term(Object) -> Error, may not be applied here
	Object possiblyEqual(Object obj1, Object obj2) throws InterpretationException {
		throw OperatorRules.notApplicable(this, logger, "~=", "%s ~= %s", obj1, obj2);
	}

	// 1.2. Term(Object) ~= Term(undefined) -> false, uses undefined
	Boolean possiblyEqual(Object obj1, UndefinedFITSValue ufv) {
		return OperatorRules.undefinedOperand(this, logger, "~=", "%s ~= %s", obj1, ufv);
	}

	// 1.3. Term(undefined) ~= Term(Object) -> false, uses undefined
	Boolean possiblyEqual(UndefinedFITSValue ufv, Object obj1) {
		return OperatorRules.undefinedOperand(this, logger, "~=", "%s ~= %s", ufv, obj1);
	}

	// 1.4. Term(String) ~= Term(String) -> Boolean, trimmed and ignoring case
	Boolean possiblyEqual(String str1, String str2) {
		// trim() strips characters up to U+0020 at both ends only, so inner blanks still count: "A
		// B" ~= "AB" is false.
		return Boolean.valueOf(str1.trim().equalsIgnoreCase(str2.trim()));
	}

	// 1.5. Term(number) ~= Term(number) -> Boolean, BigInteger and BigDecimal in any mix, within the tolerance
	Boolean possiblyEqual(Number num1, Number num2) {
		BigDecimal dec1 = OperatorRules.decimal(num1);
		BigDecimal dec2 = OperatorRules.decimal(num2);
		// The floor of 1 makes the tolerance absolute near zero, so 0.0000005 ~= 0 is true. Above
		// 1 it scales with the larger value: 1000000 ~= 1000001 is true, since 1 <= 1000001 *
		// 1e-6.
		BigDecimal scale = dec1.abs().max(dec2.abs()).max(BigDecimal.ONE);
		// "<=" includes the boundary: 1.000001 ~= 1 is true, because the difference 1e-6 is below
		// 1.000001 * 1e-6.
		return Boolean.valueOf(dec1.subtract(dec2).abs().compareTo(scale.multiply(TOLERANCE)) <= 0);
	}

	// 1.6. Term(Boolean) ~= Term(Boolean) -> Boolean
	Boolean possiblyEqual(Boolean bool1, Boolean bool2) {
		return Boolean.valueOf(bool1.equals(bool2));
	}

	// 1.7. Term(untyped) ~= Term(untyped) -> true
	Boolean possiblyEqual(UntypedFITSValue utv1, UntypedFITSValue utv2) {
		// Two untyped values always count as possibly equal.
		return Boolean.TRUE;
	}

	/* Evaluation rules and control: */

	/* 1. Term "~=" Term: */
	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		jjtGetChild(0).interpret(state);
		jjtGetChild(1).interpret(state);
		// Interpret using dispatcher method:
		state.stack[--state.top] = dispatch(this.getClass(), "possiblyEqual", new Object[] { state.stack[state.top], state.stack[state.top + 1] });
	}

}

package org.renvivel.oca.parser;

import java.math.BigDecimal;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.UndefinedFITSValue;

/**
 * AST class for range tests. Grammar:
 * 
 * Between := Term "between" Term "and" Term
 * 
 * True when the first value lies between the other two, both bounds included: numbers of either
 * kind by value, strings lexicographically.
 * 
 */
public class ASTBetween extends SimpleNode {

	public int precedence() {return 30;}

	public ASTBetween(int id) {
		super(id);
	}

	public ASTBetween(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTBetween.class);

	/* Applicability rules: */

	/* 1. Term "between" Term "and" Term: */
	// 1.1. Term(Object) between Term(Object) and Term(Object) -> Error, may not be applied here
	Object between(Object obj1, Object obj2, Object obj3) throws InterpretationException {
		throw OperatorRules.notApplicable(this, logger, "between", "%s between %s and %s", obj1, obj2, obj3);
	}

	// 1.2. Term(undefined) between Term(Object) and Term(Object) -> false, uses undefined
	Boolean between(UndefinedFITSValue ufv, Object obj2, Object obj3) {
		return OperatorRules.undefinedOperand(this, logger, "between", "%s between %s and %s", ufv, obj2, obj3);
	}

	// 1.3. Term(Object) between Term(undefined) and Term(Object) -> false, uses undefined
	Boolean between(Object obj1, UndefinedFITSValue ufv, Object obj3) {
		return OperatorRules.undefinedOperand(this, logger, "between", "%s between %s and %s", obj1, ufv, obj3);
	}

	// 1.4. Term(Object) between Term(Object) and Term(undefined) -> false, uses undefined
	Boolean between(Object obj1, Object obj2, UndefinedFITSValue ufv) {
		return OperatorRules.undefinedOperand(this, logger, "between", "%s between %s and %s", obj1, obj2, ufv);
	}

	// 1.5. Term(String) between Term(String) and Term(String) -> Boolean
	Boolean between(String str1, String str2, String str3) {
		// Both bounds are inclusive and their order matters: "b" between "a" and "c" is true, "b"
		// between "c" and "a" false. compareTo is case-sensitive by UTF-16 code, so "B" sorts
		// before "a".
		return Boolean.valueOf(str1.compareTo(str2) >= 0 && str1.compareTo(str3) <= 0);
	}

	// 1.6. Term(number) between Term(number) and Term(number) -> Boolean, BigInteger and BigDecimal in any mix
	Boolean between(Number num1, Number num2, Number num3) {
		// Converted once and reused for both bounds. Scale is ignored, so 2 between 2.0 and 3 is
		// true.
		BigDecimal dec1 = OperatorRules.decimal(num1);
		return Boolean.valueOf(dec1.compareTo(OperatorRules.decimal(num2)) >= 0 && dec1.compareTo(OperatorRules.decimal(num3)) <= 0);
	}

	/* Evaluation rules and control: */

	/* 1. Term "between" Term "and" Term: */
	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		jjtGetChild(0).interpret(state);
		jjtGetChild(1).interpret(state);
		jjtGetChild(2).interpret(state);
		// Interpret using dispatcher method:
		state.top -= 2;
		// After top -= 2, top is the first operand's slot, and the three values sit at top, top+1
		// and top+2 in source order. The result overwrites the first.
		state.stack[state.top] = dispatch(this.getClass(), "between", new Object[] { state.stack[state.top], state.stack[state.top + 1], state.stack[state.top + 2] });
	}

}

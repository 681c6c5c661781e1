package org.renvivel.oca.parser;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.UndefinedFITSValue;

/**
 * AST class for the less-than comparison. Grammar:
 * 
 * LessThan := Term "<" Term
 * 
 * Numbers of either kind are compared by value, strings lexicographically (String.compareTo).
 * 
 */
public class ASTLessThan extends SimpleNode {

	public int precedence() {return 30;}

	public ASTLessThan(int id) {
		super(id);
	}

	public ASTLessThan(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTLessThan.class);

	/* Applicability rules: */

	/* 1. Term "<" Term: */
	// 1.1. Term(Object) < Term(Object) -> Error, may not be applied here
	Object lessThan(Object obj1, Object obj2) throws InterpretationException {
		// This is the fallback for operand kinds no rule below names, such as a string against a
		// number, or two Booleans.
		throw OperatorRules.notApplicable(this, logger, "<", "%s < %s", obj1, obj2);
	}

	// 1.2. Term(Object) < Term(undefined) -> false, uses undefined
	Boolean lessThan(Object obj1, UndefinedFITSValue ufv) {
		return OperatorRules.undefinedOperand(this, logger, "<", "%s < %s", obj1, ufv);
	}

	// 1.3. Term(undefined) < Term(Object) -> false, uses undefined
	Boolean lessThan(UndefinedFITSValue ufv, Object obj1) {
		return OperatorRules.undefinedOperand(this, logger, "<", "%s < %s", ufv, obj1);
	}

	// 1.4. Term(String) < Term(String) -> Boolean
	Boolean lessThan(String str1, String str2) {
		// compareTo orders by UTF-16 code unit, so capitals sort first: "B" < "a" and "AB" < "ABC"
		// are both true.
		return Boolean.valueOf(str1.compareTo(str2) < 0);
	}

	// 1.5. Term(number) < Term(number) -> Boolean, BigInteger and BigDecimal in any mix, compared exactly
	Boolean lessThan(Number num1, Number num2) {
		// compareTo ignores scale, so 2 < 2.0 is false and 1 < 1.5 is true.
		return Boolean.valueOf(OperatorRules.decimal(num1).compareTo(OperatorRules.decimal(num2)) < 0);
	}

	/* Evaluation rules and control: */

	/* 1. Term "<" Term: */
	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		// Left is pushed, then right. The dispatch line decrements top before reading, so with top
		// t they sit at t+1 and t+2, and the result replaces t+1.
		jjtGetChild(0).interpret(state);
		jjtGetChild(1).interpret(state);
		// Interpret using dispatcher method:
		state.stack[--state.top] = dispatch(this.getClass(), "lessThan", new Object[] { state.stack[state.top], state.stack[state.top + 1] });
	}

}

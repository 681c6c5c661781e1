package org.renvivel.oca.parser;

import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.UndefinedFITSValue;

/**
 * AST class for the addition. Grammar:
 * 
 * Addition := Term "+" Term
 * 
 * Two integers (BigInteger) give an integer, any real operand (BigDecimal) a real. Two strings are concatenated.
 * An undefined operand gives an undefined value, which makes any comparison with it false.
 * 
 */
public class ASTAddition extends SimpleNode {

	/**
	 * Higher values bind tighter: 40 sits below division (50) and above the comparisons (30).
	 */
	public int precedence() {return 40;}

	public ASTAddition(int id) {
		super(id);
	}

	public ASTAddition(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTAddition.class);

	/* Applicability rules: */

	/* 1. Term "+" Term: */
	// 1.1. Term(Object) + Term(Object) -> Error, may not be applied here
	Object add(Object obj1, Object obj2) throws InterpretationException {
		throw OperatorRules.notApplicable(this, logger, "+", "%s + %s", obj1, obj2);
	}

	// 1.2. Term(Object) + Term(undefined) -> undefined
	UndefinedFITSValue add(Object obj1, UndefinedFITSValue ufv) {
		OperatorRules.undefinedOperand(this, logger, "+", "%s + %s", obj1, ufv);
		return new UndefinedFITSValue();
	}

	// 1.3. Term(undefined) + Term(Object) -> undefined
	UndefinedFITSValue add(UndefinedFITSValue ufv, Object obj1) {
		OperatorRules.undefinedOperand(this, logger, "+", "%s + %s", ufv, obj1);
		return new UndefinedFITSValue();
	}

	// 1.4. Term(integer) + Term(integer) -> integer
	BigInteger add(BigInteger bi1, BigInteger bi2) {
		return bi1.add(bi2);
	}

	// 1.5. Term(number) + Term(number) -> real, BigDecimal or BigInteger mixed with BigDecimal
	Number add(Number num1, Number num2) {
		// Both operands become BigDecimal, so mixed kinds add exactly. The result takes the larger
		// scale, e.g. 1 + 2.50 gives 3.50.
		return OperatorRules.decimal(num1).add(OperatorRules.decimal(num2));
	}

	// 1.6. Term(String) + Term(String) -> String, concatenated
	String add(String str1, String str2) {
		return str1 + str2;
	}

	/* Evaluation rules and control: */

	/* 1. Term "+" Term: */
	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		// The left operand is pushed first, so it lies one slot below the right. The result
		// replaces the left one and top ends one lower.
		jjtGetChild(0).interpret(state);
		jjtGetChild(1).interpret(state);
		// Interpret using dispatcher method:
		state.stack[--state.top] = dispatch(this.getClass(), "add", new Object[] { state.stack[state.top], state.stack[state.top + 1] });
	}

}

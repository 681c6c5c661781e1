package org.renvivel.oca.parser;

import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.UndefinedFITSValue;

/**
 * AST class for the remainder. Grammar:
 * 
 * Remainder := Term "%" Term
 * 
 * Two integers (BigInteger) give an integer, any real operand (BigDecimal) a real. The remainder takes the sign of the dividend (-7 % 2 == -1). A zero divisor is an error.
 * An undefined operand gives an undefined value, which makes any comparison with it false.
 * 
 */
public class ASTRemainder extends SimpleNode {

	/**
	 * Higher than subtraction (40) and regexp (30).
	 */
	public int precedence() {return 50;}

	public ASTRemainder(int id) {
		super(id);
	}

	public ASTRemainder(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTRemainder.class);

	/* Applicability rules: */

	/* 1. Term "%" Term: */
	// 1.1. Term(Object) % Term(Object) -> Error, may not be applied here
	Object remainder(Object obj1, Object obj2) throws InterpretationException {
		throw OperatorRules.notApplicable(this, logger, "%", "%s %% %s", obj1, obj2);
	}

	// 1.2. Term(Object) % Term(undefined) -> undefined
	UndefinedFITSValue remainder(Object obj1, UndefinedFITSValue ufv) {
		OperatorRules.undefinedOperand(this, logger, "%", "%s %% %s", obj1, ufv);
		// A fresh undefined value is returned, not false as regexp gives.
		return new UndefinedFITSValue();
	}

	// 1.3. Term(undefined) % Term(Object) -> undefined
	UndefinedFITSValue remainder(UndefinedFITSValue ufv, Object obj1) {
		OperatorRules.undefinedOperand(this, logger, "%", "%s %% %s", ufv, obj1);
		return new UndefinedFITSValue();
	}

	// 1.4. Term(integer) % Term(integer) -> integer
	BigInteger remainder(BigInteger bi1, BigInteger bi2) throws InterpretationException {
		// The divisor is checked first, so a zero divisor is reported by the rule check before
		// BigInteger.remainder is called.
		OperatorRules.checkDivisor(this, logger, "%", bi2);
		// The result takes the sign of the dividend: -7 % 2 is -1 and 7 % -2 is 1.
		return bi1.remainder(bi2);
	}

	// 1.5. Term(number) % Term(number) -> real, BigDecimal or BigInteger mixed with BigDecimal
	Number remainder(Number num1, Number num2) throws InterpretationException {
		// Any mix of integer and real operands is done in BigDecimal. For example, 7.5 % 2 gives
		// 1.5.
		OperatorRules.checkDivisor(this, logger, "%", num2);
		return OperatorRules.decimal(num1).remainder(OperatorRules.decimal(num2));
	}

	/* Evaluation rules and control: */

	/* 1. Term "%" Term: */
	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		jjtGetChild(0).interpret(state);
		// Same stack order as the other binary operators: the left operand is pushed first.
		jjtGetChild(1).interpret(state);
		// Interpret using dispatcher method:
		state.stack[--state.top] = dispatch(this.getClass(), "remainder", new Object[] { state.stack[state.top], state.stack[state.top + 1] });
	}

}

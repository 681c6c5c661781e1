package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.UndefinedFITSValue;
import org.renvivel.oca.fits.UntypedFITSValue;

/**
 * AST class for type tests. Grammar:
 * 
 * Is := Term "is" TypeConst
 * 
 * True when the type of the left value has the code of the type constant (the codes of
 * TypedHeaderCard.getType(): undefined 1, untyped 2, string 3, boolean 4, integer 5, float 6). An
 * absent keyword is of type undefined: "X is undefined" is true, "X is string" false.
 * 
 */
public class ASTIs extends SimpleNode {

	public int precedence() {return 30;}

	public ASTIs(int id) {
		super(id);
	}

	public ASTIs(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTIs.class);

	/* Applicability rules: */

	/* 1. Term "is" TypeConst: */
	// 1.1. Term(Object) is Term(Object) -> Error, may not be applied here
	Object is(Object obj1, Object obj2) throws InterpretationException {
		// Reached when the right value is not an Integer code, the only type the other rules
		// accept on that side.
		throw OperatorRules.notApplicable(this, logger, "is", "%s is %s", obj1, obj2);
	}

	// 1.2. Term(undefined) is TypeConst -> Boolean, true for the code 1
	Boolean is(UndefinedFITSValue ufv, Integer type) {
		// Unlike the comparisons, an undefined value is an ordinary operand here: there is no
		// undefinedOperand call, and the result can be true.
		return Boolean.valueOf(type.intValue() == 1);
	}

	// 1.3. Term(untyped) is TypeConst -> Boolean, true for the code 2
	Boolean is(UntypedFITSValue utv, Integer type) {
		// The value of a keyword without a value, such as a COMMENT card, has code 2, not
		// undefined.
		return Boolean.valueOf(type.intValue() == 2);
	}

	// 1.4. Term(string) is TypeConst -> Boolean, true for the code 3
	Boolean is(String str, Integer type) {
		return Boolean.valueOf(type.intValue() == 3);
	}

	// 1.5. Term(boolean) is TypeConst -> Boolean, true for the code 4
	Boolean is(Boolean bool, Integer type) {
		return Boolean.valueOf(type.intValue() == 4);
	}

	// 1.6. Term(integer) is TypeConst -> Boolean, true for the code 5
	Boolean is(BigInteger bi, Integer type) {
		return Boolean.valueOf(type.intValue() == 5);
	}

	// 1.7. Term(float) is TypeConst -> Boolean, true for the code 6
	Boolean is(BigDecimal bd, Integer type) {
		return Boolean.valueOf(type.intValue() == 6);
	}

	/* Evaluation rules and control: */

	/* 1. Term "is" TypeConst: */
	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		jjtGetChild(0).interpret(state);
		// Child 1 is the type constant; its Integer code ends on top, above the tested value.
		jjtGetChild(1).interpret(state);
		// Interpret using dispatcher method:
		state.stack[--state.top] = dispatch(this.getClass(), "is", new Object[] { state.stack[state.top], state.stack[state.top + 1] });
	}

}

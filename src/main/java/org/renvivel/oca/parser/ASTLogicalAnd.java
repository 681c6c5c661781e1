package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/**
 * AST class for the logical conjunction. Grammar:
 * 
 * LogicalAnd := Term "and" Term
 * 
 * Both operands are evaluated and must be Boolean; any other operand, an undefined one too, is an
 * error.
 * 
 */
public class ASTLogicalAnd extends SimpleNode {

	public int precedence() {return 20;}

	public ASTLogicalAnd(int id) {
		super(id);
	}

	public ASTLogicalAnd(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTLogicalAnd.class);

	/* Applicability rules: */

	/* 1. Term "and" Term: */
	// 1.1. Term(Object) and Term(Object) -> Error, may not be applied here
	Object and(Object obj1, Object obj2) throws InterpretationException {
		// This takes any non-Boolean operand, the undefined value included, since no rule here
		// accepts an undefined value.
		throw OperatorRules.notApplicable(this, logger, "and", "%s and %s", obj1, obj2);
	}

	// 1.2. Term(Boolean) and Term(Boolean) -> Boolean
	Boolean and(Boolean bool1, Boolean bool2) {
		return Boolean.valueOf(bool1.booleanValue() && bool2.booleanValue());
	}

	/* Evaluation rules and control: */

	/* 1. Term "and" Term: */
	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		// There is no short circuit: the right operand is always evaluated, so its errors surface
		// even when the left is false. The result then replaces the left operand on the stack.
		jjtGetChild(0).interpret(state);
		jjtGetChild(1).interpret(state);
		// Interpret using dispatcher method:
		state.stack[--state.top] = dispatch(this.getClass(), "and", new Object[] { state.stack[state.top], state.stack[state.top + 1] });
	}

}

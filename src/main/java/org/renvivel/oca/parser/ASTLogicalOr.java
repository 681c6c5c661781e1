package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/**
 * AST class for the logical disjunction. Grammar:
 * 
 * LogicalOr := Term "or" Term
 * 
 * Both operands are evaluated and must be Boolean; any other operand, an undefined one too, is an
 * error.
 * 
 */
public class ASTLogicalOr extends SimpleNode {

	public int precedence() {return 10;}

	public ASTLogicalOr(int id) {
		super(id);
	}

	public ASTLogicalOr(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTLogicalOr.class);

	/* Applicability rules: */

	/* 1. Term "or" Term: */
	// 1.1. Term(Object) or Term(Object) -> Error, may not be applied here
	Object or(Object obj1, Object obj2) throws InterpretationException {
		// This takes any non-Boolean operand, the undefined value included, since no rule here
		// accepts an undefined value.
		throw OperatorRules.notApplicable(this, logger, "or", "%s or %s", obj1, obj2);
	}

	// 1.2. Term(Boolean) or Term(Boolean) -> Boolean
	Boolean or(Boolean bool1, Boolean bool2) {
		return Boolean.valueOf(bool1.booleanValue() || bool2.booleanValue());
	}

	/* Evaluation rules and control: */

	/* 1. Term "or" Term: */
	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		// There is no short circuit: the right operand is always evaluated, so its errors surface
		// even when the left is true. The result then replaces the left operand on the stack.
		jjtGetChild(0).interpret(state);
		jjtGetChild(1).interpret(state);
		// Interpret using dispatcher method:
		state.stack[--state.top] = dispatch(this.getClass(), "or", new Object[] { state.stack[state.top], state.stack[state.top + 1] });
	}

}

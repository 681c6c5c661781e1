package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/**
 * AST class for the logical negation. Grammar:
 * 
 * LogicalNot := "not" Term
 * 
 * The operand must be Boolean; any other operand, an undefined one too, is an error.
 * 
 */
public class ASTLogicalNot extends SimpleNode {

	public int precedence() {return 25;}

	public ASTLogicalNot(int id) {
		super(id);
	}

	public ASTLogicalNot(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTLogicalNot.class);

	/* Applicability rules: */

	/* 1. "not" Term: */
	// 1.1. not Term(Object) -> Error, may not be applied here
	Object not(Object obj1) throws InterpretationException {
		// This takes any non-Boolean operand, the undefined value included, since "not" has no
		// undefined rule.
		throw OperatorRules.notApplicable(this, logger, "not", "not %s", obj1);
	}

	// 1.2. not Term(Boolean) -> Boolean
	Boolean not(Boolean bool1) {
		return Boolean.valueOf(!bool1.booleanValue());
	}

	/* Evaluation rules and control: */

	/* 1. "not" Term: */
	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		// The operand stays on top and is replaced in place, so the stack depth does not change.
		jjtGetChild(0).interpret(state);
		// Interpret using dispatcher method:
		state.stack[state.top] = dispatch(this.getClass(), "not", new Object[] { state.stack[state.top] });
	}

}

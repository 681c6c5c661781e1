package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/**
 * AST class for IF statements, the classification rules. Grammar:
 * 
 * IfStatement := "if" Expression "then" "{" MetaKeywordDefinition* "}"
 * 
 * The definitions are evaluated in order when the condition is true.
 */
public class ASTIfStatement extends SimpleNode {

	public ASTIfStatement(int id) {
		super(id);
	}

	public ASTIfStatement(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTIfStatement.class);

	/* Evaluation rules and control: */

	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		jjtGetChild(0).interpret(state);
		// The condition leaves one value on the stack and popCondition consumes it. Child 0 is the
		// condition, so the definitions start at index 1.
		if (popCondition(state, "if")) {
			for (int i = 1; i < jjtGetNumChildren(); i++) {
				jjtGetChild(i).interpret(state);
			}
		}
	}
}

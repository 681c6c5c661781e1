package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/**
 * AST class for product keyword definitions. Grammar:
 * 
 * ProductKeywordDefinition := ProductKeyword "=" Expression ";"
 */
public class ASTProductKeywordDefinition extends SimpleNode {

	public ASTProductKeywordDefinition(int id) {
		super(id);
	}

	public ASTProductKeywordDefinition(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTProductKeywordDefinition.class);

	/* Evaluation rules and control: */

	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		// The value is pushed first; the product keyword then takes it from the stack:
		jjtGetChild(1).interpret(state);
		// Child 0 is the product keyword. If it ran first, it would pop a value this definition
		// never pushed.
		jjtGetChild(0).interpret(state);
	}
}

package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/**
 * AST class for meta keyword definitions. Grammar:
 * 
 * MetaKeywordDefinition := MetaKeyword "=" Expression ";"
 */
public class ASTMetaKeywordDefinition extends SimpleNode {

	public ASTMetaKeywordDefinition(int id) {
		super(id);
	}

	public ASTMetaKeywordDefinition(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTMetaKeywordDefinition.class);

	/* Evaluation rules and control: */

	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		// The value is pushed first; the meta keyword then takes it from the stack:
		jjtGetChild(1).interpret(state);
		// Child 0 is the meta keyword. If it ran before the expression, it would pop a value this
		// definition never pushed.
		jjtGetChild(0).interpret(state);
	}
}

package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/**
 * AST class for the minimum number of files the next select statement must find. Grammar:
 * 
 * MinRet := "minRet" "=" Integer ";"
 */
public class ASTMinRet extends SimpleNode {

	// The number, set by the parser:
	public Integer value;

	public ASTMinRet(int id) {
		super(id);
	}

	public ASTMinRet(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTMinRet.class);

	/* Evaluation rules and control: */

	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		// Each assignment replaces any earlier minRet in the state, so the latest one before a
		// select statement is in force.
		state.minRet = value;
	}
}

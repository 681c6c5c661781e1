package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/**
 * AST class for the maximum number of files the next select statement keeps. Grammar:
 * 
 * MaxRet := "maxRet" "=" Integer ";"
 */
public class ASTMaxRet extends SimpleNode {

	// The number, set by the parser:
	public Integer value;

	public ASTMaxRet(int id) {
		super(id);
	}

	public ASTMaxRet(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTMaxRet.class);

	/* Evaluation rules and control: */

	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		// Each assignment replaces any earlier maxRet in the state, so the latest one before a
		// select statement is in force.
		state.maxRet = value;
	}
}

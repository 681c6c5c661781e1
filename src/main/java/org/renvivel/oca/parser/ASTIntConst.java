package org.renvivel.oca.parser;

import java.math.BigInteger;

import org.apache.log4j.Logger;

/**
 * AST class for integer constants. Grammar:
 * 
 * IntConst := Integer
 * 
 */
public class ASTIntConst extends SimpleNode {

	// The constant's value, set by the parser:
	public BigInteger value;

	public int precedence() {return 100;}

	public ASTIntConst(int id) {
		super(id);
	}

	public ASTIntConst(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTIntConst.class);

	/* Evaluation rules and control: */

	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		// Integer constants push BigInteger so they select the integer rules; for example 7 / 2
		// stays integral and gives 3.
		state.stack[++state.top] = value;
	}

}

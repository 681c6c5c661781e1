package org.renvivel.oca.parser;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

/**
 * AST class for real constants. Grammar:
 * 
 * FloatConst := Real
 * 
 */
public class ASTFloatConst extends SimpleNode {

	// The constant's value, set by the parser:
	public BigDecimal value;

	public int precedence() {return 100;}

	public ASTFloatConst(int id) {
		super(id);
	}

	public ASTFloatConst(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTFloatConst.class);

	/* Evaluation rules and control: */

	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		// Pushes the parser's BigDecimal with its scale, so 2.50 keeps two decimals through
		// addition. Top moves first, then the slot is filled.
		state.stack[++state.top] = value;
	}

}

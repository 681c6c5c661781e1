package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/**
 * AST class for boolean constants. Grammar:
 * 
 * BooleanConst := "T" | "F"
 * 
 */
public class ASTBooleanConst extends SimpleNode {

	// The constant's value, set by the parser:
	public Boolean value;

	public int precedence() {return 100;}

	public ASTBooleanConst(int id) {
		super(id);
	}

	public ASTBooleanConst(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTBooleanConst.class);

	/* Evaluation rules and control: */

	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		// Pre-increment keeps top on the topmost value: it moves to the free slot before the
		// store. A constant pushes exactly one value.
		state.stack[++state.top] = value;
	}

}

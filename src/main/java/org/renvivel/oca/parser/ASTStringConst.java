package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/**
 * AST class for string constants. Grammar:
 * 
 * StringConst := String
 * 
 * The value has its quotes removed.
 * 
 */
public class ASTStringConst extends SimpleNode {

	// The constant's value, set by the parser:
	public String value;

	/**
	 * Highest precedence of the nodes shown, equal to the other constants.
	 */
	public int precedence() {return 100;}

	public ASTStringConst(int id) {
		super(id);
	}

	public ASTStringConst(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTStringConst.class);

	/* Evaluation rules and control: */

	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		// The pre-increment takes top from -1 to 0 on the first push. More than 256 values
		// overflow the array.
		state.stack[++state.top] = value;
	}

}

package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/**
 * AST class for type constants. Grammar:
 * 
 * TypeConst := "undefined" | "untyped" | "string" | "boolean" | "integer" | "float"
 * 
 * The value is the TypedHeaderCard.getType() code of the type name: undefined 1, untyped 2,
 * string 3, boolean 4, integer 5, float 6. It is pushed as an Integer.
 * 
 */
public class ASTTypeConst extends SimpleNode {

	// The constant's value, set by the parser:
	public int value;

	/**
	 * Highest precedence, like the other constants.
	 */
	public int precedence() {return 100;}

	public ASTTypeConst(int id) {
		super(id);
	}

	public ASTTypeConst(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTTypeConst.class);

	/* Evaluation rules and control: */

	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		// Pushed as an Integer so it can be compared with the type codes named above. The parser
		// must set a value from 1 to 6.
		state.stack[++state.top] = Integer.valueOf(value);
	}

}

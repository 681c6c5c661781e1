package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/**
 * AST class for the action a SELECT EXECUTE statement executes. Grammar:
 * 
 * Execute := "execute" "(" Name ")"
 * 
 * Sets the action of the association block being organised.
 */
public class ASTExecute extends SimpleNode {

	// The name of the action rule, set by the parser:
	public String actionName;

	public ASTExecute(int id) {
		super(id);
	}

	public ASTExecute(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTExecute.class);

	/* Evaluation rules and control: */

	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		// Pushes nothing onto the stack; it only records the action name on the association block
		// of the current state.
		state.associationBlock.setAction(actionName);
	}
}

package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/**
 * AST class for action rules, the association rules of one action. Grammar:
 * 
 * ActionRule := "action" Name "{" (MinRet | MaxRet | SelectAssociateStatement | Recipe | Product)*
 * "}"
 * 
 * The statements are evaluated in order for the association block being associated.
 */
public class ASTActionRule extends SimpleNode {

	// The action name, set by the parser:
	public String name;

	public ASTActionRule(int id) {
		super(id);
	}

	public ASTActionRule(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTActionRule.class);

	/* Evaluation rules and control: */

	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		// Children run in source order against the same state, so each statement sees the effects
		// of those before it. An action with no statements changes nothing.
		for (int i = 0; i < jjtGetNumChildren(); i++) {
			jjtGetChild(i).interpret(state);
		}
	}
}

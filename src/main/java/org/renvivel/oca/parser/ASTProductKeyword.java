package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/**
 * AST class for the keyword a product keyword definition sets. Grammar:
 * 
 * ProductKeyword := Name
 * 
 * Takes the value from the top of the stack and sets it in the product being made, the current
 * symbol table.
 */
public class ASTProductKeyword extends SimpleNode {

	// The keyword name in its short form (e.g. PRO.CATG), set by the parser:
	public String name;

	public ASTProductKeyword(int id) {
		super(id);
	}

	public ASTProductKeyword(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTProductKeyword.class);

	/* Evaluation rules and control: */

	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		// Here state.symtab is the product table, so this can replace PRO.CATG, PIPEFILE or an
		// exemplar keyword, and later definitions read the new value.
		state.symtab.put(name, state.stack[state.top--]);
	}
}

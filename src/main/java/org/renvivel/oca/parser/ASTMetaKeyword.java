package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/**
 * AST class for the meta keyword a definition sets. Grammar:
 * 
 * MetaKeyword := Name
 * 
 * Takes the value from the top of the stack and sets it as a meta card of the file being
 * classified, and in the symbol table, where the following rules see it.
 */
public class ASTMetaKeyword extends SimpleNode {

	// The meta keyword name in its short form (e.g. DO.CATG), set by the parser:
	public String name;

	public ASTMetaKeyword(int id) {
		super(id);
	}

	public ASTMetaKeyword(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTMetaKeyword.class);

	/* Evaluation rules and control: */

	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		// This pops the value that the enclosing definition's expression pushed just before.
		Object value = state.stack[state.top--];
		logger.debug(getNodeLocationString() + name + " = " + value);
		// Putting it into the symbol table as well lets later keyword references read it under
		// this short name.
		state.symtab.put(name, value);
		state.ocaFile.setMetaCard(name, value);
	}
}

package org.renvivel.oca.parser;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.UndefinedFITSValue;

/**
 * AST class for keywords of the current file. Grammar:
 * 
 * Keyword := Name
 * 
 * Pushes the keyword's value from state.symtab, or an UndefinedFITSValue when it is absent.
 * 
 */
public class ASTKeyword extends SimpleNode {

	// The keyword name in its short form (e.g. DET.CHIP1.Y), set by the parser:
	public String name;

	/**
	 * On this scale "or" is 10, "and" 20, "not" 25, comparisons 30 and "*" 50; a keyword is an
	 * operand and ranks above them all.
	 */
	public int precedence() {return 100;}

	public ASTKeyword(int id) {
		super(id);
	}

	public ASTKeyword(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTKeyword.class);

	/* Evaluation rules and control: */

	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		Object value = state.symtab.get(name);
		// A missing keyword pushes an undefined value, not null, so the operators apply their
		// undefined rules to it.
		state.stack[++state.top] = (value == null) ? new UndefinedFITSValue() : value;
	}

}

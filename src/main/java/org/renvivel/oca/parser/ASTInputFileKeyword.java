package org.renvivel.oca.parser;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.UndefinedFITSValue;

/**
 * AST class for keywords of the association block's exemplar (inputFile). Grammar:
 * 
 * InputFileKeyword := "inputFile" "." Name
 * 
 * Pushes the keyword's value from state.inputFileSymtab, or an UndefinedFITSValue when it is absent.
 * 
 */
public class ASTInputFileKeyword extends SimpleNode {

	// The keyword name in its short form (e.g. DET.CHIP1.Y), set by the parser:
	public String name;

	public int precedence() {return 100;}

	public ASTInputFileKeyword(int id) {
		super(id);
	}

	public ASTInputFileKeyword(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTInputFileKeyword.class);

	/* Evaluation rules and control: */

	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		Object value = state.inputFileSymtab.get(name);
		// A missing name and a null value look the same here. Both become an UndefinedFITSValue,
		// so the operators' undefined rules apply instead of a null reaching dispatch.
		state.stack[++state.top] = (value == null) ? new UndefinedFITSValue() : value;
	}

}

package org.renvivel.oca.parser;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * AST class for the recipe of an action. Grammar:
 * 
 * Recipe := "recipe" Name (String | Name | Integer | Float)* ";"
 * 
 * Sets the recipe and its parameters on the association block being associated.
 */
public class ASTRecipe extends SimpleNode {

	// The recipe name and its parameters (strings without their quotes), set by the parser:
	public String name;
	/**
	 * The list starts empty, so a recipe without parameters sets an empty list rather than null.
	 */
	public Vector<String> parameters = new Vector<String>();

	public ASTRecipe(int id) {
		super(id);
	}

	public ASTRecipe(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTRecipe.class);

	/* Evaluation rules and control: */

	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		state.associationBlock.setRecipe(name);
		// The block gets its own copy, so a later change to either list does not reach the other.
		state.associationBlock.setRecipeParams(new Vector<String>(parameters));
	}
}

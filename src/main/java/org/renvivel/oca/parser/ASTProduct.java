package org.renvivel.oca.parser;

import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.OCAFile;

/**
 * AST class for the products of an action. Grammar:
 * 
 * Product := "product" Name "{" ProductKeywordDefinition* "}"
 * 
 * Makes a virtual product file carrying the OLAS-ID, INSTRUME and MJD-OBS of the exemplar, the
 * product name as PRO.CATG and a PIPEFILE of its own, &lt;AB name&gt;_&lt;product name&gt;.fits,
 * then evaluates the definitions in order with the product as the current file, so that they may
 * replace these values and read those set before them.
 */
public class ASTProduct extends SimpleNode {

	// The product name, set by the parser:
	public String name;

	// The exemplar keywords a product carries:
	static final String[] EXEMPLAR_KEYWORDS = { "OLAS-ID", "INSTRUME", "MJD-OBS" };

	public ASTProduct(int id) {
		super(id);
	}

	public ASTProduct(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTProduct.class);

	/* Evaluation rules and control: */

	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		// Each product gets a fresh table, so no values carry over from one product to the next.
		Hashtable product = new Hashtable();
		for (int i = 0; i < EXEMPLAR_KEYWORDS.length; i++) {
			Object value = state.inputFileSymtab.get(EXEMPLAR_KEYWORDS[i]);
			// Exemplar keywords the input file lacks are left out, because Hashtable rejects null
			// values.
			if (value != null) {
				product.put(EXEMPLAR_KEYWORDS[i], value);
			}
		}
		product.put("PRO.CATG", name);
		// For example, AB name "ab1" and product "BIAS" give "ab1_BIAS.fits".
		product.put("PIPEFILE", state.associationBlock.getABName() + "_" + name + ".fits");
		Hashtable currentSymtab = state.symtab;
		// While the definitions run, keyword reads and writes go to the product. The caller's
		// table is restored afterwards.
		state.symtab = product;
		for (int i = 0; i < jjtGetNumChildren(); i++) {
			jjtGetChild(i).interpret(state);
		}
		state.symtab = currentSymtab;
		state.productFiles.add(new OCAFile(product));
	}
}

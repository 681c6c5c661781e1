package org.renvivel.oca.parser;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.renvivel.oca.backend.AssociationBlock;
import org.renvivel.oca.fits.OCAFile;

/**
 * AST class for SELECT EXECUTE statements, the organisation rules. Grammar:
 * 
 * SelectExecuteStatement := "select" Execute "from" "inputFiles" "where" Expression
 * ["group" "by" Name ("," Name)*] ";"
 * 
 * The input files for which the condition holds are grouped by equal values of the group-by
 * keywords (an absent keyword counts as one value of its own); each group, in the order of its
 * first file, gives one association block whose action is that of the Execute child.
 */
public class ASTSelectExecuteStatement extends SimpleNode {

	// The keywords whose values group the selected files, set by the parser:
	public Vector<String> groupKeywords = new Vector<String>();

	public ASTSelectExecuteStatement(int id) {
		super(id);
	}

	public ASTSelectExecuteStatement(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTSelectExecuteStatement.class);

	/* Evaluation rules and control: */

	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		// LinkedHashMap keeps groups in the order of their first file. Vector keys compare element
		// by element, so equal value lists share a group, and a missing keyword (null) matches
		// other nulls. With no group keywords, every selected file falls into one group.
		LinkedHashMap<Vector<Object>, Vector<OCAFile>> groups = new LinkedHashMap<Vector<Object>, Vector<OCAFile>>();
		for (int i = 0; i < state.globInputFiles.size(); i++) {
			state.symtab = (Hashtable) state.globInputFiles.get(i);
			// The file is its own exemplar here:
			state.inputFileSymtab = state.symtab;
			// Child 1 is the condition and child 0 the Execute. All files are tested before any
			// block is made.
			jjtGetChild(1).interpret(state);
			if (popCondition(state, "select execute")) {
				Vector<Object> groupValues = new Vector<Object>();
				for (int k = 0; k < groupKeywords.size(); k++) {
					groupValues.add(state.symtab.get(groupKeywords.get(k)));
				}
				if (!groups.containsKey(groupValues)) {
					groups.put(groupValues, new Vector<OCAFile>());
				}
				// inputOCAFiles must be in the same order as globInputFiles, since index i picks
				// the file.
				groups.get(groupValues).add(state.inputOCAFiles[i]);
			}
		}
		Iterator<Vector<OCAFile>> it = groups.values().iterator();
		while (it.hasNext()) {
			Vector<OCAFile> group = it.next();
			AssociationBlock ab = new AssociationBlock();
			ab.setInputFiles(group.toArray(new OCAFile[group.size()]));
			ab.setMatchKeywords(groupKeywords.toArray(new String[groupKeywords.size()]));
			// Set before the Execute child runs, because that child sets its action on this block.
			state.associationBlock = ab;
			// The Execute child sets the action:
			jjtGetChild(0).interpret(state);
			state.associationBlocks.add(ab);
		}
		logger.debug(getNodeLocationString() + groups.size() + " association block(s) made.");
	}
}

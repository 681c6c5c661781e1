package org.renvivel.oca.parser;

import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.renvivel.oca.backend.AssociationBlock;
import org.renvivel.oca.fits.OCAFile;

/**
 * AST class for a whole rule set, the root of the syntax tree. Grammar:
 * 
 * Start := (IfStatement | SelectExecuteStatement | ActionRule)* EOF
 * 
 * The rule set is applied in three steps: classify (the if statements), organize (the select
 * execute statements) and associate (the action rules).
 */
public class ASTStart extends SimpleNode {

	public ASTStart(int id) {
		super(id);
	}

	public ASTStart(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTStart.class);

	/**
	 * @return the header keywords the rule set reads, sorted, so that the file factory reads them
	 */
	public String[] getRequestedData() {
		logger.trace("getRequestedData() called.");
		TreeSet<String> keywords = getKeywordCorpus();
		return keywords.toArray(new String[keywords.size()]);
	}

	/**
	 * @return the keywords the rule set reads: those of the expressions (of the current file and
	 *         of inputFile), the group-by and the order-by keywords
	 */
	public TreeSet<String> getKeywordCorpus() {
		logger.trace("getKeywordCorpus() called.");
		TreeSet<String> keywords = new TreeSet<String>();
		// The meta keyword set is a throwaway here.
		collectKeywords(this, keywords, new TreeSet<String>());
		return keywords;
	}

	/**
	 * @return the meta keywords the classification rules set
	 */
	public TreeSet<String> getMetaKeywordCorpus() {
		logger.trace("getMetaKeywordCorpus() called.");
		TreeSet<String> metaKeywords = new TreeSet<String>();
		// The keyword set is a throwaway here.
		collectKeywords(this, new TreeSet<String>(), metaKeywords);
		return metaKeywords;
	}

	/**
	 * Adds the keywords read under node to keywords and the meta keywords set there to
	 * metaKeywords.
	 */
	private static void collectKeywords(Node node, TreeSet<String> keywords, TreeSet<String> metaKeywords) {
		// A node adds at most one entry, but its children are always visited after it.
		if (node instanceof ASTKeyword) {
			keywords.add(((ASTKeyword) node).name);
		} else if (node instanceof ASTInputFileKeyword) {
			keywords.add(((ASTInputFileKeyword) node).name);
		} else if (node instanceof ASTSelectExecuteStatement) {
			keywords.addAll(((ASTSelectExecuteStatement) node).groupKeywords);
		} else if (node instanceof ASTSelectAssociateStatement) {
			keywords.add(((ASTSelectAssociateStatement) node).orderKeyword);
		} else if (node instanceof ASTMetaKeyword) {
			metaKeywords.add(((ASTMetaKeyword) node).name);
		}
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			collectKeywords(node.jjtGetChild(i), keywords, metaKeywords);
		}
	}

	/* Evaluation rules and control: */

	/**
	 * Evaluates the if statements in order on the file of state.
	 */
	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		// Only if statements run here, in source order, so a meta keyword set by one rule is seen
		// by later rules.
		for (int i = 0; i < jjtGetNumChildren(); i++) {
			if (jjtGetChild(i) instanceof ASTIfStatement) {
				jjtGetChild(i).interpret(state);
			}
		}
	}

	/**
	 * Runs the classification rules over each file in turn. Each meta keyword definition sets a
	 * meta card on the file, which the following rules see.
	 * 
	 * @param files the files to classify
	 * @return the same files
	 * @throws InterpretationException if a rule cannot be evaluated
	 */
	public OCAFile[] classify(OCAFile[] files) throws InterpretationException {
		logger.trace("classify() called.");
		for (int i = 0; i < files.length; i++) {
			// A fresh state per file keeps the stack and flags from carrying over between files.
			OCAState state = new OCAState();
			state.ocaFile = files[i];
			state.symtab = files[i].getSymbolTable();
			// The file is its own exemplar here:
			state.inputFileSymtab = state.symtab;
			interpret(state);
		}
		return files;
	}

	/**
	 * Runs the select execute statements over the files.
	 * 
	 * @param files the input files
	 * @return one association block per group of selected files, with its action and input
	 *         files, in the order of the statements
	 * @throws InterpretationException if a rule cannot be evaluated
	 */
	public AssociationBlock[] organize(OCAFile[] files) throws InterpretationException {
		logger.trace("organize() called.");
		// One state is shared by all select execute statements, so associationBlocks collects
		// their blocks in statement order.
		OCAState state = new OCAState();
		state.inputOCAFiles = files;
		state.globInputFiles = symbolTables(files);
		for (int i = 0; i < jjtGetNumChildren(); i++) {
			if (jjtGetChild(i) instanceof ASTSelectExecuteStatement) {
				jjtGetChild(i).interpret(state);
			}
		}
		return state.associationBlocks.toArray(new AssociationBlock[state.associationBlocks.size()]);
	}

	/**
	 * Runs for each association block the action rule of its action, with the block's exemplar as
	 * inputFile; the exemplar's symbol table also holds the block's modified MJD-OBS as
	 * MJD-OBS.MOD. Sets the block's selection blocks, associated files, recipe and parameters and
	 * product files, and marks it invalid when a select statement found fewer than minRet files
	 * or there is no rule for its action.
	 * 
	 * @param associationBlocks the blocks organize made
	 * @param inputFiles the files select statements on inputFiles choose from
	 * @param calibrationFiles the files select statements on calibFiles choose from
	 * @return the same blocks
	 * @throws InterpretationException if a rule cannot be evaluated
	 */
	public AssociationBlock[] associate(AssociationBlock[] associationBlocks, OCAFile[] inputFiles, OCAFile[] calibrationFiles) throws InterpretationException {
		logger.trace("associate() called.");
		Vector inputSymtabs = symbolTables(inputFiles);
		Vector calibSymtabs = symbolTables(calibrationFiles);
		for (int i = 0; i < associationBlocks.length; i++) {
			AssociationBlock ab = associationBlocks[i];
			ASTActionRule actionRule = null;
			// There is no break, so if several action rules share a name, the last one wins.
			for (int k = 0; k < jjtGetNumChildren(); k++) {
				if (jjtGetChild(k) instanceof ASTActionRule && ((ASTActionRule) jjtGetChild(k)).name.equals(ab.getAction())) {
					actionRule = (ASTActionRule) jjtGetChild(k);
				}
			}
			if (actionRule == null) {
				logger.error("No action rule for action " + ab.getAction() + "; association block " + (i + 1) + " is invalid.");
				ab.setValid(false);
				continue;
			}
			// A fresh state per block starts minRet, maxRet, associatedFiles, productFiles and the
			// selection blocks anew.
			OCAState state = new OCAState();
			state.globInputFiles = inputSymtabs;
			state.globCalibFiles = calibSymtabs;
			state.associationBlock = ab;
			state.inputFileSymtab = ab.getExemplar().getSymbolTable();
			// Any failure here is only logged. Select statements then fall back to MJD-OBS and
			// then to 0.
			try {
				state.inputFileSymtab.put("MJD-OBS.MOD", ab.getModifiedMjdObs());
			} catch (Exception e) {
				logger.warn("No modified MJD-OBS for association block " + (i + 1) + ": " + e.getMessage());
			}
			actionRule.interpret(state);

			ab.setSelectionBlocks(state.getSelectionBlocks());
			OCAFile[] associatedFiles = new OCAFile[state.associatedFiles.size()];
			for (int k = 0; k < associatedFiles.length; k++) {
				associatedFiles[k] = new OCAFile((Hashtable) state.associatedFiles.get(k));
			}
			ab.setAssociatedFiles(associatedFiles);
			ab.setProductFiles(state.productFiles.toArray(new OCAFile[state.productFiles.size()]));
			// This only ever clears validity, so a block already invalid stays invalid.
			if (!state.isABValid) {
				ab.setValid(false);
			}
		}
		return associationBlocks;
	}

	/**
	 * @return the symbol tables of the files, in order
	 */
	private static Vector symbolTables(OCAFile[] files) {
		// Entries are in file order, so index i still matches files[i].
		Vector symtabs = new Vector();
		for (int i = 0; i < files.length; i++) {
			symtabs.add(files[i].getSymbolTable());
		}
		return symtabs;
	}
}

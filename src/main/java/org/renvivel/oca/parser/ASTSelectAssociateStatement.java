package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.renvivel.oca.backend.SelectionBlock;
import org.renvivel.oca.fits.OCAFile;

/**
 * AST class for SELECT ASSOCIATE statements.
 * 
 */
public class ASTSelectAssociateStatement extends SimpleNode {

	static final String DISTANCE = "DISTANCE";

	public String dataSource;
	public String alias;
	// The keyword that should be used to compute distances between input file and
	// associated files:
	public String orderKeyword = "MJD-OBS";

	public ASTSelectAssociateStatement(int id) {
		super(id);
	}

	public ASTSelectAssociateStatement(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTSelectAssociateStatement.class);

	/**
	 * The private class CalibFileComparator compares two calib file entry
	 * according to their distance (stored under the key DISTANCE) to the
	 * input file.
	 */
	private class CalibFileComparator implements Comparator {

		/**
		 * Every entry that interpret adds to the list gets a BigDecimal under DISTANCE, so these
		 * casts hold. Ascending order puts the closest file first.
		 */
		public int compare(Object first, Object second) {
			Object x = ((Hashtable) first).get(DISTANCE);
			Object y = ((Hashtable) second).get(DISTANCE);
			return ((BigDecimal) x).compareTo((BigDecimal) y);
		}
	}

	/* Evaluation rules and control: */

	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		// A vector to hold all files that satisfy the condition:
		Vector selectedFiles = new Vector();
		Vector associationDatabase = null;
		// dataSource must not be null. Any value other than "calibFiles" selects the input files.
		if (dataSource.equals("calibFiles")) {
			associationDatabase = state.globCalibFiles;
		} else {
			// for any other dataSource
			associationDatabase = state.globInputFiles;
		}
		// The order keyword value of the input file:
		BigDecimal inputFileOrderKeyword = null;
		// For MJD-OBS the lookup order is MJD-OBS.MOD, then MJD-OBS, then 0. A fallback of 0 makes
		// every distance equal the candidate's own absolute value.
		if (orderKeyword.equals("MJD-OBS")) {
			// Look for the modified MJD in the exemplar file
			inputFileOrderKeyword = (BigDecimal) state.inputFileSymtab.get("MJD-OBS.MOD");
			if (inputFileOrderKeyword == null) {
				logger.warn("Modified MJD-OBS is not available in exemplar file " + state.inputFileSymtab.get("FILENAME"));
				inputFileOrderKeyword = (BigDecimal) state.inputFileSymtab.get("MJD-OBS");
				if (inputFileOrderKeyword == null) {
					logger.error("MJD-OBS is not available in exemplar file " + state.inputFileSymtab.get("FILENAME"));
					inputFileOrderKeyword = new BigDecimal(0.);
				}
			}
		} else {
			inputFileOrderKeyword = (BigDecimal) state.inputFileSymtab.get(orderKeyword);
			if (inputFileOrderKeyword == null) {
				logger.error(orderKeyword + " is not available in exemplar file " + state.inputFileSymtab.get("FILENAME"));
				inputFileOrderKeyword = new BigDecimal(0.);
			}
		}

		Iterator it = associationDatabase.iterator();
		while (it.hasNext()) {
			// state.symtab is replaced for each candidate and still holds the last one after the
			// loop.
			state.symtab = (Hashtable) it.next();
			jjtGetChild(0).interpret(state);
			// The condition child pushes one Boolean, and this reads and pops it. Any other value
			// type causes a ClassCastException.
			if (((Boolean) state.stack[state.top--]).booleanValue()) {
				// Conditional value is true: add a clone of current symtab to the vector:
				Hashtable selectedFile = new Hashtable(state.symtab);
				selectedFile.put("ALIAS", alias);
				BigDecimal calibFileOrderKeyword = null;
				// A missing value (get returns null) or a non-BigDecimal value counts as 0.
				Object orderKeywordValue = selectedFile.get(orderKeyword);
				if (orderKeywordValue instanceof BigDecimal) {
					calibFileOrderKeyword = (BigDecimal) orderKeywordValue;
				} else {
					calibFileOrderKeyword = new BigDecimal(0.);
					logger.debug("Null " + orderKeyword + " in calib file " + selectedFile.get("FILENAME"));
				}
				// Compute the distance to the input file:
				logger.debug("inputFileMjdObs=" + inputFileOrderKeyword + " calibFileMjdObs=" + calibFileOrderKeyword);
				// Example: a candidate at 55000.75 and an input at 55000.25 give a distance of
				// 0.50.
				BigDecimal mjdDistance = calibFileOrderKeyword.subtract(inputFileOrderKeyword).abs();
				selectedFile.put(DISTANCE, mjdDistance);
				selectedFiles.add(selectedFile);
			}
		}

		// Create OCAFile-s out of the hashes found:
		OCAFile[] ocaFiles = new OCAFile[selectedFiles.size()];
		// This array is built before truncation, so the SelectionBlock receives every match. Only
		// associatedFiles gets the truncated list.
		for (int i = 0; i < selectedFiles.size(); i++) {
			ocaFiles[i] = new OCAFile((Hashtable) selectedFiles.get(i));
		}

		SelectionBlock sb = new SelectionBlock(alias, state.minRet, state.maxRet, ocaFiles);
		// Add this SelectionBlock to global storage to keep track of it:
		state.getSelectionBlocks().add(sb);

		// Truncate the output vector in case the number of returned elements is larger
		// than MAX_RET:
		Integer retCount = new Integer(selectedFiles.size());
		// Too few matches invalidate the action block, but the matches are still added to
		// associatedFiles below.
		if (retCount.compareTo(state.minRet) < 0) {
			StringBuffer msg = new StringBuffer();
			msg.append("Could not find enough products of type " + alias);
			msg.append(" for " + state.inputFileSymtab.get("FILENAME") + ".");
			msg.append(" Requested " + state.minRet + ". Found " + retCount + ".");
			logger.warn(msg);
			// Since there have not been enough elements in the selection, the whole action
			// block for this input file is invalid:
			state.isABValid = false;
		} else if (retCount.compareTo(state.maxRet) > 0) {
			StringBuffer msg = new StringBuffer();
			msg.append("Discarding " + (retCount - state.maxRet) + " surplus products of type " + alias + " for " + state.inputFileSymtab.get("FILENAME") + ".");
			logger.debug(msg);
			// Sort by distance to keep the closest files:
			Collections.sort(selectedFiles, new CalibFileComparator());
			selectedFiles.setSize(state.maxRet);
		}

		// Reset temporary minRet and maxRet variables to default values:
		state.associatedFiles.addAll(selectedFiles);
		// These must be reset after their last use here, so that the next statement starts from 1
		// unless it sets them itself.
		state.minRet = new Integer(1);
		state.maxRet = new Integer(1);

	}

}

package org.renvivel.oca.parser;

import java.util.Hashtable;
import java.util.Vector;

import org.renvivel.oca.backend.AssociationBlock;
import org.renvivel.oca.backend.SelectionBlock;
import org.renvivel.oca.fits.OCAFile;

/**
 * The state of one evaluation of a rule set: the value stack the expression nodes work on, the
 * symbol tables the keywords are read from, and what the statements collect.
 */
public class OCAState {

	/** The value stack; an expression pushes its value with stack[++top] = value. */
	public Object[] stack = new Object[256];
	/** The index of the top value of the stack; -1 when the stack is empty. */
	public int top = -1;
	/** The symbol table of the current file, which keywords are read from. */
	public Hashtable symtab;
	/** The symbol table of the association block's exemplar, which inputFile keywords read. */
	public Hashtable inputFileSymtab;
	/** The symbol tables of the input files. */
	public Vector globInputFiles = new Vector();
	/** The symbol tables of the calibration files. */
	public Vector globCalibFiles = new Vector();
	/** The symbol tables of the files associated by the select statements of an action. */
	public Vector associatedFiles = new Vector();
	/** The number of files the next select statement must find at least. */
	public Integer minRet = Integer.valueOf(1);
	/** The number of files the next select statement keeps at most. */
	public Integer maxRet = Integer.valueOf(1);
	/** False once a select statement found fewer than minRet files. */
	public boolean isABValid = true;
	/** The file being classified, which meta keyword definitions set their cards on. */
	public OCAFile ocaFile;
	/** The input files behind globInputFiles, in the same order. */
	public OCAFile[] inputOCAFiles = new OCAFile[0];
	/** The association block being organised or associated. */
	public AssociationBlock associationBlock;
	/** The association blocks made by select execute statements. */
	public Vector<AssociationBlock> associationBlocks = new Vector<AssociationBlock>();
	/** The product files made by the product statements of an action. */
	public Vector<OCAFile> productFiles = new Vector<OCAFile>();

	/**
	 * The getter returns this vector itself. ASTSelectAssociateStatement adds to it and ASTStart
	 * hands it to the block, and associate makes a new state per block so blocks never share it.
	 */
	private Vector<SelectionBlock> selectionBlocks = new Vector<SelectionBlock>();

	/**
	 * @return the selection blocks made by the select statements of an action, in order
	 */
	public Vector<SelectionBlock> getSelectionBlocks() {
		// Callers may add to the returned vector.
		return selectionBlocks;
	}
}

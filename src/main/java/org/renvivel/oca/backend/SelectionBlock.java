package org.renvivel.oca.backend;

import org.renvivel.oca.fits.OCAFile;

/**
 * The files one select statement of an action found for an association block, under the
 * statement's alias (i.e. the association type: BIAS, FLAT, ...).
 */
public class SelectionBlock {

	private final String alias;
	private final int minRet;
	private final int maxRet;
	private final OCAFile[] selectedFiles;

	/**
	 * @param alias the alias of the select statement
	 * @param minRet the number of files the statement had to find at least
	 * @param maxRet the number of files the statement kept at most
	 * @param files all files the statement found
	 */
	public SelectionBlock(String alias, int minRet, int maxRet, OCAFile[] files) {
		this.alias = alias;
		this.minRet = minRet;
		this.maxRet = maxRet;
		// The array is kept as passed, not copied, so later changes by the caller show through
		// getSelectedFiles.
		this.selectedFiles = files;
	}

	/**
	 * @return the alias of the select statement
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * @return all files the select statement found
	 */
	public OCAFile[] getSelectedFiles() {
		// Returns the stored array itself, so a caller that changes it changes this block.
		return selectedFiles;
	}
}

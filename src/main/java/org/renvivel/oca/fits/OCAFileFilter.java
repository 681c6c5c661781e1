package org.renvivel.oca.fits;

/**
 * Decides which of the files OCAFileFactory has read are handed out; the rejected ones go to the
 * skipped list.
 */
public interface OCAFileFilter
{
	/**
	 * @param file a file read by OCAFileFactory, with its LINKNAME and FILENAME meta cards set
	 * @return true if the file is to be used
	 */
	boolean filter(OCAFile file);
}

package org.renvivel.oca.fits;

import org.apache.log4j.Logger;

/**
 * The filter that accepts every file OCAFileFactory could read.
 */
public class DefaultFileFilter
	implements OCAFileFilter
{
	static Logger logger = Logger.getLogger(DefaultFileFilter.class);
	private static final String classLogName = "DefaultFileFilter";

	/**
	 * @param file a file read by OCAFileFactory
	 * @return always true
	 */
	public boolean filter(OCAFile file)
	{
		logger.trace(classLogName + "::filter() called.");
		// The argument is never read, so even null is accepted.
		return true;
	}
}

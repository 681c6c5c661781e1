package org.renvivel.oca.fits;

/**
 * Thrown when an OCAFile has no card for a keyword.
 */
public class KeywordNotFoundException
	extends Exception
{
	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detail message
	 */
	public KeywordNotFoundException(String message)
	{
		super(message);
	}

	/**
	 * @param message the detail message
	 * @param cause the exception that caused this one
	 */
	public KeywordNotFoundException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

package org.renvivel.oca.fits;

/**
 * Thrown when a file cannot be opened or read by a DataTransportFormatHandler.
 */
public class FileHandlerException
	extends Exception
{
	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the fields of the class
	 * stay the same.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detail message
	 */
	public FileHandlerException(String message)
	{
		super(message);
	}

	/**
	 * @param message the detail message
	 * @param cause the exception that caused this one
	 */
	public FileHandlerException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

package org.renvivel.oca.fits;

/**
 * Thrown when the card of a keyword in an OCAFile has no usable value (undefined or untyped).
 */
public class UndefinedValueException
	extends Exception
{
	/**
	 * Fixed id so serialized instances stay compatible when the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detail message
	 */
	public UndefinedValueException(String message)
	{
		super(message);
	}

	/**
	 * @param message the detail message
	 * @param cause the exception that caused this one
	 */
	public UndefinedValueException(String message, Throwable cause)
	{
		// Keeps the underlying failure as the cause.
		super(message, cause);
	}
}

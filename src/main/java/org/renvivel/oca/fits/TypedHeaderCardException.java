package org.renvivel.oca.fits;

/**
 * Thrown when a header card cannot be converted into a TypedHeaderCard, or a header holds a duplicated keyword that is not allowed.
 */
public class TypedHeaderCardException
	extends Exception
{
	/**
	 * Exception is serializable; a fixed id keeps serialized instances readable when this class is
	 * recompiled.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detail message
	 */
	public TypedHeaderCardException(String message)
	{
		super(message);
	}

	/**
	 * @param message the detail message
	 * @param cause the exception that caused this one
	 */
	public TypedHeaderCardException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

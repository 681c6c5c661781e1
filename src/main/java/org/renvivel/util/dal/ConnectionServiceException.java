package org.renvivel.util.dal;

/**
 * Raised by {@link SybaseConnectionService} when a connection cannot be opened, used or closed,
 * or when a single statement fails.
 */
public class ConnectionServiceException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the reason of the failure
	 * @param cause the exception that caused it
	 */
	public ConnectionServiceException(String message, Throwable cause)
	{
		// The cause keeps the underlying exception, such as an SQLException with its SQL state,
		// reachable to callers.
		super(message, cause);
	}
}

package org.renvivel.util.dal;

/**
 * Raised by a data access object when keywords or other data cannot be read from or written to
 * their store. It stands for every kind of failure of the store (database, file, external
 * command).
 */
public class DAOException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the reason of the failure
	 */
	public DAOException(String message)
	{
		// It carries no cause, so the message alone must describe the failure of the store.
		super(message);
	}
}

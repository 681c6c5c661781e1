package org.renvivel.oca.backend;

/**
 * Thrown by an {@link ABVisitor} that cannot handle an association block.
 */
public class ABVisitorException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the cause so the underlying failure stays in the stack trace.
	 */
	public ABVisitorException(String message, Throwable cause) {
		super(message, cause);
	}
}

package org.renvivel.oca.parser;

/**
 * Thrown by an {@link OcaParserVisitor} that cannot visit a node; it propagates out of
 * jjtAccept.
 */
public class OcaVisitorException extends Exception {

	/**
	 * Fixed because the class adds no state.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The message is the only detail carried.
	 */
	public OcaVisitorException(String message) {
		super(message);
	}
}

package org.renvivel.oca.parser;

/**
 * Thrown when a rule cannot be evaluated, for example when an operator is applied to operands it
 * has no rule for. The message names the position of the rule in the rule file.
 */
public class InterpretationException extends Exception {

	/**
	 * Fixed because the class adds no state.
	 */
	private static final long serialVersionUID = 1L;

	public InterpretationException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure attached to the rule-level message.
	 */
	public InterpretationException(String message, Throwable cause) {
		super(message, cause);
	}
}

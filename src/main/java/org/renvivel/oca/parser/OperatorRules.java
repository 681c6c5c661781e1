package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.TypedHeaderCard;

/**
 * Pieces shared by the applicability rules of the expression nodes: the messages of the catch-all
 * and undefined-operand rules, the conversion of numbers for mixed-type rules and the divisor check.
 * Each node keeps its own numbered rules and calls these from their bodies.
 */
final class OperatorRules {

	private OperatorRules() {
	}

	/**
	 * Writes the operand types into the form of the expression, e.g. "%s < %s" gives
	 * "string < integer".
	 */
	private static String describe(String form, Object[] operands) {
		Object[] types = new Object[operands.length];
		for (int i = 0; i < operands.length; i++) {
			types[i] = TypedHeaderCard.findFITSTypeString(operands[i]);
		}
		// The form must hold one %s for each operand.
		return String.format(form, types);
	}

	/**
	 * The catch-all rule: logs an error naming the node's location, the operator and the operand
	 * types, and returns the exception for the rule to throw.
	 */
	static InterpretationException notApplicable(SimpleNode node, Logger logger, String operator, String form, Object... operands) {
		String errStr = node.getNodeLocationString() + "Operator '" + operator + "' may not be used for \"" + describe(form, operands) + "\".";
		logger.error(errStr);
		// Returned rather than thrown, so the rule writes "throw" and the compiler sees that the
		// rule ends there.
		return new InterpretationException(errStr);
	}

	/**
	 * The undefined-operand rule of a comparison: logs at debug level and gives false.
	 */
	static Boolean undefinedOperand(SimpleNode node, Logger logger, String operator, String form, Object... operands) {
		logger.debug(node.getNodeLocationString() + "Operator '" + operator + "' used with undefined operand: \"" + describe(form, operands) + "\".");
		return Boolean.FALSE;
	}

	/**
	 * Converts a number of either kind (BigInteger, BigDecimal) exactly to a BigDecimal, so that
	 * mixed operands can be compared and combined.
	 */
	static BigDecimal decimal(Number number) {
		if (number instanceof BigDecimal) {
			return (BigDecimal) number;
		}
		if (number instanceof BigInteger) {
			return new BigDecimal((BigInteger) number);
		}
		// Other Number kinds go through their decimal text, so a Double 0.1 gives exactly 0.1. A
		// Double NaN or infinity makes this constructor throw NumberFormatException.
		return new BigDecimal(number.toString());
	}

	/**
	 * Throws an InterpretationException naming the node's location if the divisor is zero.
	 */
	static void checkDivisor(SimpleNode node, Logger logger, String operator, Number divisor) throws InterpretationException {
		// signum() rather than equals(BigDecimal.ZERO), since BigDecimal equality counts the
		// scale: 0.00 does not equal 0, but its signum is 0.
		if (decimal(divisor).signum() == 0) {
			String errStr = node.getNodeLocationString() + "Operator '" + operator + "' used with a zero divisor.";
			logger.error(errStr);
			throw new InterpretationException(errStr);
		}
	}
}

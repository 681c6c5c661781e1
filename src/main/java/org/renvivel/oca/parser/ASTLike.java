package org.renvivel.oca.parser;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.UndefinedFITSValue;

/**
 * AST class for SQL pattern matching. Grammar:
 * 
 * Like := Term "like" Term
 * 
 * The right operand is the pattern: "%" stands for any sequence of characters (also none), "_"
 * for exactly one character, every other character for itself. The whole string must match, case
 * sensitively: "FLAT,SKY" like "FLAT%" is true, "FLAT" like "F_T" is false.
 * 
 */
public class ASTLike extends SimpleNode {

	public int precedence() {return 30;}

	public ASTLike(int id) {
		super(id);
	}

	public ASTLike(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTLike.class);

	/* Applicability rules: */

	/* 1. Term "like" Term: */
	// 1.1. Term(Object) like Term(Object) -> Error, may not be applied here
	Object like(Object obj1, Object obj2) throws InterpretationException {
		throw OperatorRules.notApplicable(this, logger, "like", "%s like %s", obj1, obj2);
	}

	// 1.2. Term(Object) like Term(undefined) -> false, uses undefined
	Boolean like(Object obj1, UndefinedFITSValue ufv) {
		return OperatorRules.undefinedOperand(this, logger, "like", "%s like %s", obj1, ufv);
	}

	// 1.3. Term(undefined) like Term(Object) -> false, uses undefined
	Boolean like(UndefinedFITSValue ufv, Object obj1) {
		return OperatorRules.undefinedOperand(this, logger, "like", "%s like %s", ufv, obj1);
	}

	// 1.4. Term(String) like Term(String) -> Boolean, SQL wildcard match
	Boolean like(String str1, String str2) {
		// The right operand is the pattern. DOTALL lets "%" and "_" match line terminators too,
		// and matches() requires the whole left string to match.
		return Boolean.valueOf(Pattern.compile(toRegex(str2), Pattern.DOTALL).matcher(str1).matches());
	}

	/**
	 * Translates an SQL pattern into a regular expression: "%" becomes ".*", "_" becomes ".", and
	 * the text between them is quoted.
	 */
	static String toRegex(String sqlPattern) {
		// "F_T%" gives \QF\E.\QT\E.* here. An empty pattern gives an empty regex, which matches
		// only the empty string.
		StringBuilder regex = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (char c : sqlPattern.toCharArray()) {
			// There is no escape character, so a "%" or "_" in the pattern is always a wildcard.
			if (c == '%' || c == '_') {
				if (literal.length() > 0) {
					// Quoting the pending literal run keeps characters such as "." or "(" matching
					// only themselves.
					regex.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				regex.append(c == '%' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		// This flushes the text after the last wildcard, or the whole pattern when it has none.
		if (literal.length() > 0) {
			regex.append(Pattern.quote(literal.toString()));
		}
		return regex.toString();
	}

	/* Evaluation rules and control: */

	/* 1. Term "like" Term: */
	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		jjtGetChild(0).interpret(state);
		jjtGetChild(1).interpret(state);
		// Interpret using dispatcher method:
		state.stack[--state.top] = dispatch(this.getClass(), "like", new Object[] { state.stack[state.top], state.stack[state.top + 1] });
	}

}

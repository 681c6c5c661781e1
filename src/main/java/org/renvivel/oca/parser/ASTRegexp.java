package org.renvivel.oca.parser;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;

/**
 * AST class for regular expressions. Grammar:
 * 
 * Regexp := Term "regexp" Term
 * 
 */
public class ASTRegexp extends SimpleNode {

	public int precedence() {return 30;}

	public ASTRegexp(int id) {
		super(id);
	}

	public ASTRegexp(OcaParser p, int id) {
		super(p, id);
	}

	/**
	 * Overload resolution happens at compile time on the static type of this, so the call always
	 * reaches visit(ASTRegexp, ...) and never the SimpleNode overload.
	 */
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTRegexp.class);

	/* Applicability rules: */

	/* 1. Term "regexp" Term: */
	// 1.1. Term(Object) regexp Term(Object) -> Error, may not be applied here
	Object regexp(Object obj1, Object obj2) throws InterpretationException {
		// Catch-all rule for operand pairs without a more specific overload: it always logs an
		// error and throws.
		String errStr = getNodeLocationString() + "Operator 'regexp' may not be used for " + "\"" + TypedHeaderCard.findFITSTypeString(obj1) + " regexp " + TypedHeaderCard.findFITSTypeString(obj2)
				+ "\".";
		logger.error(errStr);
		throw new InterpretationException(errStr);
	}

	// 1.2. Term(Object) regexp Term(undefined) -> false, uses undefined
	Boolean regexp(Object obj1, UndefinedFITSValue ufv) {
		String warnStr = getNodeLocationString() + "Operator 'regexp' used with undefined operand: " + "\"" + TypedHeaderCard.findFITSTypeString(obj1) + " regexp "
				+ TypedHeaderCard.findFITSTypeString(ufv) + "\".";
		logger.debug(warnStr);
		// An undefined operand on either side gives false, not an error, and is logged only at
		// debug level.
		return new Boolean(false);
	}

	// 1.3. Term(undefined) regexp Term(Object) -> false, uses undefined
	Boolean regexp(UndefinedFITSValue ufv, Object obj2) {
		String warnStr = getNodeLocationString() + "Operator 'regexp' used with undefined operand: " + "\"" + TypedHeaderCard.findFITSTypeString(ufv) + " regexp " + TypedHeaderCard.findFITSTypeString(obj2)
				+ "\".";
		logger.debug(warnStr);
		return new Boolean(false);
	}

	// 1.4. Term(String) regexp Term(String) -> regular expression match with matches
	Boolean regexp(String str1, String str2) {
		// The right operand is the pattern, and String.matches must match the whole string: "ABC"
		// regexp "A.*" is true, "ABC" regexp "B" is false. A malformed pattern throws
		// PatternSyntaxException.
		return new Boolean(str1.matches(str2));
	}

	/* Evaluation rules and control: */

	/* 1. Term "regexp" Term: */
	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		jjtGetChild(0).interpret(state);
		// The left child must be evaluated first. Its result then sits one slot below the right
		// one, and the dispatch below reads them in that order.
		jjtGetChild(1).interpret(state);
		// Interpret using dispatcher method:
		state.stack[--state.top] = dispatch(this.getClass(), "regexp", new Object[] { state.stack[state.top], state.stack[state.top + 1] });
	}

}

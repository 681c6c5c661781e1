package org.renvivel.oca.parser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.TypedHeaderCard;

/**
 * Base class of all nodes of the OCA rule syntax tree. Besides the tree machinery it offers the
 * evaluation support shared by the node classes: the position of the node in the rule file and
 * the dispatcher that chooses an operator's rule by the runtime types of its operands.
 */
public class SimpleNode implements Node {

	protected Node parent;
	protected Node[] children;
	protected int id;
	protected OcaParser parser;
	/**
	 * Position in the rule file of the first token of this node (the operator of a binary
	 * operation); 0 when the node was not made by the parser.
	 */
	protected int line;
	protected int column;

	static Logger logger = Logger.getLogger(SimpleNode.class);

	public SimpleNode(int i) {
		id = i;
	}

	public SimpleNode(OcaParser p, int i) {
		this(i);
		parser = p;
	}

	public void jjtOpen() {
	}

	public void jjtClose() {
	}

	public void jjtSetParent(Node n) {
		parent = n;
	}

	public Node jjtGetParent() {
		return parent;
	}

	public void jjtAddChild(Node n, int i) {
		if (children == null) {
			// The array grows only to i + 1. Slots below i that are not yet filled stay null, and
			// they still count in jjtGetNumChildren().
			children = new Node[i + 1];
		} else if (i >= children.length) {
			Node c[] = new Node[i + 1];
			System.arraycopy(children, 0, c, 0, children.length);
			children = c;
		}
		children[i] = n;
	}

	public Node jjtGetChild(int i) {
		return children[i];
	}

	public int jjtGetNumChildren() {
		return (children == null) ? 0 : children.length;
	}

	/** Accepts the visitor. */
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	/**
	 * The precedence of the operator of this node; higher binds tighter. Leaves and statements
	 * bind tightest.
	 */
	public int precedence() {
		return 100;
	}

	/**
	 * Records the rule file position of this node; the parser calls it when it opens the node.
	 */
	void setLocation(int line, int column) {
		this.line = line;
		this.column = column;
	}

	/**
	 * @return the rule file position of this node as a message prefix, e.g.
	 *         "[line 3, column 7] ".
	 */
	public String getNodeLocationString() {
		return "[line " + line + ", column " + column + "] ";
	}

	/**
	 * Evaluates the children of this node in order. Node classes with their own evaluation rules
	 * override this.
	 */
	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		for (int i = 0; i < jjtGetNumChildren(); i++) {
			jjtGetChild(i).interpret(state);
		}
	}

	/**
	 * Pops the value a condition left on the stack.
	 * 
	 * @param statement the statement the condition belongs to, for the message
	 * @return the value of the condition
	 * @throws InterpretationException if the value is not Boolean
	 */
	protected boolean popCondition(OCAState state, String statement) throws InterpretationException {
		// top is lowered before the check, so the value is off the stack even when the exception
		// is thrown.
		Object condition = state.stack[state.top--];
		if (!(condition instanceof Boolean)) {
			String errStr = getNodeLocationString() + "The condition of '" + statement + "' is " + TypedHeaderCard.findFITSTypeString(condition) + ", not boolean.";
			logger.error(errStr);
			throw new InterpretationException(errStr);
		}
		return ((Boolean) condition).booleanValue();
	}

	/**
	 * Calls on this node the most specific non-static method of class c (or of its superclasses)
	 * named methodName that applies to the runtime classes of args. Where two applicable methods
	 * are each more specific in a different operand, the one more specific in the leftmost such
	 * operand is taken.
	 * 
	 * @return the result of the method
	 * @throws InterpretationException if no method applies, or the method throws; an
	 *             InterpretationException of the method is passed on as it is
	 */
	protected Object dispatch(Class c, String methodName, Object[] args) throws InterpretationException {
		logger.trace("dispatch() called.");
		Vector<Method> applicable = new Vector<Method>();
		// Subclasses are searched before their superclasses. So a rule declared again with the
		// same parameter types in a subclass is found first, and the superclass copy is skipped.
		for (Class k = c; k != null; k = k.getSuperclass()) {
			Method[] methods = k.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				Method m = methods[i];
				// Static and synthetic methods (such as bridge methods) are left out, so only the
				// declared instance rules compete.
				if (!m.getName().equals(methodName) || Modifier.isStatic(m.getModifiers()) || m.isSynthetic() || !appliesTo(m, args)) {
					continue;
				}
				// A method overridden in a subclass was already found there:
				boolean overridden = false;
				for (int j = 0; j < applicable.size(); j++) {
					if (java.util.Arrays.equals(applicable.get(j).getParameterTypes(), m.getParameterTypes())) {
						overridden = true;
					}
				}
				if (!overridden) {
					applicable.add(m);
				}
			}
		}
		if (applicable.isEmpty()) {
			String errStr = getNodeLocationString() + "No rule '" + methodName + "' for " + args.length + " operand(s) in " + toString() + ".";
			logger.error(errStr);
			throw new InterpretationException(errStr);
		}
		Method best = applicable.get(0);
		for (int i = 1; i < applicable.size(); i++) {
			if (isPreferred(applicable.get(i), best)) {
				best = applicable.get(i);
			}
		}
		try {
			// Lets the rules be private or protected members of the node classes.
			best.setAccessible(true);
			return best.invoke(this, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// Unwrapped so that a rule's own message, which already names the location, reaches
			// the caller unchanged. Any other exception is wrapped with the location.
			if (cause instanceof InterpretationException) {
				throw (InterpretationException) cause;
			}
			String errStr = getNodeLocationString() + "Rule '" + methodName + "' failed: " + cause;
			logger.error(errStr);
			throw new InterpretationException(errStr, cause);
		} catch (IllegalAccessException e) {
			throw new InterpretationException(getNodeLocationString() + "Rule '" + methodName + "' cannot be called: " + e.getMessage(), e);
		}
	}

	/**
	 * @return true if every argument can be passed to the corresponding parameter of m (a null
	 *         argument to any parameter of reference type)
	 */
	private static boolean appliesTo(Method m, Object[] args) {
		Class[] params = m.getParameterTypes();
		if (params.length != args.length) {
			return false;
		}
		for (int i = 0; i < params.length; i++) {
			// A null argument fits any reference parameter but no primitive one, since null cannot
			// be unboxed.
			if (args[i] == null ? params[i].isPrimitive() : !params[i].isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true if method a is to be chosen over method b: a is more specific in every
	 *         operand, or, when neither is, a is more specific in the leftmost operand where they
	 *         differ in that way
	 */
	private static boolean isPreferred(Method a, Method b) {
		Class[] pa = a.getParameterTypes();
		Class[] pb = b.getParameterTypes();
		boolean aWithinB = true;
		boolean bWithinA = true;
		for (int i = 0; i < pa.length; i++) {
			// Both arrays have args.length entries, because both methods applied to the same
			// arguments.
			aWithinB &= pb[i].isAssignableFrom(pa[i]);
			bWithinA &= pa[i].isAssignableFrom(pb[i]);
		}
		if (aWithinB != bWithinA) {
			return aWithinB;
		}
		// Example: (BigInteger, Object) against (Object, String). Neither is within the other, and
		// at operand 0 BigInteger is narrower, so the first is preferred.
		for (int i = 0; i < pa.length; i++) {
			if (pa[i] != pb[i]) {
				if (pb[i].isAssignableFrom(pa[i])) {
					return true;
				}
				if (pa[i].isAssignableFrom(pb[i])) {
					return false;
				}
			}
		}
		return false;
	}

	/** @return the name of this node type, e.g. "Regexp" */
	public String toString() {
		// id must be a valid index into the parser's node name table.
		return OcaParserTreeConstants.jjtNodeName[id];
	}
}

package org.renvivel.oca.parser;

/**
 * All nodes of the OCA rule syntax tree implement this interface. It provides the machinery the
 * parser uses to build the parent and child relationships between nodes, the visitor entry point,
 * and the evaluation entry point of the rule engine.
 */
public interface Node {

	/** Called after the node has been made the current node; child nodes can now be added to it. */
	public void jjtOpen();

	/** Called after all the child nodes have been added. */
	public void jjtClose();

	/** Informs the node of its parent. */
	public void jjtSetParent(Node n);

	/**
	 * Returns the node given to jjtSetParent. Note that interpret reads children by index, so
	 * reordering them changes what each index means.
	 */
	public Node jjtGetParent();

	/** Adds the node n as child number i of this node. */
	public void jjtAddChild(Node n, int i);

	/** Returns child number i; the children are numbered from zero, left to right. */
	public Node jjtGetChild(int i);

	/** Returns the number of children of this node. */
	public int jjtGetNumChildren();

	/** Accepts the visitor. */
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException;

	/**
	 * Evaluates this node on the given state. An expression node leaves exactly one value on the
	 * state's stack; a statement node changes the state (or the files it refers to).
	 */
	public void interpret(OCAState state) throws InterpretationException;
}

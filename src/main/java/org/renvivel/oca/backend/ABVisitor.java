package org.renvivel.oca.backend;

/**
 * A visitor of {@link AssociationBlock}s, e.g. one that writes them out.
 */
public interface ABVisitor {

	/**
	 * Visits an association block.
	 * 
	 * @param ab the association block
	 * @throws ABVisitorException if the block cannot be handled
	 */
	public void visit(AssociationBlock ab) throws ABVisitorException;
}

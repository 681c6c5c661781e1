/*
 * Declares one visit method per syntax tree node type, so an implementation can walk a parsed tree
 * with a separate handler for each node kind. A node's jjtAccept, as in ASTRegexp or
 * ASTSelectAssociateStatement, passes itself and the caller's data object to visit. The compiler
 * picks the overload from the node's static class, so each node reaches its own method. Whatever
 * visit returns becomes the result of jjtAccept, and an OcaVisitorException thrown here passes out
 * through jjtAccept unchanged.
 */
package org.renvivel.oca.parser;

public interface OcaParserVisitor {
  /**
   * Chosen when the argument's static type is only SimpleNode, so it serves as the fallback for
   * nodes that have no more specific overload.
   */
  public Object visit(SimpleNode node, Object data) throws OcaVisitorException;
  public Object visit(ASTStart node, Object data) throws OcaVisitorException;
  public Object visit(ASTIfStatement node, Object data) throws OcaVisitorException;
  public Object visit(ASTExecute node, Object data) throws OcaVisitorException;
  public Object visit(ASTSelectExecuteStatement node, Object data) throws OcaVisitorException;
  /**
   * Reached from ASTSelectAssociateStatement.jjtAccept; its dataSource, alias and orderKeyword
   * fields are public, so a visitor can read them directly.
   */
  public Object visit(ASTSelectAssociateStatement node, Object data) throws OcaVisitorException;
  public Object visit(ASTActionRule node, Object data) throws OcaVisitorException;
  public Object visit(ASTMinRet node, Object data) throws OcaVisitorException;
  public Object visit(ASTMaxRet node, Object data) throws OcaVisitorException;
  public Object visit(ASTRecipe node, Object data) throws OcaVisitorException;
  public Object visit(ASTProduct node, Object data) throws OcaVisitorException;
  public Object visit(ASTProductKeywordDefinition node, Object data) throws OcaVisitorException;
  public Object visit(ASTProductKeyword node, Object data) throws OcaVisitorException;
  public Object visit(ASTMetaKeywordDefinition node, Object data) throws OcaVisitorException;
  public Object visit(ASTMetaKeyword node, Object data) throws OcaVisitorException;
  public Object visit(ASTLogicalOr node, Object data) throws OcaVisitorException;
  public Object visit(ASTLogicalAnd node, Object data) throws OcaVisitorException;
  public Object visit(ASTLogicalNot node, Object data) throws OcaVisitorException;
  public Object visit(ASTEquals node, Object data) throws OcaVisitorException;
  public Object visit(ASTPossiblyEquals node, Object data) throws OcaVisitorException;
  public Object visit(ASTNotEquals node, Object data) throws OcaVisitorException;
  public Object visit(ASTLessThan node, Object data) throws OcaVisitorException;
  public Object visit(ASTGreaterThan node, Object data) throws OcaVisitorException;
  public Object visit(ASTLessThanOrEqual node, Object data) throws OcaVisitorException;
  public Object visit(ASTGreaterThanOrEqual node, Object data) throws OcaVisitorException;
  public Object visit(ASTLike node, Object data) throws OcaVisitorException;
  public Object visit(ASTIs node, Object data) throws OcaVisitorException;
  public Object visit(ASTBetween node, Object data) throws OcaVisitorException;
  /**
   * Reached from ASTRegexp.jjtAccept; that node's two operands are its children at indices 0 and
   * 1.
   */
  public Object visit(ASTRegexp node, Object data) throws OcaVisitorException;
  public Object visit(ASTAddition node, Object data) throws OcaVisitorException;
  public Object visit(ASTSubtraction node, Object data) throws OcaVisitorException;
  public Object visit(ASTMultiplication node, Object data) throws OcaVisitorException;
  public Object visit(ASTDivision node, Object data) throws OcaVisitorException;
  public Object visit(ASTRemainder node, Object data) throws OcaVisitorException;
  public Object visit(ASTKeyword node, Object data) throws OcaVisitorException;
  public Object visit(ASTInputFileKeyword node, Object data) throws OcaVisitorException;
  public Object visit(ASTIntConst node, Object data) throws OcaVisitorException;
  public Object visit(ASTFloatConst node, Object data) throws OcaVisitorException;
  public Object visit(ASTBooleanConst node, Object data) throws OcaVisitorException;
  public Object visit(ASTStringConst node, Object data) throws OcaVisitorException;
  /**
   * Adding a node kind needs a new overload here, and every class implementing this interface must
   * then implement it too.
   */
  public Object visit(ASTTypeConst node, Object data) throws OcaVisitorException;
}

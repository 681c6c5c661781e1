/*
 * Numbers each kind of syntax tree node and maps each number to a display name. The integer
 * constants run from 0 to 40 without gaps, and jjtNodeName holds one string per constant at the
 * index equal to its value, so turning a node id into a name is a plain array lookup. Node classes
 * such as ASTRegexp receive one of these ids through their int id constructors.
 */
package org.renvivel.oca.parser;

public interface OcaParserTreeConstants {
	/**
	 * Interface fields are implicitly static and final, so implementing classes share these ids as
	 * constants.
	 */
	public int JJTSTART = 0;
	public int JJTVOID = 1;
	public int JJTIFSTATEMENT = 2;
	public int JJTEXECUTE = 3;
	public int JJTSELECTEXECUTESTATEMENT = 4;
	public int JJTSELECTASSOCIATESTATEMENT = 5;
	public int JJTACTIONRULE = 6;
	public int JJTMINRET = 7;
	public int JJTMAXRET = 8;
	public int JJTRECIPE = 9;
	public int JJTPRODUCT = 10;
	public int JJTPRODUCTKEYWORDDEFINITION = 11;
	public int JJTPRODUCTKEYWORD = 12;
	public int JJTMETAKEYWORDDEFINITION = 13;
	public int JJTMETAKEYWORD = 14;
	public int JJTLOGICALOR = 15;
	public int JJTLOGICALAND = 16;
	public int JJTLOGICALNOT = 17;
	public int JJTEQUALS = 18;
	public int JJTPOSSIBLYEQUALS = 19;
	public int JJTNOTEQUALS = 20;
	public int JJTLESSTHAN = 21;
	public int JJTGREATERTHAN = 22;
	public int JJTLESSTHANOREQUAL = 23;
	public int JJTGREATERTHANOREQUAL = 24;
	public int JJTLIKE = 25;
	public int JJTIS = 26;
	public int JJTBETWEEN = 27;
	public int JJTREGEXP = 28;
	public int JJTADDITION = 29;
	public int JJTSUBTRACTION = 30;
	public int JJTMULTIPLICATION = 31;
	public int JJTDIVISION = 32;
	public int JJTREMAINDER = 33;
	public int JJTKEYWORD = 34;
	public int JJTINPUTFILEKEYWORD = 35;
	public int JJTINTCONST = 36;
	public int JJTFLOATCONST = 37;
	public int JJTBOOLEANCONST = 38;
	public int JJTSTRINGCONST = 39;
	public int JJTTYPECONST = 40;

	/**
	 * Names must stay in the same order as the constants, for example jjtNodeName[28] for
	 * JJTREGEXP is "Regexp"; adding a constant without a name at the same index shifts every later
	 * name.
	 */
	public String[] jjtNodeName = { "Start", "void", "IfStatement", "Execute", "SelectExecuteStatement", "SelectAssociateStatement", "ActionRule", "MinRet", "MaxRet",
			"Recipe", "Product", "ProductKeywordDefinition", "ProductKeyword", "MetaKeywordDefinition", "MetaKeyword", "LogicalOr", "LogicalAnd", "LogicalNot", "Equals",
			"PossiblyEquals", "NotEquals", "LessThan", "GreaterThan", "LessThanOrEqual", "GreaterThanOrEqual", "Like", "Is", "Between", "Regexp", "Addition",
			"Subtraction", "Multiplication", "Division", "Remainder", "Keyword", "InputFileKeyword", "IntConst", "FloatConst", "BooleanConst", "StringConst", "TypeConst", };
}

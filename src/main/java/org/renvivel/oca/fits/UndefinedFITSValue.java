package org.renvivel.oca.fits;

/**
 * The value of a keyword that is absent: a header lacks it, or nothing has set it. A comparison
 * with it is false in the rules; OCAFile.getSymbolTable() leaves such cards out.
 */
public class UndefinedFITSValue
{
}

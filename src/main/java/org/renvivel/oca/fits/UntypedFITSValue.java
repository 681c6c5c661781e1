package org.renvivel.oca.fits;

/**
 * The value of a keyword that is present but has no value: a card with an empty value field, or
 * a commentary card (COMMENT, HISTORY, blank, END).
 */
public class UntypedFITSValue
{
}

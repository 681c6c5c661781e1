package org.renvivel.oca.fits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Hashtable;

import org.junit.Test;

public class OCAFileTest
{
	/**
	 * Header and meta cards make one symbol table: short keys, meta cards win, undefined cards
	 * are left out; a file made from the table gives it back.
	 */
	@Test
	public void symbolTable() throws Exception
	{
		OCAFile file = new OCAFile(new Hashtable<String, Object>());
		// A HIERARCH key is shortened in the table, so "HIERARCH ESO DET CHIP1 Y" becomes
		// DET.CHIP1.Y. A Java int comes back as a BigInteger and a double as a BigDecimal.
		file.setCard("HIERARCH ESO DET CHIP1 Y", 1);
		file.setCard("MJD-OBS", 55000.5d);
		file.setCard("OBJECT", "header");
		// A meta card under the same key as a header card wins in the symbol table.
		file.setMetaCard("OBJECT", "meta");
		// An undefined value is left out of the table, while an untyped one is kept.
		file.setCard("GONE", new UndefinedFITSValue());
		file.setMetaCard("DO.CATG", "BIAS");
		Hashtable<String, Object> expected = new Hashtable<String, Object>();
		expected.put("DET.CHIP1.Y", BigInteger.ONE);
		expected.put("MJD-OBS", new BigDecimal("55000.5"));
		expected.put("OBJECT", "meta");
		expected.put("DO.CATG", "BIAS");
		assertEquals(expected, file.getSymbolTable());
		// A file built from the table gives the same table back, and meta keys such as DO.CATG
		// stay readable.
		OCAFile copy = new OCAFile(file.getSymbolTable());
		assertEquals(expected, copy.getSymbolTable());
		assertEquals(new BigDecimal("55000.5"), copy.getMjdObs());
		assertEquals("BIAS", copy.getDoClass());
	}

	/** getMjdObs fails on an absent and on an undefined MJD-OBS. */
	@Test
	public void mjdObsMissing() throws Exception
	{
		OCAFile file = new OCAFile(new Hashtable<String, Object>());
		try
		{
			file.getMjdObs();
			fail("absent MJD-OBS read");
		} catch (KeywordNotFoundException e)
		{
		}
		// An untyped value counts as present, so it fails with UndefinedValueException rather than
		// KeywordNotFoundException.
		file.setCard("MJD-OBS", new UntypedFITSValue());
		try
		{
			file.getMjdObs();
			fail("MJD-OBS without value read");
		} catch (UndefinedValueException e)
		{
		}
	}

	/** Cards with a key that is no keyword, a value of no known type, or null are refused. */
	@Test
	public void invalidCards()
	{
		OCAFile file = new OCAFile(new Hashtable<String, Object>());
		Object[][] cases = {{"BAD KEY!", "x"}, {"", "x"}, {"GOOD", new Object()}, {null, "x"}, {"GOOD", null}};
		for (Object[] c : cases)
		{
			try
			{
				file.setMetaCard((String) c[0], c[1]);
				fail("accepted " + c[0] + "=" + c[1]);
			} catch (IllegalArgumentException | NullPointerException e)
			{
				// A null key or value gives NullPointerException; every other refusal gives
				// IllegalArgumentException.
				assertEquals(c[0] == null || c[1] == null, e instanceof NullPointerException);
			}
		}
		// Refused cards leave nothing behind in the table.
		assertEquals(0, file.getSymbolTable().size());
	}
}

/*
 * Checks how TypedHeaderCard parses single card lines into a key, a type code, a value string and
 * a value object. It also checks how keys convert between the short dotted, HIERARCH dotted and
 * HIERARCH spaced forms, and how cards are built from Java values. The type codes seen here are 2
 * untyped, 3 string, 4 boolean, 5 integer and 6 float.
 */
package org.renvivel.oca.fits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.Test;

public class TypedHeaderCardTest
{
	/** Header listing lines of each type give their type, value string and value object. */
	@Test
	public void cardLinesOfEachType() throws Exception
	{
		// String values lose their trailing blanks, so 'NGC 1234  ' gives NGC 1234; a D exponent
		// is read as E, so 1.5D+3 gives the value string 1.5E+3 and the object 1500.
		Object[][] cases = {
			// line, type, value, value object
			{"OBJECT  = 'NGC 1234  '         / target", 3, "NGC 1234", "NGC 1234"},
			{"DATE    = '2001-02-03T04:05:06'", 3, "2001-02-03T04:05:06", "2001-02-03T04:05:06"},
			{"SIMPLE  =                    T", 4, "T", Boolean.TRUE},
			{"NAXIS   =                   -2", 5, "-2", BigInteger.valueOf(-2)},
			{"MJD-OBS =       55000.12345678", 6, "55000.12345678", new BigDecimal("55000.12345678")},
			{"EXPTIME =               1.5D+3", 6, "1.5E+3", new BigDecimal("1500")},
		};
		for (Object[] c : cases)
		{
			TypedHeaderCard card = new TypedHeaderCard((String) c[0]);
			assertEquals(c[0].toString(), c[1], card.getType());
			assertEquals(c[0].toString(), c[2], card.getValue());
			// compareTo is used instead of equals, so 1500 matches 1.5E+3 although the BigDecimal
			// scales differ.
			assertEquals(c[0].toString(), 0, ((Comparable) c[3]).compareTo(card.getValueObject()));
		}
		// a card without value and the commentary cards are untyped, their text is the comment
		String[][] untyped = {
			{"NOVALUE =                      / nothing", "NOVALUE", "nothing"},
			{"COMMENT   some text", "COMMENT", "some text"},
			{"HISTORY done", "HISTORY", "done"},
			{"          blank card", "", "blank card"},
			{"", "", ""},
			{"END", "END", null}};
		// A card with no value, a commentary card, a blank or empty line and END are all untyped
		// with a null value; END also has no comment.
		for (String[] c : untyped)
		{
			TypedHeaderCard card = new TypedHeaderCard(c[0]);
			assertEquals(c[0], 2, card.getType());
			assertTrue(card.getValueObject() instanceof UntypedFITSValue);
			assertNull(card.getValue());
			assertEquals(c[1], card.getKey());
			assertEquals(c[2], card.getComment());
		}
	}

	/** A HIERARCH card and the separator lines of a listing with their key forms. */
	@Test
	public void hierarchCardAndSeparatorKeys() throws Exception
	{
		TypedHeaderCard card = new TypedHeaderCard("HIERARCH ESO DET CHIP1 Y =  1 / chip");
		// Format 0 drops HIERARCH ESO and joins with dots, getKey without an argument gives the
		// dotted HIERARCH form, and format 3 gives the spaced card form.
		assertEquals("DET.CHIP1.Y", card.getKey(0));
		assertEquals("HIERARCH.ESO.DET.CHIP1.Y", card.getKey());
		assertEquals("HIERARCH ESO DET CHIP1 Y", card.getKey(3));
		assertEquals(BigInteger.ONE, card.getValueObject());
		assertEquals("chip", card.getComment());
		// Listing headings and separators are not keywords; they come back unchanged as the key in
		// every format.
		for (String line : new String[] {"Header listing for HDU #2:", "===== HDU 2 ====="})
			for (int format : new int[] {0, 2, 3})
				assertEquals(line, new TypedHeaderCard(line).getKey(format));
	}

	/** Every input form gives each output form; plain keys stay, other HIERARCH keys keep it. */
	@Test
	public void keyForms()
	{
		// The inputs include a spaced key with no prefix and with padding, which also maps to all
		// three forms.
		for (String key : new String[] {"DET.CHIP1.Y", "HIERARCH.ESO.DET.CHIP1.Y",
				"HIERARCH ESO DET CHIP1 Y", " DET CHIP1 Y "})
		{
			assertEquals("DET.CHIP1.Y", TypedHeaderCard.formatKey(key, 0));
			assertEquals("HIERARCH.ESO.DET.CHIP1.Y", TypedHeaderCard.formatKey(key, 2));
			assertEquals("HIERARCH ESO DET CHIP1 Y", TypedHeaderCard.formatKey(key, 3));
		}
		assertEquals("MJD-OBS", TypedHeaderCard.formatKey("MJD-OBS", 2));
		// A nine-character key is longer than the eight allowed for a plain FITS keyword and gets
		// HIERARCH.ESO, while MJD-OBS stays as it is.
		assertEquals("HIERARCH.ESO.LONGNAME9", TypedHeaderCard.formatKey("LONGNAME9", 2));
		// A HIERARCH key in a group other than ESO keeps its HIERARCH prefix, even in format 0.
		assertEquals("HIERARCH.OBS.X", TypedHeaderCard.formatKey("HIERARCH OBS X", 0));
		assertEquals("HIERARCH OBS X", TypedHeaderCard.formatKey("HIERARCH.OBS.X", 3));
		try
		{
			// Format 1 is not one of the forms and is refused.
			TypedHeaderCard.formatKey("MJD-OBS", 1);
			fail("format 1 accepted");
		} catch (IllegalArgumentException e)
		{
		}
	}

	/** Cards made from values store Java numbers as FITS value objects and refuse others. */
	@Test
	public void cardsFromValues() throws Exception
	{
		// An Integer value is stored as a BigInteger with integer type 5, and the key may be given
		// in the dotted HIERARCH form.
		TypedHeaderCard card = new TypedHeaderCard("HIERARCH.ESO.DET.CHIP1.Y", 1, null);
		assertEquals(BigInteger.ONE, card.getValueObject());
		assertEquals(5, card.getType());
		card = new TypedHeaderCard("FLAG", Boolean.FALSE, "c");
		assertEquals("F", card.getValue());
		assertEquals("BOOLEAN", TypedHeaderCard.findFITSTypeString(card.getValueObject()));
		// findFITSTypeString names a value's type without building a card; an unknown object gives
		// UNKNOWN, whereas a card built with one is refused below.
		assertEquals("FLOAT", TypedHeaderCard.findFITSTypeString(2.5d));
		assertEquals("UNDEFINED", TypedHeaderCard.findFITSTypeString(new UndefinedFITSValue()));
		assertEquals("UNKNOWN", TypedHeaderCard.findFITSTypeString(new Object()));
		try
		{
			new TypedHeaderCard("X", new Object(), null);
			fail("value of no known type accepted");
		} catch (TypedHeaderCardException e)
		{
		}
	}
}

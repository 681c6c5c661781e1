/*
 * Checks that FITSHandler, reading a FITS file written by FitsTestFiles, and HDRHandler, reading a
 * header listing written by listing, give the same cards, requested cards and HDU count for the
 * same headers. Both handlers refuse duplicated keywords unless built to allow them. Each test
 * builds both inputs from the same card arrays and loops over the two handlers through
 * DataTransportFormatHandler.
 */
package org.renvivel.oca.fits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.HeaderCard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HandlersTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * ARCFILE, a HIERARCH card and a COMMENT cover string, hierarchical and commentary keys; the
	 * ZIMAGE card in EXTENSION is looked up by name in HDU 1.
	 */
	private static final String[] PRIMARY = {"SIMPLE  = T", "BITPIX  = 8", "NAXIS   = 0",
		"ARCFILE = 'INS.2010-01-02T03:04:05.678.fits'", "HIERARCH ESO DET CHIP1 Y = 2 / chip",
		"COMMENT a comment"};
	private static final String[] EXTENSION = {"XTENSION= 'IMAGE'", "BITPIX  = 8", "NAXIS   = 0",
		"PCOUNT  = 0", "GCOUNT  = 1", "ZIMAGE  = T"};

	/** Writes a header listing of the given headers, as card images after a separator line. */
	private File listing(String name, String[]... headers) throws Exception
	{
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < headers.length; i++)
		{
			// The key filter in fitsFileAndListing removes these heading and separator lines from
			// the card list.
			lines.add("Header listing for HDU #" + (i + 1) + ":");
			for (String line : headers[i])
				lines.add(HeaderCard.create(line).toString());
			lines.add("END");
			lines.add("===================");
		}
		return Files.write(folder.newFile(name).toPath(), lines).toFile();
	}

	/** A FITS file and its listing give the same cards, requested cards and HDU count. */
	@Test
	public void fitsFileAndListing() throws Exception
	{
		DataTransportFormatHandler[] handlers = {
			new FITSHandler(FitsTestFiles.write(folder.newFile("a.fits"), PRIMARY, EXTENSION).getPath()),
			new HDRHandler(listing("a.hdr", PRIMARY, EXTENSION).getPath())};
		for (DataTransportFormatHandler handler : handlers)
		{
			assertEquals(2, handler.getNumberOfHDUs());
			List<String> keys = new ArrayList<String>();
			// getKey(3) gives HIERARCH keys in their spaced form; COMMENT and END show null
			// values.
			for (TypedHeaderCard card : handler.getFITSCards(0))
				if (!card.getKey().startsWith("===") && !card.getKey().startsWith("Header listing for HDU"))
					keys.add(card.getKey(3) + "=" + card.getValue());
			assertEquals("[SIMPLE=T, BITPIX=8, NAXIS=0, ARCFILE=INS.2010-01-02T03:04:05.678.fits, "
				+ "HIERARCH ESO DET CHIP1 Y=2, COMMENT=null, END=null]", keys.toString());

			// Keys are requested in the short dotted form; an absent key comes back as an
			// undefined card under the name requested, so the result keeps one entry per requested
			// key, in order.
			TypedHeaderCard[] cards = handler.getFITSCards(0, new String[] {"DET.CHIP1.Y", "ABSENT"});
			assertEquals(BigInteger.valueOf(2), cards[0].getValueObject());
			assertTrue(cards[1].isUndefined());
			assertEquals("ABSENT", cards[1].getKey());
			cards = handler.getFITSCards(1, new String[] {"ZIMAGE", "ZSIMPLE"});
			assertTrue(cards[0].isDefined() && cards[1].isUndefined());
			try
			{
				// HDUs are numbered from 0, so index 2 is past the two written; the empty catch is
				// the expected path.
				handler.getFITSCards(2);
				fail("third HDU found");
			} catch (FileHandlerException e)
			{
			}
		}
	}

	/** A duplicated keyword is refused, also when asked again, or, where allowed, only logged. */
	@Test
	public void duplicatedKeywords() throws Exception
	{
		String[] header = {"SIMPLE  = T", "BITPIX  = 8", "NAXIS   = 0", "DUP     = 1", "DUP     = 2"};
		String fits = FitsTestFiles.write(folder.newFile("d.fits"), header).getPath();
		String hdr = listing("d.hdr", header).getPath();
		DataTransportFormatHandler[] refusing = {new FITSHandler(fits, false), new HDRHandler(hdr)};
		for (DataTransportFormatHandler handler : refusing)
			for (int query = 0; query < 2; query++)
			{
				try
				{
					handler.getFITSCards(0);
					fail("duplicate accepted by " + handler.getClass().getSimpleName());
				} catch (TypedHeaderCardException e)
				{
				}
			}
		// nom.tam.fits keeps the last of the duplicated cards, the listing keeps both
		assertEquals(5, new FITSHandler(fits).getFITSCards(0).length);
		assertEquals(7, new HDRHandler(hdr, true).getFITSCards(0).length);
	}
}

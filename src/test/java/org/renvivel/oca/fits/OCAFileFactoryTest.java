/*
 * Builds a raw folder holding a FITS file, a symbolic link to a FITS file outside it, a text file
 * and a subfolder. It checks which entries OCAFileFactory turns into OCAFile objects and which it
 * reports as skipped, both without and with recursion and under different filters. The headers
 * come from FitsTestFiles.
 */
package org.renvivel.oca.fits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OCAFileFactoryTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String[] header(String olasId)
	{
		// Only DET.CHIP1.Y is requested below, yet OLAS-ID is read back, while EXTRA is not.
		return new String[] {"SIMPLE  = T", "BITPIX  = 8", "NAXIS   = 0", "OLAS-ID = '" + olasId + "'",
			"MJD-OBS = 55000.5", "HIERARCH ESO DET CHIP1 Y = 1", "EXTRA   = 'not requested'"};
	}

	/**
	 * A folder with a FITS file, a link to one elsewhere, a text file and a subfolder with a FITS
	 * file, read without and with recursion.
	 */
	@Test
	public void readsFolder() throws Exception
	{
		File raw = folder.newFolder("raw");
		File a = FitsTestFiles.write(new File(raw, "a.fits"), header("A"));
		File b = FitsTestFiles.write(folder.newFile("b.fits"), header("B"));
		File link = Files.createSymbolicLink(new File(raw, "b.link").toPath(), b.toPath()).toFile();
		File text = Files.write(new File(raw, "notes.txt").toPath(), "no FITS".getBytes()).toFile();
		File sub = new File(raw, "sub");
		sub.mkdir();
		File c = FitsTestFiles.write(new File(sub, "c.fits"), header("C"));
		String[] keywords = {"DET.CHIP1.Y"};

		List<OCAFile> read = new ArrayList<OCAFile>();
		List<File> skipped = new ArrayList<File>();
		// Without recursion the subfolder is reported as skipped, like the text file.
		new OCAFileFactory(raw.getPath()).createOCAFiles(0, keywords, new DefaultFileFilter(), read, skipped);
		assertEquals(2, read.size());
		assertEquals(List.of(text, sub), skipped);
		OCAFile file = read.get(0);
		// LINKNAME holds the path as found in the folder; for a.fits it equals the file name.
		assertEquals(a.getPath(), file.getMetaCards().get("LINKNAME"));
		assertEquals(a.getPath(), file.getFilename());
		assertEquals("A", file.getCards().get("OLAS-ID"));
		assertEquals(BigInteger.ONE, file.getCards().get("DET.CHIP1.Y"));
		assertFalse(file.getCards().containsKey("EXTRA"));
		file = read.get(1);
		assertEquals(link.getPath(), file.getMetaCards().get("LINKNAME"));
		// For the link, FILENAME is the resolved real path of b.fits, while LINKNAME stays the
		// link's own path.
		assertEquals(b.toPath().toRealPath().toString(), file.getFilename());
		assertEquals("B", file.getCards().get("OLAS-ID"));

		// with recursion, and a filter that rejects links
		OCAFileFactory factory = new OCAFileFactory(raw.getPath());
		factory.setRecursiveFileSelection();
		read.clear();
		skipped.clear();
		// The filter gets each OCAFile after it is read, so it can test its meta cards; the
		// rejected link joins the skipped list, and the subfolder no longer does.
		factory.createOCAFiles(0, keywords,
			f -> !f.getMetaCards().get("LINKNAME").toString().endsWith(".link"), read, skipped);
		assertEquals(List.of(link, text), skipped);
		assertEquals(2, read.size());
		assertEquals(c.getPath(), read.get(1).getMetaCards().get("LINKNAME"));
		// The overload without result lists returns the accepted files as an array; only c.fits
		// passes this filter.
		assertEquals(1, factory.createOCAFiles(0, keywords, f -> f.getMetaCards().get("FILENAME").toString().endsWith("c.fits")).length);
	}
}

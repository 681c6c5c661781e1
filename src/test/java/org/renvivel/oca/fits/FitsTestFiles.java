package org.renvivel.oca.fits;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nom.tam.fits.HeaderCard;

/**
 * Writes small FITS files for the tests: each header is a list of card lines, written as nom.tam.fits
 * card images (END added) in blocks of 2880 bytes, without data. Unlike nom.tam.fits' Header,
 * this keeps duplicated keywords.
 */
class FitsTestFiles
{
	static File write(File file, String[]... headers) throws Exception
	{
		StringBuilder image = new StringBuilder();
		for (String[] header : headers)
		{
			for (String line : header)
				image.append(HeaderCard.create(line).toString());
			image.append(String.format("%-80s", "END"));
			// Each header is padded to whole 2880-byte blocks. For example, 6 cards plus END take
			// 560 characters and are padded to 2880.
			while (image.length() % 2880 != 0)
				image.append(' ');
		}
		Files.write(file.toPath(), image.toString().getBytes(StandardCharsets.US_ASCII));
		return file;
	}
}

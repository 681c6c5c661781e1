package org.renvivel.oca.backend;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.OCAFile;

/**
 * An {@link ABVisitor} that writes an association block as a reduction block file, named
 * &lt;AB name&gt;.ab (the name its products carry as AB.NAME), into a directory. The file is
 * plain text, one item per line:
 * 
 * <pre>
 * INSTRUMENT &lt;instrument&gt;
 * RECIPE &lt;recipe&gt; [&lt;parameter&gt; ...]
 * PRODUCT_DIR &lt;product directory&gt;
 * INPUT &lt;file name&gt; &lt;DO.CATG&gt;           (each input file)
 * ASSOCIATED &lt;file name&gt; &lt;ALIAS&gt;        (each associated file; PIPEFILE if virtual)
 * PRODUCT &lt;PIPEFILE&gt; &lt;PRO.CATG&gt;          (each product)
 * </pre>
 */
public class RBFileWriter implements ABVisitor {

	static Logger logger = Logger.getLogger(RBFileWriter.class);
	private static final String classLogName = "RBFileWriter";

	private final String rbDirectory;

	/**
	 * @param rbDirectory the directory the reduction block files are written into
	 */
	public RBFileWriter(String rbDirectory) {
		this.rbDirectory = rbDirectory;
	}

	/**
	 * Writes the reduction block file of an association block.
	 * 
	 * @param ab the association block
	 * @throws ABVisitorException if a value the file needs is missing or the file cannot be
	 *             written
	 */
	public void visit(AssociationBlock ab) throws ABVisitorException {
		String methodLogName = classLogName + "::visit()";
		logger.trace(methodLogName + " called.");

		// The file name is the AB name plus ".ab". FileWriter truncates an existing file of that
		// name, so a block written again replaces the earlier one.
		File rbFile = new File(rbDirectory, ab.getABName() + ".ab");
		// The text is complete before the file is opened, so that a missing value leaves no file.
		StringBuffer text = new StringBuffer();
		try {
			text.append("INSTRUMENT " + ab.getInstrument() + "\n");
			text.append("RECIPE " + ab.getRecipe());
			String[] params = ab.getRecipeParams();
			// Each parameter is preceded by one space, so parameters {"a", "b"} give "RECIPE r a
			// b" and no parameters give just "RECIPE r".
			for (int i = 0; i < params.length; i++) {
				text.append(" " + params[i]);
			}
			text.append("\n");
			text.append("PRODUCT_DIR " + ab.getProductDir() + "\n");
			OCAFile[] files = ab.getInputFiles();
			for (int i = 0; i < files.length; i++) {
				text.append("INPUT " + files[i].getFilename() + " " + files[i].getDoClass() + "\n");
			}
			files = ab.getAssociatedFiles();
			for (int i = 0; i < files.length; i++) {
				String name = files[i].isVirtual() ? files[i].getPipefile() : files[i].getFilename();
				text.append("ASSOCIATED " + name + " " + files[i].getAlias() + "\n");
			}
			files = ab.getProductFiles();
			for (int i = 0; i < files.length; i++) {
				text.append("PRODUCT " + files[i].getPipefile() + " " + files[i].getProCatg() + "\n");
			}
		} catch (Exception e) {
			// Any exception while building the text lands here and is reported as a missing value,
			// e.g. a NullPointerException from a null array. No file has been opened yet.
			String message = methodLogName + " - reduction block " + rbFile + " lacks a value: " + e.getMessage();
			logger.error(message);
			throw new ABVisitorException(message, e);
		}

		// FileWriter uses the platform default encoding. The writer is closed by
		// try-with-resources even if the write fails.
		try (Writer writer = new FileWriter(rbFile)) {
			writer.write(text.toString());
		} catch (IOException e) {
			String message = methodLogName + " - reduction block " + rbFile + " could not be written: " + e.getMessage();
			logger.error(message);
			throw new ABVisitorException(message, e);
		}
		logger.info(methodLogName + " - wrote reduction block " + rbFile + ".");
	}
}

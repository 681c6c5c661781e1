package org.renvivel.oca.fits;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Makes OCAFile objects of the FITS files in a directory. Each directory entry's primary header
 * is read through FITSHandler (a symbolic link is followed); the file gets a header card for
 * each requested keyword the header has, and the meta cards LINKNAME (the path of the entry) and
 * FILENAME (the file it leads to). Entries that are no readable FITS files, that the filter
 * rejects, or (without recursion) that are directories go to the skipped list.
 */
public class OCAFileFactory
{
	static Logger logger = Logger.getLogger(OCAFileFactory.class);
	private static final String classLogName = "OCAFileFactory";

	/** Keywords read besides the requested ones: the OCAFile getters and the Data Organiser use them */
	private static final String[] STANDARD_KEYWORDS =
		{"OLAS-ID", "MJD-OBS", "ARCFILE", "PIPEFILE", "INSTRUME", "EXPTIME", "PRO.CATG"};

	/** The directory whose entries are read */
	private final String directory;

	/** Whether subdirectories are read as well */
	private boolean recursive = false;

	/**
	 * @param directory the directory whose entries are read
	 */
	public OCAFileFactory(String directory)
	{
		logger.trace(classLogName + "::OCAFileFactory() called.");
		this.directory = directory;
	}

	/**
	 * Makes the factory read the files in subdirectories (at any depth) as well.
	 */
	public void setRecursiveFileSelection()
	{
		logger.trace(classLogName + "::setRecursiveFileSelection() called.");
		recursive = true;
	}

	/**
	 * Reads the files of the directory.
	 * @param validationLevel 0, the only level: no check beyond reading the primary header
	 * @param keywords the keywords to read, in any key form
	 * @param filter decides which of the files read are returned
	 * @return the files read and accepted, in the order of their paths
	 */
	public OCAFile[] createOCAFiles(int validationLevel, String[] keywords, OCAFileFilter filter)
	{
		logger.trace(classLogName + "::createOCAFiles(int, String[], OCAFileFilter) called.");
		List<OCAFile> readFiles = new ArrayList<OCAFile>();
		createOCAFiles(validationLevel, keywords, filter, readFiles, new ArrayList<File>());
		return readFiles.toArray(new OCAFile[readFiles.size()]);
	}

	/**
	 * Reads the files of the directory.
	 * @param validationLevel 0, the only level: no check beyond reading the primary header
	 * @param keywords the keywords to read, in any key form
	 * @param filter decides which of the files read are kept
	 * @param readFiles receives the files read and accepted, in the order of their paths
	 * @param skippedFiles receives the entries not read, rejected by the filter, or (without
	 * recursion) directories
	 */
	public void createOCAFiles(int validationLevel, String[] keywords, OCAFileFilter filter,
			List<OCAFile> readFiles, List<File> skippedFiles)
	{
		String methodLogName = classLogName + "::createOCAFiles()";
		logger.trace(methodLogName + " called.");
		// Standard keywords come first, then the requested ones. The set drops exact repeats but
		// not the same keyword written in another form.
		Set<String> allKeywords = new LinkedHashSet<String>(Arrays.asList(STANDARD_KEYWORDS));
		allKeywords.addAll(Arrays.asList(keywords));
		// The lists may already hold entries, so the counts are taken first and the log reports
		// only what this call adds.
		int read = readFiles.size();
		int skipped = skippedFiles.size();
		readDirectory(new File(directory), allKeywords.toArray(new String[allKeywords.size()]),
			filter, readFiles, skippedFiles, new HashSet<Path>());
		logger.debug(methodLogName + " - " + (readFiles.size() - read) + " files read, "
			+ (skippedFiles.size() - skipped) + " skipped in directory [" + directory + "].");
	}

	/**
	 * Reads the entries of one directory. Each directory is read at most once, so that symbolic
	 * links cannot make the recursion loop.
	 */
	private void readDirectory(File dir, String[] keywords, OCAFileFilter filter,
			List<OCAFile> readFiles, List<File> skippedFiles, Set<Path> readDirectories)
	{
		String methodLogName = classLogName + "::readDirectory()";
		logger.trace(methodLogName + " called.");
		File[] entries = dir.listFiles();
		try
		{
			// listFiles gives null when dir is not a readable directory. toRealPath resolves
			// links, so a directory reached twice by different paths is read only once.
			if (entries == null || !readDirectories.add(dir.toPath().toRealPath()))
				entries = new File[0];
		} catch (IOException ioe)
		{
			entries = new File[0];
		}
		if (entries.length == 0)
			logger.debug(methodLogName + " - no entries read in directory [" + dir + "].");
		// Sorting by path makes the order repeatable, and the files of a subdirectory are added at
		// its place in that order.
		Arrays.sort(entries);
		for (File entry : entries)
		{
			// isDirectory follows symbolic links, so a link to a directory is recursed into.
			if (entry.isDirectory())
			{
				if (recursive)
					readDirectory(entry, keywords, filter, readFiles, skippedFiles, readDirectories);
				else
					skippedFiles.add(entry);
				continue;
			}
			OCAFile file = readFile(entry, keywords);
			if (file != null && filter.filter(file))
				readFiles.add(file);
			else
			{
				logger.debug(methodLogName + " - skipped [" + entry + "].");
				skippedFiles.add(entry);
			}
		}
	}

	/**
	 * Reads the primary header of one entry.
	 * @return the file, or null if the entry is no readable FITS file
	 */
	private OCAFile readFile(File entry, String[] keywords)
	{
		String methodLogName = classLogName + "::readFile()";
		logger.trace(methodLogName + " called.");
		FITSHandler handler = null;
		try
		{
			Path path = entry.toPath();
			// FILENAME names the link target and LINKNAME the entry itself. A broken link fails in
			// toRealPath, and the entry is skipped.
			String filename = Files.isSymbolicLink(path) ? path.toRealPath().toString()
				: entry.getPath();
			handler = new FITSHandler(filename);
			TypedHeaderCard[] cards = handler.getFITSCards(FITSHandler.PRIMARY_HDU_INDEX, keywords);
			OCAFile file = new OCAFile();
			// Keywords the header lacks come back UNDEFINED and are left out, so they are absent
			// from the file rather than undefined.
			for (TypedHeaderCard card : cards)
				if (card.isDefined())
					file.setCard(card.getKey(0), card.getValueObject());
			file.setMetaCard("LINKNAME", entry.getPath());
			file.setMetaCard("FILENAME", filename);
			return file;
		} catch (Exception e) // a broken link, no FITS file, an unreadable header
		{
			logger.warn(methodLogName + " - could not read [" + entry + "]: " + e.getMessage());
			return null;
		} finally
		{
			// Closed on every path, including when the header could not be read.
			if (handler != null)
				handler.close();
		}
	}
}

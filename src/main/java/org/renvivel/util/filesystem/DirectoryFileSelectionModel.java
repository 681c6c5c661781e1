package org.renvivel.util.filesystem;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The entries of one directory.
 */
public class DirectoryFileSelectionModel {

    /**
     * Logger instance.
     */
    static final Logger logger = Logger.getLogger(DirectoryFileSelectionModel.class);

    /**
     * Class name to display in log messages.
     */
    private static final String classLogName = "DirectoryFileSelectionModel";

    private final String directory;

    /**
     * @param directory  the path of the directory
     * @throws NullPointerException  if directory is null
     */
    public DirectoryFileSelectionModel(String directory)
        throws NullPointerException {
        final String methodLogName = classLogName + "::DirectoryFileSelectionModel()";
        logger.trace(methodLogName + " - called.");
        if (directory == null) {
            final String message = methodLogName + " - directory must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }
        this.directory = directory;
    }

    /**
     * Lists the directory as it is now: every entry (files, subdirectories and links alike) as the
     * path string of the directory joined with the entry's name, sorted by name.
     *
     * @return the entries' paths; empty if the directory cannot be read
     */
    public Vector<String> getFileList() {
        final String methodLogName = classLogName + "::getFileList()";
        logger.trace(methodLogName + " - called.");
        final Vector<String> fileList = new Vector<String>();
        // File.list() gives null, not an empty array, when the path is no directory or cannot be
        // read.
        final String[] names = new File(directory).list();
        // An unreadable directory is logged and returned as an empty list, so callers cannot tell
        // it from an empty directory.
        if (names == null) {
            logger.error(methodLogName + " - directory [" + directory + "] could not be read.");
            return fileList;
        }
        // Sorted by plain string order, so "B" comes before "a" and the order does not depend on
        // the file system.
        Arrays.sort(names);
        for (String name : names) {
            // Joined with the platform separator: "/in" and "x.raw" give "/in/x.raw".
            fileList.add(new File(directory, name).getPath());
        }
        return fileList;
    }
}

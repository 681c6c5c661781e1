package org.renvivel.util.filesystem;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * A directory a program needs, as {@link FileSystemOperations#checkForDirectories(Directory[])}
 * checks it: whether it must be present and whether it is created when missing.
 */
public class Directory {

    /**
     * Logger instance.
     */
    static final Logger logger = Logger.getLogger(Directory.class);

    /**
     * Class name to display in log messages.
     */
    private static final String classLogName = "Directory";

    private final File path;
    private final String description;
    private final boolean required;
    private final boolean create;

    /**
     * @param path         the directory
     * @param description  what the directory holds, for log messages ("raw file")
     * @param required     true if the program cannot run without it
     * @param create       true if it is created when missing
     * @throws NullPointerException  if path or description is null
     */
    public Directory(File path, String description, boolean required, boolean create)
        throws NullPointerException {
        final String methodLogName = classLogName + "::Directory()";
        logger.trace(methodLogName + " - called.");
        // Checked here, so later checks and log messages never meet a null path or description.
        if (path == null || description == null) {
            final String message = methodLogName + " - path and description must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }
        this.path = path;
        this.description = description;
        // Required and create are independent: an optional directory may still be created, and a
        // required one may have to exist beforehand.
        this.required = required;
        this.create = create;
    }

    public File getPath() {
        return path;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isCreatedWhenMissing() {
        return create;
    }
}

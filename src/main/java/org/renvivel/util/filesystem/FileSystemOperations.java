package org.renvivel.util.filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardOpenOption;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * File system operations that report failure by their result and log it. A symbolic link (a raw
 * frame's <code>.link</code> in daemon mode) is treated as an entry of its own: exists, move and
 * delete act on the link, never on the file it leads to, and a link whose target is gone still
 * exists.
 */
public final class FileSystemOperations {

    /**
     * Logger instance.
     */
    static final Logger logger = Logger.getLogger(FileSystemOperations.class);

    /**
     * Class name to display in log messages.
     */
    private static final String classLogName = "FileSystemOperations";

    /**
     * Only static methods are offered; the private constructor keeps instances from being made.
     */
    private FileSystemOperations() {
    }

    /**
     * @param file  the entry to look for
     * @return true if the directory entry exists (a link counts whatever it leads to)
     * @throws NullPointerException  if file is null
     */
    public static boolean exists(File file)
        throws NullPointerException {
        final String methodLogName = classLogName + "::exists()";
        logger.trace(methodLogName + " - called.");
        // NOFOLLOW_LINKS makes a link whose target is gone count as present, so move() refuses
        // such a link as its target too.
        return Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Deletes a file, a link or an empty directory.
     *
     * @param file  the entry to delete
     * @return true if it was deleted
     * @throws NullPointerException  if file is null
     */
    public static boolean delete(File file)
        throws NullPointerException {
        final String methodLogName = classLogName + "::delete()";
        logger.trace(methodLogName + " - called.");
        try {
            // Files.delete throws instead of returning false, so the reason (no such file,
            // directory not empty) reaches the log; a link is deleted, not its target.
            Files.delete(file.toPath());
        }
        catch (IOException e) {
            logger.error(methodLogName + " - unable to delete [" + file + "] [" + e + "].");
            return false;
        }
        logger.debug(methodLogName + " - [" + file + "] deleted.");
        return true;
    }

    /**
     * Moves or renames an entry. An existing target is never replaced.
     *
     * @param source  the entry to move
     * @param target  its new path
     * @return true if it was moved; false, with nothing changed, if the target exists or the move
     *         fails
     * @throws NullPointerException  if source or target is null
     */
    public static boolean move(File source, File target)
        throws NullPointerException {
        final String methodLogName = classLogName + "::move()";
        logger.trace(methodLogName + " - called.");
        // Checked first to log the usual case plainly; nothing is touched when the target is
        // present.
        if (exists(target)) {
            logger.error(methodLogName + " - unable to move [" + source + "]: target [" + target + "] is already present.");
            return false;
        }
        // Without options, Files.move moves a link itself rather than the file it leads to.
        try {
            // Without REPLACE_EXISTING the move also fails if the target appears meanwhile.
            Files.move(source.toPath(), target.toPath());
        }
        catch (IOException e) {
            logger.error(methodLogName + " - unable to move [" + source + "] to [" + target + "] [" + e + "].");
            return false;
        }
        logger.debug(methodLogName + " - [" + source + "] moved to [" + target + "].");
        return true;
    }

    /**
     * Moves an entry into a directory, keeping its name.
     *
     * @param file       the entry to move
     * @param directory  the directory to move it into
     * @return true if it was moved
     * @throws NullPointerException  if file or directory is null
     */
    public static boolean moveToDir(File file, File directory)
        throws NullPointerException {
        final String methodLogName = classLogName + "::moveToDir()";
        logger.trace(methodLogName + " - called.");
        // The name comes from the source: moving "/in/a.raw" into "/done" targets "/done/a.raw".
        return move(file, new File(directory, file.getName()));
    }

    /**
     * Moves entries into a directory, keeping their names. Every entry is tried, even after one
     * failed.
     *
     * @param files      the entries to move
     * @param directory  the directory to move them into
     * @return true if all of them were moved
     * @throws NullPointerException  if files, one of its elements or directory is null
     */
    public static boolean moveAllToDir(Collection<File> files, File directory)
        throws NullPointerException {
        final String methodLogName = classLogName + "::moveAllToDir()";
        logger.trace(methodLogName + " - called.");
        // Starts true, so an empty collection counts as all moved.
        boolean allMoved = true;
        for (File file : files) {
            // No early exit, so one entry that cannot be moved does not leave the rest behind.
            if (!moveToDir(file, directory)) {
                allMoved = false;
            }
        }
        return allMoved;
    }

    /**
     * Writes a string to a file in UTF-8, creating the file if needed.
     *
     * @param text    the text to write
     * @param append  true to add to the end of the file, false to replace its content
     * @param file    the file to write
     * @return true if the text was written
     * @throws NullPointerException  if text or file is null
     */
    public static boolean writeStringToFile(String text, boolean append, File file)
        throws NullPointerException {
        final String methodLogName = classLogName + "::writeStringToFile()";
        logger.trace(methodLogName + " - called.");
        try {
            // CREATE with WRITE makes a missing file; APPEND adds at the end, TRUNCATE_EXISTING
            // empties the file first. The two exclude each other, so exactly one is chosen.
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                        append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
        }
        catch (IOException e) {
            logger.error(methodLogName + " - unable to write to file [" + file + "] [" + e + "].");
            return false;
        }
        return true;
    }

    /**
     * Checks that directories are present, creating the missing ones whose Directory asks for it.
     * Every directory is checked and every problem logged before the result is returned.
     *
     * @param directories  the directories to check
     * @return false if a required directory is missing and could not be created
     * @throws NullPointerException  if directories or one of its elements is null
     */
    public static boolean checkForDirectories(Directory[] directories)
        throws NullPointerException {
        final String methodLogName = classLogName + "::checkForDirectories()";
        logger.trace(methodLogName + " - called.");
        // Starts true, so an empty array passes.
        boolean allPresent = true;
        for (Directory directory : directories) {
            final File path = directory.getPath();
            final String name = directory.getDescription() + " directory [" + path + "]";
            // isDirectory() is also false when a plain file occupies the path; mkdirs() then fails
            // and the entry counts as missing.
            if (path.isDirectory()) {
                logger.debug(methodLogName + " - " + name + " is present.");
            }
            else if (directory.isCreatedWhenMissing() && path.mkdirs()) {
                logger.info(methodLogName + " - " + name + " created.");
            }
            else if (directory.isRequired()) {
                logger.error(methodLogName + " - required " + name + " is not available.");
                allPresent = false;
            }
            else {
                // A missing optional directory is only logged and never fails the check.
                logger.debug(methodLogName + " - optional " + name + " is not available.");
            }
        }
        return allPresent;
    }
}

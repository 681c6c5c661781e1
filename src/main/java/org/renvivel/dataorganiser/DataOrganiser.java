package org.renvivel.dataorganiser;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import nom.tam.fits.FitsFactory;

import org.apache.log4j.Logger;
import org.renvivel.util.filesystem.DirectoryFileSelectionModel;
import org.renvivel.util.filesystem.FileSystemOperations;
import org.renvivel.util.stream.Message;

/**
 *
 * Description
 * ===========
 * This class bootstraps and launches the DO stream.
 *
 */
public class DataOrganiser
{
    /** The logging facility. */
    static final Logger logger = Logger.getLogger(DataOrganiser.class);
    private static final String classLogName = "DataOrganiser";
    private static final String appLogName = "Data Organiser";

    static {
        //enable the use of readable hierarch cards
        FitsFactory.setUseHierarch(true);

        //register a shutdown hook that logs the shutdown
        Runtime.getRuntime().addShutdownHook(
            new Thread("main[SHUTDOWN]")
            {
                // Registered in the static initialiser, so the hook exists before main runs. It
                // only logs, and it also runs when System.exit is called below or in main.
                @Override
                public void run() {

                    String methodLogName = classLogName + "::[ANONYMOUS]::run()";

                    logger.trace(methodLogName);

                    logger.info(appLogName + ": shutdown.");
                }
            }
        );

        //register a default uncaught exception handler too
        Thread.setDefaultUncaughtExceptionHandler(
            new Thread.UncaughtExceptionHandler()
            {
                // Any thread ending with an uncaught exception stops the whole process with status
                // -1, after each stack frame is logged on its own line.
                public void uncaughtException(Thread t, Throwable e)
                {
                    String methodLogName = classLogName + "::[ANONYMOUS]::uncaughtException()";
                    logger.trace(methodLogName);

                    //log as much info as possible
                    logger.fatal(appLogName + ": uncaught exception [" + e + "] in thread [" + t.getName() + "].");
                    StackTraceElement [] stackTrace = e.getStackTrace();
                    if (stackTrace.length > 0) {
                        logger.fatal(appLogName + ": stack trace:");
                        for (int i = 0; i < stackTrace.length; i++) {
                            logger.fatal(appLogName + ": " + stackTrace[i]);
                        }
                        logger.fatal(appLogName + ": end stack trace.");
                    }
                    else {
                        logger.fatal(appLogName + ": no stack trace.");
                    }
                    logger.fatal(appLogName + ": terminating.");

                    // System.exit starts shutdown hooks, so the shutdown line is logged after
                    // this.
                    System.exit(-1);
                }
            }
        );
    }

    /**
     * The main entry point of the system. Configures, recovers pending frames, then runs the DO stream.
     * @param args The set of command-line args.
     */
    public static void main(String [] args) {

        String methodLogName = classLogName + "::main()";

        logger.trace(methodLogName);

        logger.info(appLogName + ": starting.");

        //perform configuration

        DOConfiguration configuration = new DOConfiguration();

        // Configuration must succeed first because recovery reads the mode flags and directories
        // from it.
        if (!configuration.configure(args)) {
            logger.fatal(appLogName + ": error during configuration.");
            logger.fatal(appLogName + ": terminating.");
            return;
        }

        //recover any pending frames

        if (!recoverPendingFrames(configuration)) {
            logger.fatal(appLogName + ": error whilst recovering pending frames.");
            logger.fatal(appLogName + ": terminating.");
            return;
        }

        //create and open the stream

        DOStream stream = new DOStream(configuration);

        stream.open();

        //process incoming frames

        logger.info(appLogName + ": ready to receive frames.");

        boolean exit = false;
        boolean error = false;
        Message message = null;

        while (true) {

            // A null message is only logged and the loop continues. Any non-null message ends the
            // process.
            message = stream.get();

            // An interrupt leaves error false, so the process exits with status 0.
            if (Thread.interrupted()) {
                logger.fatal(appLogName + ": main() thread interrupted.");
                exit = true;

            } else {

                if (message != null) {

                    switch (message.getMessageType()) {
                        // End of stream is expected only in daytime mode (exit 0). In daemon mode
                        // it is an error (exit -1).
                        case Message.MSG_END_OF_STREAM:
                            if (configuration.getBoolean("do.daytime.mode")) {
                                logger.info(appLogName + ": all tasks completed for daytime mode.");
                            } else {
                                logger.fatal(appLogName + ": DO stream returned an unexpected message of type [" + message.getMessageTypeString() + "] whilst in daemon mode.");
                                error = true;
                            }
                            exit = true;
                            break;
                        default:
                            logger.fatal(appLogName + ": DO stream returned an unexpected message of type [" + message.getMessageTypeString() + "].");
                            error = true;
                            exit = true;
                            break;
                    }

                } else {
                    logger.warn(appLogName + ": DO stream inexplicably returned control to main thread. Returning control to DO stream now.");
                }
            }

            // The loop is left only through System.exit, so main never returns once the stream is
            // open.
            if (exit) {
                if (error) {
                    logger.fatal(appLogName + ": terminating.");
                    System.exit(-1);
                } else {
                    logger.info(appLogName + ": exiting normally.");
                    System.exit(0);
                }
            }
        }
    }

    /**
     * Standalone method to recover pending frames from a previous run by moving them to the raw directory
     * (if they are not present in the raw directory) or deleting them (if they are present in the raw directory).
     * The special case to be considered is when a frame was already present in the raw directory AND in the processing directory.
     * We follow the approach of regarding the frame in the processing directory as an incomplete instance of the corresponding
     * frame in the raw directory.
     * @param configuration The command-line configuration object.
     * @return TRUE if all went well, FALSE otherwise.
     */
    private static boolean recoverPendingFrames(DOConfiguration configuration) {

        String methodLogName = classLogName + "::recoverPendingFrames()";

        logger.trace(methodLogName);

        // Both daytime mode and the no-recovery flag skip recovery and count as success.
        if (configuration.getBoolean("do.daytime.mode")) {
            logger.debug(methodLogName + " - daytime mode enabled, skipping pending frame recovery.");
            return true;
        }

        if (configuration.getBoolean("do.no.frame.recovery")) {
            logger.info(methodLogName + " - pending frame recovery disabled on the command line.");
            return true;
        }

        String rawDir = configuration.getString("do.raw.directory");
        // Example: raw directory "raw" and subdirectory "proc" give "raw/proc", and recovered
        // files go back to "raw".
        String processingDir = rawDir + File.separator + configuration.getString("do.processing.subdirectory");

        logger.info(methodLogName + " - checking for pending frames to recover from processing directory [" + processingDir + "].");

        Vector<?> files = new DirectoryFileSelectionModel(processingDir).getFileList();
        Iterator<?> iterator = files.iterator();

        File currentFile = null;

        File newFilePath = null;

        int filesRecovered = 0;

        //note: we make no assumptions about the file types

        while (iterator.hasNext()) {
            currentFile = new File((String)iterator.next());
            try {
                // Subdirectories are neither moved nor counted.
                if (currentFile.isDirectory()) { //directories should be skipped
                    logger.debug(methodLogName + " - ignoring directory [" + currentFile + "].");
                    continue;
                }
            }
            catch (Exception e) { //this can happen when we do not have permissions on the file
                // Recovery stops at the first unreadable entry. Files already moved stay in the
                // raw directory, and main then terminates.
                logger.error(methodLogName + " - error whilst examining processing directory entry [" + currentFile + "]. Check permissions.");
                return false;
            }
            // Counted before the move, so a processing copy deleted as a duplicate also counts as
            // recovered.
            filesRecovered++;
            // Only the leaf name is kept, so every frame returns to the top of the raw directory.
            newFilePath = new File(rawDir + File.separator + currentFile.getName());
            //we first attempt to move the file, and only if the move fails do we attempt to delete the file,
            //being careful to check the file in the raw directory first
            if (FileSystemOperations.move(currentFile, newFilePath)) {
                logger.info(methodLogName + " - frame [" + currentFile.getName() + "] recovered.");
            }
            else {
                //if the file in the raw directory does not exist, or if we cannot delete the file in the processing directry, we give up and return error
                if ((!FileSystemOperations.exists(newFilePath)) || (!FileSystemOperations.delete(currentFile))) {
                    // Reached when the raw copy is missing or the processing copy cannot be
                    // deleted. Either way recovery returns false.
                    logger.error(methodLogName + " - unable to move [" + currentFile + "] to [" + newFilePath + "].");
                    return false;
                }
                else {
                    // The raw directory already holds this frame, so the processing copy is
                    // treated as an incomplete duplicate and removed.
                    logger.debug(methodLogName + " - processing directory entry [" + currentFile + "] deleted.");
                }
            }
        }

        //return status and exit method

        if (filesRecovered == 0) {
            logger.info(methodLogName + " - no frames needed to be recovered.");
        }
        else {
            // Example: 1 gives "1 frame recovered", 3 gives "3 frames recovered".
            logger.info(methodLogName + " - " + filesRecovered + " frame" + (filesRecovered != 1 ? "s" : "") + " recovered.");
        }

        return true;
    }
}

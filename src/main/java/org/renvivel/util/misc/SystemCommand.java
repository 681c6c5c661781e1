package org.renvivel.util.misc;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Runs a command line through the system shell (<code>/bin/sh -c</code>, so quoting and
 * redirection work as in a shell) and keeps its standard output and standard error.
 */
public class SystemCommand {

    /**
     * Logger instance.
     */
    static final Logger logger = Logger.getLogger(SystemCommand.class);

    /**
     * Class name to display in log messages.
     */
    private static final String classLogName = "SystemCommand";

    /**
     * How long the output streams may stay open after the command ended, in milliseconds. They
     * stay open past the command when a process it started in the background still holds them.
     */
    private static final long STREAM_CLOSING_TIMEOUT = 60000;

    private String commandLine = null;
    private String standardOutputString = null;
    private String standardErrorString = null;

    /**
     * @param commandLine  the command line that execute() runs
     */
    public void setCommandLine(String commandLine) {
        final String methodLogName = classLogName + "::setCommandLine()";
        logger.trace(methodLogName + " - called.");
        this.commandLine = commandLine;
    }

    /**
     * Runs the command line and waits until it has ended and its output streams have been read.
     * The command's standard input is closed.
     *
     * @return the command's exit status
     * @throws IllegalStateException  if no command line has been set
     * @throws IOException            if the command cannot be started
     * @throws InterruptedException   if the calling thread is interrupted whilst waiting
     * @throws TimeoutException       if the output streams are still open
     *                                STREAM_CLOSING_TIMEOUT ms after the command ended
     */
    public int execute()
        throws IllegalStateException, IOException, InterruptedException, TimeoutException {
        final String methodLogName = classLogName + "::execute()";
        logger.trace(methodLogName + " - called.");
        // A blank line is refused as well as null, since sh -c would then run nothing.
        if (commandLine == null || "".equals(commandLine.trim())) {
            final String message = methodLogName + " - no command line has been set.";
            logger.error(message);
            throw new IllegalStateException(message);
        }
        // Cleared before the run, so a failed execute() does not leave the previous command's
        // output behind.
        standardOutputString = null;
        standardErrorString = null;
        final Process process = new ProcessBuilder("/bin/sh", "-c", commandLine).start();
        // Closing standard input gives the command end of file at once, so a command that reads
        // input does not wait forever.
        process.getOutputStream().close();
        // Both streams are drained from the start, before waitFor(); a command that filled one
        // pipe would otherwise block and never end.
        final StreamConsumer standardOutput = new StreamConsumer(process.getInputStream());
        final StreamConsumer standardError = new StreamConsumer(process.getErrorStream());
        final int exitStatus;
        try {
            exitStatus = process.waitFor();
        }
        catch (InterruptedException e) {
            // The command is stopped on interrupt so it does not keep running unattended.
            process.destroy();
            throw e;
        }
        // The waits run one after the other, so the longest total is twice STREAM_CLOSING_TIMEOUT:
        // 120000 ms.
        if (!standardOutput.awaitStreamConsumption(STREAM_CLOSING_TIMEOUT) || !standardError.awaitStreamConsumption(STREAM_CLOSING_TIMEOUT)) {
            final String message = methodLogName + " - output of the command was still open " + STREAM_CLOSING_TIMEOUT + " ms after it ended.";
            logger.error(message);
            throw new TimeoutException(message);
        }
        // Both readers have ended here, but either may have failed; good() tells a complete read
        // from a failed one.
        if (!standardOutput.good() || !standardError.good()) {
            throw new IOException(methodLogName + " - the output of the command could not be read.");
        }
        standardOutputString = standardOutput.getConsumedString();
        standardErrorString = standardError.getConsumedString();
        logger.debug(methodLogName + " - command ended with exit status " + exitStatus + ".");
        return exitStatus;
    }

    /**
     * @return the standard output of the last execute(), or null if none completed
     */
    public String getStandardOutputString() {
        return standardOutputString;
    }

    /**
     * @return the standard error of the last execute(), or null if none completed
     */
    public String getStandardErrorString() {
        return standardErrorString;
    }
}

package org.renvivel.util.misc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Reads an input stream to its end in a thread of its own, started by the constructor, and keeps
 * what it read as a UTF-8 string. A process's output streams are read this way so that the
 * process never blocks on a full pipe. The stream is closed when it has been read.
 */
public class StreamConsumer {

    /**
     * Logger instance.
     */
    static final Logger logger = Logger.getLogger(StreamConsumer.class);

    /**
     * Class name to display in log messages.
     */
    private static final String classLogName = "StreamConsumer";

    private final InputStream stream;
    private final Thread thread;

    /**
     * Set by the reading thread when it has read the whole stream; the thread's end makes it
     * visible to other threads.
     */
    private String consumedString = null;

    /**
     * Starts reading the stream.
     *
     * @param stream  the stream to read
     * @throws NullPointerException  if stream is null
     */
    public StreamConsumer(InputStream stream)
        throws NullPointerException {
        final String methodLogName = classLogName + "::StreamConsumer()";
        logger.trace(methodLogName + " - called.");
        if (stream == null) {
            final String message = methodLogName + " - stream must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }
        this.stream = stream;
        // The thread starts only after stream and thread are assigned, so consume() sees both;
        // reading begins before the caller can wait.
        thread = new Thread(this::consume, classLogName);
        // A daemon thread keeps a stream that never ends from holding the JVM open.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reads the whole stream; run by the consumer thread.
     */
    private void consume() {
        final String methodLogName = classLogName + "::consume()";
        logger.trace(methodLogName + " - called.");
        // The try-with-resources closes the stream whether reading succeeds or fails.
        try (InputStream input = stream) {
            // The string is set only once the end is reached, so a failed read leaves it null.
            consumedString = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            // Only logged; the null string left behind makes good() false.
            logger.error(methodLogName + " - error whilst reading stream [" + e + "].");
        }
    }

    /**
     * Waits until the stream has been read to its end or reading failed. If the waiting thread is
     * interrupted, it returns early with its interrupt status set; good() is false until reading ends.
     */
    public void awaitStreamConsumption() {
        final String methodLogName = classLogName + "::awaitStreamConsumption()";
        logger.trace(methodLogName + " - called.");
        try {
            thread.join();
        }
        catch (InterruptedException e) {
            logger.warn(methodLogName + " - interrupted whilst waiting for the stream to be read.");
            // Restores the interrupt status that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits at most the given time for the stream to be read to its end or reading to fail.
     *
     * @param timeoutMillis  the longest wait in milliseconds (greater than 0)
     * @return true if reading ended within the time
     * @throws InterruptedException  if the waiting thread is interrupted
     */
    boolean awaitStreamConsumption(long timeoutMillis)
        throws InterruptedException {
        final String methodLogName = classLogName + "::awaitStreamConsumption(long)";
        logger.trace(methodLogName + " - called.");
        // join(0) would wait forever, which is why the timeout must be greater than 0.
        thread.join(timeoutMillis);
        // join returns silently both when the thread ended and when the time ran out; isAlive()
        // tells them apart.
        return !thread.isAlive();
    }

    /**
     * @return true if the stream has been read to its end without error
     */
    public boolean good() {
        // The thread's end is tested first because it is what makes consumedString visible to this
        // thread.
        return !thread.isAlive() && consumedString != null;
    }

    /**
     * @return everything read from the stream
     * @throws IllegalStateException  unless good() is true
     */
    public String getConsumedString()
        throws IllegalStateException {
        final String methodLogName = classLogName + "::getConsumedString()";
        logger.trace(methodLogName + " - called.");
        if (!good()) {
            final String message = methodLogName + " - the stream has not been read completely.";
            logger.fatal(message);
            throw new IllegalStateException(message);
        }
        return consumedString;
    }
}

package org.renvivel.util.stream;

import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

/**
 *
 * Description
 * ===========
 * Hands the system messages (types below 6) out of the stream, to Stream.get(). Other messages
 * are passed on.
 *
 */
public class SystemPassThroughTask
    extends ProcessingTask
{
    /** The logging facility. */
    static final Logger logger = Logger.getLogger(SystemPassThroughTask.class);
    private static final String classLogName = "SystemPassThroughTask";

    /** The output of the stream, set by Stream.push(). */
    BlockingQueue<Message> output = null;

    /**
     * Creates a system pass-through task.
     */
    public SystemPassThroughTask()
    {
        super(classLogName, 1, 0L);

        String methodLogName = classLogName + "::SystemPassThroughTask()";

        logger.trace(methodLogName);
    }

    /**
     * Accepts the system messages.
     * @param message The message.
     * @return TRUE for a system message.
     */
    @Override
    protected boolean canProcessMessage(Message message)
    {
        String methodLogName = classLogName + "::canProcessMessage()";

        logger.trace(methodLogName);

        // Any type below 6, including 0 and negative types, leaves the stream here. User messages
        // are passed on.
        return message.isSystemMessage();
    }

    /**
     * Hands the messages out of the stream.
     * @param msgList The system messages.
     */
    @Override
    protected void process(List<Message> msgList)
    {
        String methodLogName = classLogName + "::process()";

        logger.trace(methodLogName);

        for (Message message : msgList) {
            logger.debug(methodLogName + " - message [" + message.getMessageTypeString() + "] leaves the stream.");
            // output is set only by Stream.push, for a module's task. add never fails for lack of
            // room, as the stream's queue is unbounded.
            this.output.add(message);
        }
        // Clearing stops system messages from going further down the chain, so they reach only
        // Stream.get().
        msgList.clear();
    }
}

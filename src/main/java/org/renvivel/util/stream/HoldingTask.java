package org.renvivel.util.stream;

import java.util.List;

import org.apache.log4j.Logger;

/**
 *
 * Description
 * ===========
 * Ends the chain of a stream: it takes every message and passes nothing on.
 *
 */
public class HoldingTask
    extends ProcessingTask
{
    /** The logging facility. */
    static final Logger logger = Logger.getLogger(HoldingTask.class);
    private static final String classLogName = "HoldingTask";

    /**
     * Creates a holding task.
     */
    public HoldingTask()
    {
        super(classLogName, 1, 0L);

        String methodLogName = classLogName + "::HoldingTask()";

        logger.trace(methodLogName);
    }

    /**
     * Accepts every message.
     * @param message The message.
     * @return TRUE.
     */
    @Override
    protected boolean canProcessMessage(Message message)
    {
        // Accepting everything means no message is ever rejected and passed on alone.
        return true;
    }

    /**
     * Drops the messages, which have reached the end of the stream.
     * @param msgList The messages.
     */
    @Override
    protected void process(List<Message> msgList)
    {
        String methodLogName = classLogName + "::process()";

        logger.trace(methodLogName);

        for (Message message : msgList) {
            logger.debug(methodLogName + " - message [" + message.getMessageTypeString() + "] reached the end of the stream.");
        }
        // An empty list leaves runTask nothing to pass on, so this task can end the chain with
        // nextTask null.
        msgList.clear();
    }
}

package org.renvivel.util.stream;

import java.util.List;

import org.apache.log4j.Logger;

/**
 *
 * Description
 * ===========
 * The entry of a module, in front of the module's task (its next task). A message that permits
 * fast-forwarding and that the module's task does not process crosses over that task straight to
 * the task after it, so it need not wait behind the module's task (a polling source, for
 * instance). Every other message goes through the module's task in order.
 *
 */
public class CrossOverTask
    extends ProcessingTask
{
    /** The logging facility. */
    static final Logger logger = Logger.getLogger(CrossOverTask.class);
    private static final String classLogName = "CrossOverTask";

    /**
     * Creates a cross-over task.
     */
    public CrossOverTask()
    {
        // Batch size 1 and interval 0 mean each message is judged alone as it arrives, and process
        // is never called with an empty list.
        super(classLogName, 1, 0L);

        String methodLogName = classLogName + "::CrossOverTask()";

        logger.trace(methodLogName);
    }

    /**
     * Accepts the messages that cross over the module's task.
     * @param message The message.
     * @return TRUE if the message permits fast-forwarding and the module's task does not process it.
     */
    @Override
    protected boolean canProcessMessage(Message message)
    {
        String methodLogName = classLogName + "::canProcessMessage()";

        logger.trace(methodLogName);

        // This runs the module task's check on this task's thread. It needs nextTask, which the
        // Module constructor sets.
        return message.permitsFastForwarding() && !this.nextTask.canProcessMessage(message);
    }

    /**
     * Hands the messages to the task after the module's task.
     * @param msgList The messages that cross over.
     */
    @Override
    protected void process(List<Message> msgList)
    {
        String methodLogName = classLogName + "::process()";

        logger.trace(methodLogName);

        for (Message message : msgList) {
            logger.debug(methodLogName + " - message [" + message.getMessageTypeString() + "] crosses over task [" + this.nextTask.getTaskName() + "].");
            // Skips the module's task. The next module must already be pushed, which sets this
            // nextTask, before a crossing message arrives.
            this.nextTask.nextTask.put(message);
        }
        // Cleared so that runTask does not also pass these messages to the module's task and
        // deliver them twice.
        msgList.clear();
    }
}

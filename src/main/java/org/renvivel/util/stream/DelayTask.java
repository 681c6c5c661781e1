package org.renvivel.util.stream;

import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 *
 * Description
 * ===========
 * Holds each message for the delay from the moment it was put, then passes it on. All messages
 * have the same delay, so they leave in the order they came.
 *
 */
public class DelayTask
    extends ProcessingTask
{
    /** The logging facility. */
    static final Logger logger = Logger.getLogger(DelayTask.class);
    private static final String classLogName = "DelayTask";

    /** The delay in nanoseconds. */
    private final long delayNanos;

    /**
     * A message held together with the time it is due.
     */
    private static class HeldMessage
        extends Message
    {
        final Message message;
        /**
         * An absolute System.nanoTime value. It is only compared by subtraction, which stays
         * correct if nanoTime wraps.
         */
        final long dueNanos;

        HeldMessage(Message message, long dueNanos)
        {
            super(message.getMessageType());
            this.message = message;
            this.dueNanos = dueNanos;
        }
    }

    /**
     * Creates a delay task.
     * @param delay The delay.
     * @param unit The unit of the delay.
     */
    public DelayTask(int delay, TimeUnit unit)
    {
        // Batch size 1 makes process wait for one message at a time, in arrival order.
        super(classLogName, 1, 0L);

        String methodLogName = classLogName + "::DelayTask()";

        logger.trace(methodLogName);

        // For example, DelayTask(2, TimeUnit.SECONDS) gives 2,000,000,000 ns.
        this.delayNanos = unit.toNanos(delay);
    }

    /**
     * Queues a message, due after the delay.
     * @param message The message.
     */
    @Override
    public void put(Message message)
    {
        // The due time is fixed at put, so time spent waiting in the queue counts towards the
        // delay.
        super.put(new HeldMessage(message, System.nanoTime() + this.delayNanos));
    }

    /**
     * Accepts every message, as every message is held.
     * @param message The message.
     * @return TRUE.
     */
    @Override
    protected boolean canProcessMessage(Message message)
    {
        return true;
    }

    /**
     * Waits until each message is due and puts it back into the list to be passed on. An interrupt
     * ends the wait, and the task then hands on what it holds and stops.
     * @param msgList The held messages.
     */
    @Override
    protected void process(List<Message> msgList)
    {
        String methodLogName = classLogName + "::process()";

        logger.trace(methodLogName);

        ListIterator<Message> iterator = msgList.listIterator();
        HeldMessage held = null;

        while (iterator.hasNext()) {
            held = (HeldMessage) iterator.next();
            try {
                // A due time already passed gives a timeout of zero or less, and TimeUnit.sleep
                // then returns at once.
                TimeUnit.NANOSECONDS.sleep(held.dueNanos - System.nanoTime());
            }
            catch (InterruptedException e) {
                logger.debug(methodLogName + " - interrupted whilst holding a message.");
                // Restoring the flag makes any later sleep here throw at once, so the remaining
                // messages go out without waiting and runTask stops after passing them on.
                Thread.currentThread().interrupt();
            }
            // Swaps the wrapper for the original message, which is what runTask passes on.
            iterator.set(held.message);
        }
    }
}

package org.renvivel.util.stream;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 *
 * Description
 * ===========
 * A task of a stream. Each task runs in its own thread with an input queue and a next task. The
 * thread waits for input up to the interval (0: until a message arrives), hands the messages that
 * canProcessMessage accepts to process (at most the batch size at a time, or an empty list when
 * the interval passes without input), then passes the list's contents and every message it did
 * not accept on to the next task, keeping their order. A process call that interrupts the task's
 * thread makes the task hand on that list and stop.
 *
 */
public abstract class ProcessingTask
{
    /** The logging facility. */
    static final Logger logger = Logger.getLogger(ProcessingTask.class);
    private static final String classLogName = "ProcessingTask";

    /** The name of the task, also the name of its thread. */
    private final String taskName;

    /** The largest number of messages handed to one process call. */
    private final int batchSize;

    /** The longest wait for input in seconds, 0 for no limit. */
    private final long interval;

    /** The messages waiting for this task. */
    private final LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();

    /** The task that receives the messages this task passes on. */
    ProcessingTask nextTask = null;

    /**
     * Creates a task.
     * @param taskName The name of the task.
     * @param batchSize The largest number of accepted messages handed to one process call.
     * @param interval The longest wait for input in seconds; 0 waits until a message arrives.
     */
    protected ProcessingTask(String taskName, int batchSize, long interval)
    {
        String methodLogName = classLogName + "::ProcessingTask() " + taskName;

        logger.trace(methodLogName);

        this.taskName = taskName;
        this.batchSize = batchSize;
        this.interval = interval;
    }

    /**
     * Reflects whether this task processes the message.
     * @param message The message.
     * @return TRUE if the message is to be handed to process, FALSE if it is passed on.
     */
    protected abstract boolean canProcessMessage(Message message);

    /**
     * Processes accepted messages. Whatever the list holds afterwards is passed on.
     * @param msgList The accepted messages, empty when the interval passed without input.
     */
    protected abstract void process(List<Message> msgList);

    /**
     * Returns the name of the task.
     * @return The task name.
     */
    public String getTaskName()
    {
        return this.taskName;
    }

    /**
     * Sets the task that receives the messages this task passes on.
     * @param nextTask The next task.
     */
    public void setNextTask(ProcessingTask nextTask)
    {
        String methodLogName = classLogName + "::setNextTask() " + this.taskName;

        logger.trace(methodLogName);

        this.nextTask = nextTask;
    }

    /**
     * Queues a message for this task.
     * @param message The message.
     */
    public void put(Message message)
    {
        this.queue.add(message);
    }

    /**
     * Starts the task's thread.
     */
    public void open()
    {
        String methodLogName = classLogName + "::open() " + this.taskName;

        logger.trace(methodLogName);

        new Thread(this.taskName)
        {
            @Override
            public void run() {
                runTask();
            }
        }.start();

        logger.debug(methodLogName + " - task started.");
    }

    /**
     * The loop of the task's thread.
     */
    private void runTask()
    {
        String methodLogName = classLogName + "::runTask() " + this.taskName;

        logger.trace(methodLogName);

        Message message = null;
        Message rejected = null;
        List<Message> msgList = null;

        try {
            // Checked once per round. An interrupt raised inside process still lets that round's
            // list be passed on before the loop ends.
            while (!Thread.currentThread().isInterrupted()) {
                // poll returns null after interval seconds without input. take waits without limit
                // and never returns null.
                message = (this.interval > 0) ? this.queue.poll(this.interval, TimeUnit.SECONDS) : this.queue.take();
                // A fresh list each round, so messages already passed on are never passed on
                // again.
                msgList = new ArrayList<Message>();
                rejected = null;
                if (message != null) {
                    // A first message that is not accepted is passed on alone, with no process
                    // call.
                    if (!canProcessMessage(message)) {
                        passOn(message);
                        continue;
                    }
                    // The first accepted message is always taken, so a batch size of 0 or less
                    // acts as 1. With 1, the loop below adds nothing.
                    msgList.add(message);
                    // Accepted messages already waiting join the batch; the first one that is not
                    // accepted ends it and is passed on after the batch, keeping the order.
                    while ((msgList.size() < this.batchSize) && ((message = this.queue.poll()) != null)) {
                        if (canProcessMessage(message)) {
                            msgList.add(message);
                        }
                        else {
                            rejected = message;
                            break;
                        }
                    }
                }
                // The list is empty when poll timed out, so a task can act on idle intervals.
                process(msgList);
                for (Message processed : msgList) {
                    passOn(processed);
                }
                // The rejected message came after the batch in the queue, so it goes out after the
                // processed ones to keep their order.
                if (rejected != null) {
                    passOn(rejected);
                }
            }
        }
        catch (InterruptedException e) {
            // Reached on an interrupt inside poll or take. Messages still queued are neither
            // processed nor passed on.
            logger.debug(methodLogName + " - interrupted whilst waiting for input.");
        }

        logger.debug(methodLogName + " - task stopped.");
    }

    /**
     * Passes a message on to the next task.
     * @param message The message.
     */
    private void passOn(Message message)
    {
        // nextTask must be set before any message is passed on. A null next task throws
        // NullPointerException, which ends this thread.
        this.nextTask.put(message);
    }
}

package org.renvivel.util.stream;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 *
 * Description
 * ===========
 * A chain of modules run in push order. The system messages that a SystemPassThroughTask hands
 * out of the chain are returned by get().
 *
 */
public class Stream
{
    /** The logging facility. */
    static final Logger logger = Logger.getLogger(Stream.class);
    private static final String classLogName = "Stream";

    /** The modules in push order. */
    private final List<Module> modules = new ArrayList<Module>();

    /** The system messages that left the stream. */
    private final LinkedBlockingQueue<Message> output = new LinkedBlockingQueue<Message>();

    /**
     * Creates an empty stream.
     */
    public Stream()
    {
        String methodLogName = classLogName + "::Stream()";

        logger.trace(methodLogName);
    }

    /**
     * Appends a module: the task of the last module passes its messages on to this one.
     * @param module The module.
     */
    public void push(Module module)
    {
        String methodLogName = classLogName + "::push()";

        logger.trace(methodLogName);

        if (!this.modules.isEmpty()) {
            // Only the previous module's task is rewired. The new module's task keeps its next
            // task until another push, so the last module needs a task that passes nothing on,
            // such as HoldingTask.
            this.modules.get(this.modules.size() - 1).task.setNextTask(module.getInput());
        }
        // Only a module's task gets the output. A SystemPassThroughTask used as a cross-over keeps
        // a null output.
        if (module.task instanceof SystemPassThroughTask) {
            ((SystemPassThroughTask) module.task).output = this.output;
        }
        this.modules.add(module);
    }

    /**
     * Starts the tasks of every module.
     */
    public void open()
    {
        String methodLogName = classLogName + "::open()";

        logger.trace(methodLogName);

        for (Module module : this.modules) {
            // Modules start in push order. Messages put before a later module starts wait in its
            // queue.
            module.open();
        }
        logger.debug(methodLogName + " - " + this.modules.size() + " modules opened.");
    }

    /**
     * Waits for the next system message that leaves the stream.
     * @return The message, or null if the waiting thread is interrupted (its interrupt flag stays set).
     */
    public Message get()
    {
        String methodLogName = classLogName + "::get()";

        logger.trace(methodLogName);

        try {
            return this.output.take();
        }
        catch (InterruptedException e) {
            logger.debug(methodLogName + " - interrupted whilst waiting for a message.");
            // Restores the interrupt flag so the caller can see it. The queue holds no nulls, so
            // null here only ever means interrupted.
            Thread.currentThread().interrupt();
            return null;
        }
    }
}

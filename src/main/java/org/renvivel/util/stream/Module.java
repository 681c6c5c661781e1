package org.renvivel.util.stream;

import org.apache.log4j.Logger;

/**
 *
 * Description
 * ===========
 * A stage of a stream: a task, optionally entered through a cross-over task.
 *
 */
public class Module
{
    /** The logging facility. */
    static final Logger logger = Logger.getLogger(Module.class);
    private static final String classLogName = "Module";

    /** The cross-over task in front of the task, or null. */
    final ProcessingTask crossOver;

    /** The task of the module. */
    final ProcessingTask task;

    /**
     * Creates a module.
     * @param crossOver The cross-over task that messages enter the module through, or null.
     * @param task The task of the module.
     */
    public Module(ProcessingTask crossOver, ProcessingTask task)
    {
        String methodLogName = classLogName + "::Module()";

        logger.trace(methodLogName);

        this.crossOver = crossOver;
        this.task = task;
        if (crossOver != null) {
            // Only the cross-over is wired here. Stream.push sets the module task's next task when
            // the following module is appended.
            crossOver.setNextTask(task);
        }
    }

    /**
     * Returns the task that messages enter the module through.
     * @return The cross-over task if there is one, otherwise the task.
     */
    ProcessingTask getInput()
    {
        // Stream.push links the previous module to this input, so a cross-over sees every message
        // first.
        return (this.crossOver != null) ? this.crossOver : this.task;
    }

    /**
     * Starts the tasks of the module.
     */
    void open()
    {
        // The order of starting does not affect delivery: put only queues, and a message waits
        // until its task's thread runs.
        this.task.open();
        if (this.crossOver != null) {
            this.crossOver.open();
        }
    }
}

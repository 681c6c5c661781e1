/*
 * Tracks how long virtual products stay in an instrument's calibration file set. For frame and
 * template messages whose files pass the selector, it collects each association block's product
 * files into a sorted set. When the persistence period is positive, it queues a
 * calibration-file-expiry message for them in a DelayTask. Because the DelayTask's next task is
 * this task, the expiry message comes back here after the period. process then removes those files
 * from the calibration set and drops the message from the batch list. With a period of zero or
 * less, no expiry message is created, so the products are never removed by this task.
 */
package org.renvivel.dataorganiser;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.renvivel.oca.backend.AssociationBlock;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.util.stream.DelayTask;
import org.renvivel.util.stream.Message;
import org.renvivel.util.stream.ProcessingTask;

public class VirtualProductTask extends ProcessingTask 
{
    static final Logger logger = Logger.getLogger(
            VirtualProductTask.class);
    
    private static final String classLogName = "VirtualProductTask";
    
    private final DOConfiguration configuration;
    
    private final DOInstrumentConfiguration instrumentConfiguration;
    
    private final FrameSelector selector;
    
    /**
     * Seconds, read from "do.virtual.product.persistence.period" in the general configuration
     * rather than the instrument's; a value above zero turns expiry on.
     */
    private final int virtualProductPersistencePeriod;
    
    /**
     * Holds expiry messages for the persistence period and then hands them to this task.
     */
    private final DelayTask delayTask;
    
    /**
     * Used only to print the expected expiry time in log messages.
     */
    private final SimpleDateFormat dateFormat = 
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");    
    
    VirtualProductTask(
            final String taskName,
            final DOConfiguration configuration,
            final FrameSelector selector) 
                    throws NullPointerException,
                           IllegalArgumentException
    {
        super(taskName, 1, 0L);
        
        final String methodLogName = 
                classLogName + "::" + classLogName + "() " + taskName;
        logger.trace(methodLogName);
        
        if (configuration == null || selector == null)
        {
            final String message =
                    methodLogName +
                    " - configuration [" + configuration + "] and selector [" +
                            selector + "] must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }
        
        if (selector.isNullFrameSelector() == true)
        {
            final String message =
                    methodLogName +
                    " - selector has no criteria.";
            logger.fatal(message);
            throw new IllegalArgumentException(message);
        }
        
        this.configuration = configuration;
        
        this.selector = selector;

        instrumentConfiguration = configuration.getInstrumentConfiguration(
                selector.getInstrumentName());

        virtualProductPersistencePeriod = configuration.getInteger(
                "do.virtual.product.persistence.period");
        
        // The delay task is created and opened even when the period is zero or less; in that case
        // processVirtualProducts puts nothing into it.
        delayTask = new DelayTask(
                virtualProductPersistencePeriod,
                TimeUnit.SECONDS);
        
        // Routing the delay task's output back to this task is what lets process receive expiry
        // messages; it is opened only after the next task is set.
        delayTask.setNextTask(this);
        
        delayTask.open();
    }

    @Override
    protected boolean canProcessMessage(Message message) 
    {
        final String methodLogName = 
                classLogName + "::canProcessMessage() " + getTaskName();
        logger.trace(methodLogName);
        final int messageType = message.getMessageType();

        // Frame (6) and template (7) messages, plus product expiration (9).
        if (!(message instanceof DOMessage) ||
            (messageType != DOMessage.DO_MSG_SINGLE_FILE &&
             messageType != DOMessage.DO_MSG_TEMPLATE &&
             messageType != DOMessage.DO_MSG_CALIBRATION_FILE_EXPIRY))
        {
            logger.debug(
                    methodLogName + 
                    " - rejected message [" + 
                    message.getMessageTypeString() + 
                    "].");

            return false;
        }
        
        // The cast cannot fail because the instanceof test above passed.
        final DOMessage msg = (DOMessage) message;
        boolean acceptMessage = true;
        final Iterator<OCAFile> iterator = msg.fileSet.iterator();

        // Every file must pass the selector, including the product files carried by an expiry
        // message; an empty file set is accepted.
        while (acceptMessage == true && iterator.hasNext() == true)
        {
            acceptMessage = selector.selects(iterator.next());
        }

        logger.debug(
                methodLogName +
                " - " +
                (acceptMessage == true ? "accepted" : "rejected") +
                " message [" + msg.getMessageIDString() + "].");

        return acceptMessage;
    }

    @Override
    protected void process(List<Message> msgList) 
    {
        final String methodLogName = 
                classLogName + "::process() " + getTaskName();
        logger.trace(methodLogName);
        
        final Iterator<Message> msgIterator = msgList.iterator();
        DOMessage message = null;
        int messageType = 0;
        
        while (msgIterator.hasNext() == true)
        {
            // The cast relies on canProcessMessage having admitted only DOMessage instances.
            message = (DOMessage) msgIterator.next();
            messageType = message.getMessageType();

            switch (messageType)
            {
            // Frame and template messages are handled alike; daytime messages are not admitted by
            // this task.
            case DOMessage.DO_MSG_SINGLE_FILE:
            case DOMessage.DO_MSG_TEMPLATE:
                processVirtualProducts(message);
                
                break;
                
            case DOMessage.DO_MSG_CALIBRATION_FILE_EXPIRY:
                logger.info(
                        methodLogName + 
                        " - removing " +
                        message.getMessageIDString() + 
                        " from the calibration file set.");
                // The expired products leave the instrument's calibration file set, and the expiry
                // message is removed from msgList so it is no longer in the batch after process
                // returns.
                instrumentConfiguration.removeCalibrationFiles(message.fileSet);
                msgIterator.remove();

                break;
                
            // Only reached by a type canProcessMessage would have rejected; the AssertionError
            // ends processing of the rest of the batch.
            default:
                final String logMessage = 
                        methodLogName +
                        " - unable to process " +
                        message.getMessageTypeString() +
                        " message.";
                logger.fatal(logMessage);
                throw new AssertionError(logMessage);
            }
        }
    }

    private void processVirtualProducts(final DOMessage message) 
    {
        final String methodLogName = 
                classLogName + "::processVirtualProducts()";
        logger.trace(methodLogName);
        // The message's associationBlocks must have been assigned before this runs, since its
        // length is read directly.
        final AssociationBlock[] associationBlocks = 
                message.associationBlocks;
        
        logger.info(
                methodLogName + 
                " - " +
                associationBlocks.length +
                (associationBlocks.length != 1 ?
                        " association blocks found for " :
                        " association block found for ") +
                message.getMessageIDString() +
                ".");

        OCAFile[] productFileArray = null;
        // The TreeSet orders files by OCAFileComparator, and files it treats as equal are kept
        // once: a block listing the same file twice contributes one entry.
        final TreeSet<OCAFile> productFileSet = 
                new TreeSet<OCAFile>(OCAFileComparator.instance());
        DOMessage productMessage = null;
        
        for (int i = 0; i < associationBlocks.length; i++)
        {
            productFileArray = associationBlocks[i].getProductFiles();
            productFileSet.clear();
            
            logger.info(
                    methodLogName + 
                    " - " +
                    productFileArray.length +
                    (productFileArray.length != 1 ?
                            " product files found in association block " :
                            " product file found in association block ") +
                     (i + 1) +
                     " for " +
                    message.getMessageIDString() +
                    ".");

            for (int j = 0; j < productFileArray.length; j++)
            {
                productFileSet.add(productFileArray[j]);
            }
            
            // A block with no product files produces no expiry message.
            if (productFileSet.isEmpty() == false)
            {
                 if (virtualProductPersistencePeriod > 0)
                 {
                     // Expiration message, delivered back to this task after the persistence period.
                     productMessage = 
                             new DOMessage(
                                     DOMessage.DO_MSG_CALIBRATION_FILE_EXPIRY,
                                     productFileSet,
                                     null,
                                     true);
                     
                     // The expiry message waits in the delay task for
                     // virtualProductPersistencePeriod seconds before it reaches this task's
                     // canProcessMessage.
                     delayTask.put(productMessage);
                     
                     // The logged time is the current time plus the period in milliseconds: a
                     // period of 3600 gives a time 3,600,000 ms from now.
                     logger.info(
                             methodLogName + 
                             " - " +
                             productFileArray.length +
                             (productFileArray.length != 1 ?
                                     " product files from association block " :
                                     " product file from association block ") +
                             (i + 1) + " for " +
                             message.getMessageIDString() +
                             " will expire from" +
                             " the calibration file set at: " +
                             dateFormat.format(System.currentTimeMillis() + 
                                     virtualProductPersistencePeriod * 1000) +
                             ".");
                 }
                 else
                 {
                     // With expiry disabled, this is only a debug message and nothing is
                     // scheduled.
                     logger.debug(
                             methodLogName + 
                             " - " +
                             productFileArray.length +
                             (productFileArray.length != 1 ?
                                     " product files from association block " :
                                     " product file from association block ") +
                             (i + 1) + " for " +
                             message.getMessageIDString() +
                             " will not expire from" +
                             " the calibration file set.");
                 }
            }
        }
    }
}

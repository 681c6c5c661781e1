/*
 * Tags the files of frame, template and daytime messages with SIG cards naming the message kind,
 * then runs the instrument's reduction rule set over them. The rule set classifies the files,
 * organizes them into association blocks and associates calibration files from the instrument
 * configuration. The resulting blocks are stored on the message. canProcessMessage admits a
 * message only if its type is one of those three and every file passes the frame selector. When
 * virtual products are enabled, process classifies each block's product files, copies PIPEFILE
 * into LINKNAME and adds them to the instrument's calibration file set, which changes what later
 * evaluations receive.
 */
package org.renvivel.dataorganiser;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.renvivel.oca.backend.AssociationBlock;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.parser.ASTStart;
import org.renvivel.util.stream.Message;
import org.renvivel.util.stream.ProcessingTask;

public class RuleEvaluatorTask extends ProcessingTask 
{
    /**
     * One logger is shared by all instances, and each line is prefixed with the class, method and
     * task name.
     */
    static final Logger logger = Logger.getLogger(RuleEvaluatorTask.class);
    
    private static final String classLogName = "RuleEvaluatorTask";
    
    private final DOConfiguration configuration;
    
    private final DOInstrumentConfiguration instrumentConfiguration;
    
    private final FrameSelector selector;

    /**
     * Reduction rule set of the selector's instrument, obtained once in the constructor; process
     * calls classify, organize and associate on it, and classify again for product files.
     */
    private final ASTStart ruleSet;
    
    /**
     * Read once from "do.instrument.use.virtual.products" at construction, so later changes to
     * that setting are not seen by this instance.
     */
    private final boolean useVirtualProducts;
    
    RuleEvaluatorTask(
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
        
        // Both arguments are checked before either is dereferenced, and the exception message
        // shows both values so the null one can be identified.
        if (configuration == null || selector == null)
        {
            final String message =
                    methodLogName +
                    " - configuration [" + configuration + "] and selector [" +
                            selector + "] must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }
        
        // A selector with no criteria is refused, because canProcessMessage relies on it to filter
        // files.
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
        
        // The task is bound to the single instrument named by the selector; the rule set and
        // calibration files all come from that instrument's configuration.
        instrumentConfiguration = configuration.getInstrumentConfiguration(
                selector.getInstrumentName());
        
        ruleSet = instrumentConfiguration.getReductionRuleSet();
        
        useVirtualProducts = instrumentConfiguration.getBoolean(
                "do.instrument.use.virtual.products");
    }

    
    @Override
    protected boolean canProcessMessage(Message message) 
    {
        final String methodLogName = 
                classLogName + "::canProcessMessage() " + getTaskName();
        logger.trace(methodLogName);
        final int messageType = message.getMessageType();

        // Only frame (6), template (7) and daytime (8) messages are evaluated.
        if (!(message instanceof DOMessage) ||
            (messageType != DOMessage.DO_MSG_SINGLE_FILE &&
             messageType != DOMessage.DO_MSG_TEMPLATE &&
             messageType != DOMessage.DO_MSG_DAYTIME))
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

        // Every file must be selected, and the scan stops at the first one that is not: for files
        // A, B, C where B fails, C is never tested and false is returned. An empty file set leaves
        // acceptMessage true, so the message is accepted.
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
        OCAFile[] fileSet = null;
        OCAFile[] calibrationFiles = null;
        AssociationBlock[] associationBlocks = null;
        
        while (msgIterator.hasNext() == true)
        {
            // The cast relies on each message in the batch having passed canProcessMessage, which
            // admits only DOMessage instances.
            message = (DOMessage) msgIterator.next();
            messageType = message.getMessageType();
            // All four SIG cards are written with neutral values first, so each file carries every
            // card and only the one matching the message type is then set to ONE.
            message.setBothCardsForAllFiles(
                    "SIG.FRAME", BigInteger.ZERO);
            message.setBothCardsForAllFiles(
                    "SIG.TEMPLATE", BigInteger.ZERO);
            message.setBothCardsForAllFiles(
                    "SIG.TEMPLATE.NAME", "");
            message.setBothCardsForAllFiles(
                    "SIG.DAYTIME", BigInteger.ZERO);
            
            switch (messageType)
            {
            case DOMessage.DO_MSG_SINGLE_FILE:
                message.setBothCardsForAllFiles(
                        "SIG.FRAME", BigInteger.ONE);
                
                break;
                
            // Template messages also record the template name, replacing the empty name set above.
            case DOMessage.DO_MSG_TEMPLATE:
                message.setBothCardsForAllFiles(
                        "SIG.TEMPLATE", BigInteger.ONE);
                message.setBothCardsForAllFiles(
                        "SIG.TEMPLATE.NAME", 
                        message.getTemplateName());
            
                break;
                
            case DOMessage.DO_MSG_DAYTIME:
                message.setBothCardsForAllFiles(
                        "SIG.DAYTIME", BigInteger.ONE);
                
                break;
                
            // Only reached by a type that canProcessMessage would have rejected; the
            // AssertionError is thrown outside the try below, so it ends the whole batch rather
            // than skipping one message.
            default:
                final String logMessage = 
                        methodLogName +
                        " - unable to evaluate rules for " +
                        message.getMessageTypeString() +
                        " message.";
                logger.fatal(logMessage);
                throw new AssertionError(logMessage);
            }

            // The rule set works on arrays, so the message's files are copied into one sized to
            // the set.
            fileSet = message.fileSet.toArray(new OCAFile[message.fileSet.size()]);
            // Cleared so that blocks from the previous message cannot be used if evaluation of
            // this one fails.
            associationBlocks = null;
            
            // Fetched for each message, after any virtual products added while handling earlier
            // messages in this batch.
            calibrationFiles = instrumentConfiguration.getCalibrationFiles();
            
            logger.info(
                    methodLogName + 
                    " - evaluating rules for " +
                    message.getMessageIDString() +
                    ".");
            
            try 
            {
                // classify returns the array that is passed to the later steps, so fileSet is
                // replaced by its result.
                fileSet = ruleSet.classify(fileSet);
                
                // For templates, every file gets an LF.DO.CATG meta card holding the DO.CATG value
                // of the last file in the message's ordered file set.
                if (messageType == DOMessage.DO_MSG_TEMPLATE)
                {
                    message.setMetaCardForAllFiles(
                            "LF.DO.CATG", 
                            OCAFileWrappers.getValueObject(
                                    message.fileSet.last(), 
                                    "DO.CATG"));
                }
            
                // associate works on the blocks organize produced, so these two steps must run in
                // this order on the same classified array.
                associationBlocks = ruleSet.organize(fileSet);
                associationBlocks =
                        ruleSet.associate(
                                associationBlocks,
                                fileSet, 
                                calibrationFiles);
                
                logger.info(
                        methodLogName + 
                        " - rule evaluation for " +
                        message.getMessageIDString() +
                        " generated " +
                        associationBlocks.length +
                        (associationBlocks.length != 1 ?
                                " association blocks." :
                                " association block."));
                
            } 
            catch (Exception e) 
            {
                // Any exception during classification, organization or association skips only this
                // message: the SIG cards set earlier remain, associationBlocks is not assigned and
                // no virtual products are added.
                logger.error(
                        methodLogName + 
                        " - error during rule evaluation for " +
                        message.getMessageIDString() +
                        ": " +
                        e.getMessage());
                
                continue;
            }
            
            logger.debug(
                    methodLogName + 
                    " - rule evaluation complete for " +
                    message.getMessageIDString() +
                    ".");

            // Stored on the message; VirtualProductTask.processVirtualProducts reads this field.
            message.associationBlocks = associationBlocks;
            
            if (useVirtualProducts == true)
            {
                OCAFile[] productFiles = null;
                
                // Each block's products are handled on their own, so a classification failure in
                // one block skips only that block.
                for (int i = 0; i < associationBlocks.length; i++)
                {
                    try 
                    {
                        // Product files are classified by the same rule set as the input frames
                        // before they join the calibration set.
                        productFiles = 
                                ruleSet.classify(
                                        associationBlocks[i].getProductFiles());
                    } 
                    catch (Exception e) 
                    {
                        logger.error(
                                methodLogName + 
                                " - error classifying virtual products from"+
                                " association block " + 
                                (i + 1) +
                                " for " +
                                message.getMessageIDString() +
                                ": " +
                                e.getMessage());
                        
                        continue;
                    } 
                    
                    // Each product's LINKNAME card is set to the value of its own PIPEFILE card.
                    for (int j = 0; j < productFiles.length; j++)
                    {
                        productFiles[j].setCard(
                                "LINKNAME", 
                                OCAFileWrappers.getValueObject(
                                        productFiles[j], 
                                        "PIPEFILE"));
                    }
                    
                    logger.info(
                            methodLogName + 
                            " - adding " +
                            productFiles.length +
                            (productFiles.length != 1 ?
                                    " virtual products" :
                                    " virtual product") +
                            " from association block " +
                            (i + 1) +
                            " for " +
                            message.getMessageIDString() +
                            " to the calibration file set.");
                    
                    // The classified products join the instrument's calibration file set, which
                    // getCalibrationFiles supplies to associate for later messages.
                    instrumentConfiguration.addCalibrationFiles(productFiles);
                }
            }
        }
    }
}

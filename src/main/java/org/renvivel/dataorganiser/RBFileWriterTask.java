package org.renvivel.dataorganiser;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.renvivel.oca.backend.AssociationBlock;
import org.renvivel.oca.backend.RBFileWriter;
import org.renvivel.util.stream.Message;
import org.renvivel.util.stream.ProcessingTask;

/**
 * The {@code RBFileWriterTask} class is used to create output reduction blocks
 * for {@code DOMessage}s with types 6, 7 or 8. Any such message is expected to
 * contain details of the reduction blocks to be written within the 
 * {@link DOMessage#associationBlocks}.
 */
public class RBFileWriterTask
    extends ProcessingTask
{
    // Logging
    static final Logger logger = Logger.getLogger(RBFileWriterTask.class);
    private static final String classLogName = "RBFileWriterTask";
    
    // Member variables
    private final DOConfiguration configuration;
    private final RBFileWriter    rbFileWriter;
    private final String          productDir;
    private final String          tplExtension;
    
    private final String          instrument;
    
    /**
     * Instantiate an {@code RBFileWriterTask}
     *
     * @param configuration The {@link DOConfiguration} object used to determine 
     *                      the name of the directory into which the written 
     *                      reduction blocks are deposited as well as the 
     *                      extension to apply to templates reduction blocks.
     * @param instrument the name of the instrument for which reduction blocks
     *                   should be processed
     * @param taskName the name used to identify the task.
     * @throws NullPointerException if the input {@code configuration} is 
     *         {@code null}
     */
    RBFileWriterTask(DOConfiguration configuration, String instrument, String taskName)
        throws NullPointerException
    {
        super(taskName, 1, 0);
        
        String methodLogName = classLogName + "::" + classLogName + "()";
        logger.trace(methodLogName);

        if (configuration == null)
        {
            String message = methodLogName + " - configuration must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }
        this.configuration = configuration;
        // The configuration values are read once here, so later configuration changes do not
        // affect a running task.
        this.productDir     = configuration.getString(
                                "do.product.directory");
        this.tplExtension   = configuration.getString(
                                "do.template.rb.file.extension");
        // A single writer, bound to the do.rb.directory value, writes every reduction block this
        // task produces.
        this.rbFileWriter = new RBFileWriter(configuration.getString(
                                "do.rb.directory"));
        
        // This value is compared with the lower-cased OLAS-ID, so only a lower-case instrument
        // name can match.
        this.instrument = instrument;
    }

    /**
     * Verifies whether the input {@link Message} should be processed by
     * this task.
     * <p>
     * Only {@code DOMessage}s with type 6, 7 or 8 will be accepted by this
     * routine.
     * 
     * @param message the {@link Message} to be checked.
     * @return {@code true} if the message should be processed by this task; 
     *         {@code false} otherwise.
     */
    @Override
    protected boolean canProcessMessage(Message message) 
    {
        String methodLogName = classLogName + "::canProcessMessage()";
        logger.trace(methodLogName);
        
        // The type is read before the instanceof test, so a null message fails here.
        int messageType = message.getMessageType();
        // No check on the number of OCAFiles present in this message, nor even
        // on whether they match the required selection criteria
        if (    message instanceof DOMessage
                && (    messageType == DOMessage.DO_MSG_SINGLE_FILE
                     || messageType == DOMessage.DO_MSG_TEMPLATE
                     || messageType == DOMessage.DO_MSG_DAYTIME))
        {
            logger.debug(methodLogName + " - accepted message ["
                         + ((DOMessage)message).getMessageIDString() + "].");
            return true;
        }
        
        logger.debug(methodLogName + " - rejected message ["
                     + message.getMessageTypeString() + "].");
        return false;
    }

    /**
     * Generates one reduction block for each valid
     * {@link org.renvivel.oca.backend.AssociationBlock} of the configured
     * instrument within the messages in the input {@code msgList}.
     * 
     * @param msgList {@link List} of {@link Message}s to be processed.
     */
    @Override
    protected void process(List<Message> msgList) 
    {
        String methodLogName = classLogName + "::process()";
          logger.trace(methodLogName);
          
          Iterator<Message> msgIterator = msgList.iterator();
          DOMessage message = null;
          AssociationBlock[] associationBlocks = null;
          while (msgIterator.hasNext()) {
              // This cast relies on canProcessMessage having passed only DOMessages.
              message = (DOMessage)msgIterator.next();  
              associationBlocks = message.associationBlocks;
              if (associationBlocks.length == 0) {
                  logger.info(methodLogName + " - no reduction blocks to write"
                              + " for " + message.getMessageIDString() + ".");
              }
              else {
                  int numRBs = 0;
                  for (int i = 0; i < associationBlocks.length; i++) {
                      AssociationBlock currentAb = associationBlocks[i];
                      if (currentAb.isValid()) {
                          // Only blocks of the configured instrument are written
                          String olasId = 
                                  OCAFileWrappers.getValueString(message.fileSet.first(), 
                                                     "OLAS-ID");
                          if (   this.instrument.equals(olasId.toLowerCase())) {
                              configuration.getInstrumentConfiguration(olasId.toLowerCase());
                              
                              // The block receives the OLAS-ID in its original case, not the
                              // lower-cased form used for matching.
                              currentAb.setInstrument(olasId);
                              currentAb.setProductDir(this.productDir);
                              // Type 7 messages are the collated templates emitted by
                              // HardTemplateCollatorTask. Only their blocks get the template
                              // extension.
                              if (    message.getMessageType() 
                                      == DOMessage.DO_MSG_TEMPLATE) {
                                  // Collated templates get the template extension
                                  currentAb.setGroupEventExt(this.tplExtension);
                              }
                              // A failure is logged and the loop moves on to the next block, so
                              // one bad block does not stop the rest. numRBs counts successful
                              // writes only.
                              try {
                                  currentAb.accept(rbFileWriter);
                              } catch (Exception e) {
                                  logger.error(methodLogName + " - association"
                                               + " block " + (i + 1) + " for "
                                               + message.getMessageIDString()
                                               + " encountered an error "
                                               + "[" + e.getMessage() + "] "
                                               + "whilst trying and failing to"
                                               + " generate a reduction block.");
                                  continue;
                              }
                              numRBs++;
                              logger.info(methodLogName + " - association block "
                                          + (i + 1) + " for " 
                                          + message.getMessageIDString() 
                                          + " has generated reduction block " 
                                          + numRBs + ".");
                              
                          }
                      }
                      else {
                          logger.debug(methodLogName + " - association block "
                                       + (i + 1) + " for " 
                                       + message.getMessageIDString() 
                                       + " does not need to generate a reduction block.");
                      }
                  }
                  // The summary counts all blocks, including invalid and other-instrument ones,
                  // against only the blocks actually written.
                  logger.info(methodLogName + " - finished with " 
                              + message.getMessageIDString() 
                              + " (" + associationBlocks.length + " association "
                              + "block" + (associationBlocks.length != 1 ? "s" : "")
                              + " generated " + numRBs + " reduction block" 
                              + (numRBs != 1 ? "s" : "") + ").");
              }
          }
    }
}

package org.renvivel.dataorganiser;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.util.stream.Message;
import org.renvivel.util.stream.ProcessingTask;

/**
 * The {@code HardTemplateCollatorTask} class is used to assemble
 * {@link OCAFile}s belonging to the same "hard" template (i.e. one with an
 * identical {@literal TPL.START} FITS keyword) into new
 * {@link DOMessage}s of the template collating type.
 * <p>
 * For correct operation, it is necessary that the task being passed
 * {@link OCAFile}s which belong to "hard" templates have the
 * {@literal TPL.START}, {@literal TPL.EXPNO} and {@literal TPL.NEXP} FITS
 * keywords set with the following caveats:
 * <ol>
 * <li>Obviously, the {@literal TPL.START}, {@literal TPL.EXPNO} and
 * {@literal TPL.NEXP} keywords must be present with valid values in the
 * incoming {@link OCAFile}s;</li>
 * <li>Exposure number starts from 1;</li>
 * <li>{@link OCAFile}s should be sorted in time order.</li>
 * </ol>
 * <p>
 * Only new file set messages whose first file satisfies the configured
 * {@link FrameSelector} are accepted by {@link #canProcessMessage(Message)}.
 */
public class HardTemplateCollatorTask
        extends ProcessingTask
{
    // Logging
    static final Logger logger = Logger.getLogger(HardTemplateCollatorTask.class);
    private static final String classLogName = "HardTemplateCollatorTask";

    // Member variables
    private final DOConfiguration configuration;
    private final FrameSelector selector;
    
    /**
     * Grouping parameter used to label the template elements
     * {@literal DO.TEMPLATES} FITS keyword.
     * <p>
     * At the moment, only one group name is allowed for the collated hard 
     * templates.
     */
    private static final String TEMPLATE_NAME = "STANDARD";
    
    /**
     * Repository for hard template file sets. {@link OCAFile}s will be added to
     * this {@link TreeSet}, sorted using the
     * {@link OCAFileComparator#instance()} and kept here until the complete
     * template has been assembled.
     */
    private final TreeSet<OCAFile> currentTemplate;
    
    /**
     * Stores the {@literal TPL.START} value of the most recent hard template
     * collated.
     */
    private String currentTplStart;
    
    /**
     * Stores the total number of exposures as specified by a {@literal TPL.NEXP}
     * value.
     */
    private int currentTplNExp;
    
    /**
     * Stores the current exposure number recorded in this template.
     */ 
    private int currentTplExpNo;
    
    /**
     * The {@link BigInteger} representation of the maximum possible number of 
     * exposures.
     */
    final static BigInteger MAX_EXPOSURES = 
                            BigInteger.valueOf(Integer.MAX_VALUE);
    
    /**
     * Instantiate a {@code HardTemplateCollatorTask}.
     *
     * @param taskName the name used to identify the task (can be {@code null}).
     * @param configuration the {@link DOConfiguration} used to determine the
     *                      details of how the
     *                      {@link ProcessingTask} should behave so as to meet
     *                      the configuration requirements (must not be
     *                      {@code null}).
     * @param selector the {@link FrameSelector} driving the determination 
     *                 whether an incoming {@link DOMessage} should be accepted
     *                 for this processing task (must not be {@code null}).
     * @throws NullPointerException if either of {@code configuration} or
     *                              {@code selector} are {@code null}.
     * @throws IllegalArgumentException if the {@code selector} contains no
     *                                  selection criteria.
     */
    HardTemplateCollatorTask(String taskName, 
            DOConfiguration configuration, FrameSelector selector)
        throws NullPointerException, IllegalArgumentException
    {
        super(taskName, 1, 0);
    
        String methodLogName = classLogName + "::" + classLogName + "() " 
                            + taskName;
        logger.trace(methodLogName);
        
        // Throw exceptions for invalid values
        if (    configuration == null
             || selector      == null)
        {
            String message = methodLogName + " - configuration [" + configuration 
                            + "] and selector [" + selector + "] must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }
        // A selector with no criteria is refused before any field is assigned, so no task is ever
        // built without a real selection rule.
        if (selector.isNullFrameSelector()) {
            String message = methodLogName + " - selector has no criteria.";
            logger.fatal(message);
            throw new IllegalArgumentException(message);
        }
        this.configuration = configuration;
        this.selector      = selector;
    
        // The comparator decides what counts as a duplicate here. Files that compare as 0 are one
        // element, so a second such file is refused by add() and dropped from the template.
        this.currentTemplate         = new TreeSet<OCAFile>(OCAFileComparator.instance());
        // Files with an empty TPL.START are skipped before any comparison, so this empty start
        // never matches. The first template file therefore always opens a new template. Count and
        // total both start at 0, so that first switch does not emit an empty, "incomplete"
        // template.
        this.currentTplStart         = "";
        this.currentTplNExp          =  0;
        this.currentTplExpNo         =  0;
    }

    /* (non-Javadoc)
     * @see org.renvivel.util.stream.ProcessingTask#canProcessMessage(org.renvivel.util.stream.Message)
     */
    @Override
    protected boolean canProcessMessage(Message message) 
    {
        String methodLogName = classLogName + "::canProcessMessage() " 
                             + this.getTaskName();
        logger.trace(methodLogName);
        
        // The type test comes before the cast below. Only DOMessages of type 6 get past it, and
        // process() relies on this filtering when it casts.
        if (    !(message instanceof DOMessage)
             || message.getMessageType() != DOMessage.DO_MSG_SINGLE_FILE)
        {
            logger.debug(methodLogName + " - rejected message [" 
                         + message.getMessageTypeString() + "].");
            return false;
        }
        
        DOMessage msg = (DOMessage)message;
        
        // For this it does not matter how many OCAFiles exist within the
        // DOMessage, only that those present match the configured selection
        // criteria. Therefore, just use the first
        OCAFile file = msg.fileSet.first();
        boolean acceptMessage = selector.selects(file);
        logger.debug(methodLogName + " - "
                     + (acceptMessage ? "accepted" : "rejected")
                     + " message [" + msg.getMessageIDString() + "].");
        
        return acceptMessage;
    }

    /* (non-Javadoc)
     * @see org.renvivel.util.stream.ProcessingTask#process(java.util.List)
     */
    @Override
    protected void process(List<Message> msgList) 
    {
        String methodLogName = classLogName + "::process() " 
                             + this.getTaskName();
        logger.trace(methodLogName);
        
        // Collects the template messages created while processing this list
        LinkedList<DOMessage> templateList = new LinkedList<DOMessage>();
                
        // Iterate through the input msgList
        Iterator<Message> msgIterator = msgList.iterator();
        
        // Initialise temporary variables
        DOMessage  message                = null;
        OCAFile    file                   = null;
        String     msgLeafFilename        = null;
        String     msgTplStart            = null;  // As a string
        int        msgTplExpNo            =  0;
        int        msgTplNExp             =  0;
        BigInteger msgTplExpNoBigInteger  = null;
        BigInteger msgTplNExpBigInteger   = null;
        while (msgIterator.hasNext()) {
            message = (DOMessage)msgIterator.next();
           
            // Only the first file of each message is read, so each message counts as a single
            // exposure.
            file = message.fileSet.first();
            msgLeafFilename = OCAFileWrappers.getLeafFilename(file, 
                                                "LINKNAME");
            msgTplStart = OCAFileWrappers.getValueString(file, "TPL.START");
            // The result is null both when TPL.EXPNO is absent and when its value is not a
            // BigInteger. Either way the file is treated as not part of a template.
            msgTplExpNoBigInteger = OCAFileWrappers.getTypedValueObject(file, 
                                                      "TPL.EXPNO", 
                                                      false, 
                                                      BigInteger.class);
            msgTplNExpBigInteger  = OCAFileWrappers.getTypedValueObject(file, 
                                                      "TPL.NEXP", 
                                                      false, 
                                                      BigInteger.class);
            // getValueString returns "" for an absent, undefined or untyped TPL.START, so this one
            // test covers all three cases.
            if (    ""  .equals(msgTplStart)
                 || msgTplExpNoBigInteger == null
                 || msgTplNExpBigInteger  == null) {
                logger.info(methodLogName + " - file [" + msgLeafFilename 
                             + "] is not part of a template.");
                continue;
            }
            else if (msgTplExpNoBigInteger.compareTo(BigInteger.ONE) < 0
                  || msgTplExpNoBigInteger.compareTo(MAX_EXPOSURES)  > 0
                  || msgTplNExpBigInteger .compareTo(BigInteger.ONE) < 0
                  || msgTplNExpBigInteger .compareTo(MAX_EXPOSURES)  > 0) {
                logger.error(methodLogName + " - file [" + msgLeafFilename 
                             + "] is faulty. The exposure number [" 
                             + msgTplExpNoBigInteger 
                             + "] or total number of exposures [" 
                             + msgTplNExpBigInteger + "] is invalid.");
                continue;
            }
            msgTplExpNo = msgTplExpNoBigInteger.intValue();
            msgTplNExp  = msgTplNExpBigInteger .intValue();
            // For example, TPL.EXPNO 5 with TPL.NEXP 4 is dropped here and never reaches the
            // template state.
            if (msgTplExpNo > msgTplNExp) {
                logger.error(methodLogName + " - file [" + msgLeafFilename 
                             + "] is faulty. The exposure number [" 
                             + msgTplExpNo 
                             + "] is larger than the total number of"
                             + " exposures [" + msgTplNExp + "] in its"
                             + " template.");
                continue;
            }
            
            // Membership is decided only by TPL.START string equality. Any other value closes the
            // current template, even if that template returns later.
            if (msgTplStart.equals(this.currentTplStart)) {
                // The file belongs to the current template
                
                if (msgTplNExp != this.currentTplNExp) {
                    // The total is never lowered below the next expected exposure number. Example:
                    // exposure 3 of 5 has been seen and a file says NEXP 2, so the total becomes
                    // 4. The file's own EXPNO (at most 2) then becomes the current count at the
                    // assignment below.
                    if (msgTplNExp < this.currentTplExpNo + 1) {
                        logger.error(methodLogName + " - file ["
                                     + msgLeafFilename 
                                     + "] attempts to reduce the number of"
                                     + " exposures ["
                                     + this.currentTplNExp + " -> "
                                     + msgTplNExp + "] in template [TPL.START: " 
                                     + this.currentTplStart 
                                     + "] to less than the number of exposures"
                                     + " already seen ["
                                     + (this.currentTplExpNo + 1) + "]."
                                     + " Forcing number of exposures to "
                                     + (this.currentTplExpNo + 1) + ".");
                        this.currentTplNExp = this.currentTplExpNo + 1;
                    }
                    else {
                        logger.info(methodLogName + " - template [TPL.START: " 
                                    + this.currentTplStart + "] now has "
                                    + msgTplNExp + " exposures (was "
                                    + this.currentTplNExp + ").");
                        this.currentTplNExp = msgTplNExp;
                    }
                }
                
                // An out-of-sequence number is only warned about. The count jumps to the file's
                // number, so skipped exposures still count toward completion.
                if (msgTplExpNo != this.currentTplExpNo + 1) {
                    logger.warn(methodLogName + " - template [TPL.START: " 
                                + this.currentTplStart + "] exposure number"
                                + " changed oddly to " + msgTplExpNo 
                                + " (expected " + (this.currentTplExpNo + 1) + ").");
                }
                // The count advances before add(), so a file later refused as a duplicate still
                // moves the count. This is why the closing check compares the set size with the
                // total.
                this.currentTplExpNo = msgTplExpNo;
                    
                // Make a copy of the file to be kept in the template set
                OCAFile fileCopy = new OCAFile(file);
                
                // Add to the current template if it is a new file
                // Add some extra FITS card for bookkeeping
                if (this.currentTemplate.add(fileCopy)) {
                    logger.info(methodLogName + " - added file [" 
                            + msgLeafFilename + "] to ongoing template [TPL.START: " 
                            + this.currentTplStart + "] as exposure " 
                            + this.currentTplExpNo + " of " + this.currentTplNExp 
                            + ".");
                    
                    // set the template flag
                    message.makeTemplateElement();
                    // The existing DO.TEMPLATES value is extended, not replaced. An absent card
                    // reads as "", giving "[STANDARD]", while "[A]" becomes "[A][STANDARD]". The
                    // card is set on both objects because the template holds a separate OCAFile
                    // instance.
                    String templates  = OCAFileWrappers.getValueString(file, 
                                                          "DO.TEMPLATES")
                                        + "["
                                        + TEMPLATE_NAME
                                        + "]";
                    // Set this in both the leaf file and its copy in the current
                    // template, just in case it needs to be accessed here later
                    file.setMetaCard("DO.TEMPLATES",
                                     templates);
                    fileCopy.setMetaCard("DO.TEMPLATES",
                                         templates);
                }
                else {
                    // The file collides with one already in the template
                    // (same OLAS ID and MJD-OBS); find that file to report it.
                    OCAFile[] currentTemplateFiles = currentTemplate.toArray(
                                       new OCAFile[currentTemplate.size()]);
                    Arrays.sort(currentTemplateFiles, OCAFileComparator.instance());
                    // binarySearch needs the array ordered by the same comparator that refused the
                    // add, so that a conflicting element can be located.
                    int index = Arrays.binarySearch(currentTemplateFiles, file, 
                                                    OCAFileComparator.instance());
                    // add() refused the file, so an element comparing equal must exist. A negative
                    // index means the set and comparator disagree. The AssertionError ends the
                    // whole call, and later messages in the list are not processed.
                    if (index < 0) {
                        String errorMessage = methodLogName + " - file [" 
                                + msgLeafFilename 
                                + "] could not be added to the current"
                                + " template set, but no conflicting file"
                                + " could be found.";
                        logger.fatal(errorMessage);
                        throw new AssertionError(errorMessage);
                    }
                    logger.error(methodLogName + " - file ["
                                    + msgLeafFilename
                                    + "] has the same OLAS ID ["
                                    + OCAFileWrappers.getValueString(file, 
                                        "OLAS-ID")
                                    + "] and MJD-OBS ["
                                    + OCAFileWrappers.getValueString(file, 
                                        "MJD-OBS")
                                    + "] as file ["
                                    + OCAFileWrappers.getValueString(
                                        currentTemplateFiles[index],
                                        "LINKNAME")
                                    + "]. This is not permitted;"
                                    + " dropping file ["
                                    + msgLeafFilename
                                    + "] from template.");
                }
            }
            else {
                // The file does not belong to the current template; create a new one    
                if (this.currentTplExpNo != this.currentTplNExp) {
                    // The current template is incomplete; emit it anyway
                    templateList.add(new DOMessage(
                                        DOMessage.DO_MSG_TEMPLATE,
                                        currentTemplate,
                                        TEMPLATE_NAME,
                                        false));
                    logger.warn(methodLogName + " - closing template [TPL.START: "
                                + this.currentTplStart + "] prematurely with "
                                + this.currentTplExpNo + " exposure"
                                + (this.currentTplExpNo != 1 ? "s" : "")
                                + " (expected " + this.currentTplNExp + ").");
                }
                logger.info(methodLogName + " - beginning new template [TPL.START: " 
                            + msgTplStart + "].");
                // The state is reset to this file's values. A start above exposure 1 is logged
                // below but still collated.
                this.currentTplStart = msgTplStart;
                this.currentTplExpNo = msgTplExpNo;
                this.currentTplNExp  = msgTplNExp;
                
                // Clear the old template contents
                currentTemplate.clear();
                
                logger.info(methodLogName + " - added file [" 
                            + msgLeafFilename + "] to new template [TPL.START: " 
                            + this.currentTplStart + "] as exposure " 
                            + this.currentTplExpNo + " of " + this.currentTplNExp 
                            + ".");
                
                // Make a copy of the file to be kept in the template set
                OCAFile fileCopy = new OCAFile(file);
                // The set has just been cleared, so this add always succeeds and needs no
                // duplicate handling.
                this.currentTemplate.add(fileCopy);
                
                // set the template flag
                message.makeTemplateElement();
                String templates  = OCAFileWrappers.getValueString(file, 
                                                      "DO.TEMPLATES")
                                    + "["
                                    + TEMPLATE_NAME
                                    + "]";
                // Set this in both the leaf file and its copy in the current
                // template, just in case it needs to be accessed here later
                file.setMetaCard   ("DO.TEMPLATES",
                                    templates);
                fileCopy.setMetaCard   ("DO.TEMPLATES",
                                    templates);

                if (this.currentTplExpNo != 1) {
                    logger.error(methodLogName + " - template [TPL.START: "
                                 + this.currentTplStart + "] started with exposure "
                                 + this.currentTplExpNo + " (expected 1)."
                                 + " At least one exposure has gone missing;"
                                 + " attempting to collate template regardless.");
                }
            }

            // Template identification and collating is complete; add the
            // template to the list if it is complete.
            if (this.currentTplExpNo == this.currentTplNExp) {
                
                // Signal completion
                templateList.add(new DOMessage(DOMessage.DO_MSG_TEMPLATE,
                                               currentTemplate,
                                               TEMPLATE_NAME,
                                               false));
                // Skipped numbers and refused duplicates make the set smaller than the total.
                // Example: exposures 1 and 3 of NEXP 3 close with 2 files.
                if (currentTemplate.size() != this.currentTplNExp) {
                    logger.error(methodLogName + " - closing template [TPL.START: "
                                 + this.currentTplStart + "] with "
                                 + currentTemplate.size() + " exposure"
                                 + (currentTemplate.size() != 1 ? "s" : "")
                                 + " (expected " + this.currentTplNExp + ").");
                }
                else {
                    logger.info(methodLogName + " - closing template [TPL.START: "
                                + this.currentTplStart + "] with "
                                + this.currentTplNExp + " exposure"
                                + (this.currentTplNExp != 1 ? "s" : "")
                                + ".");
                }
            }
        }
        
        // Add the templateList to the original msgList for further processing
        msgList.addAll(templateList);
    }
    
}

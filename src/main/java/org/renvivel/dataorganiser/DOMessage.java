package org.renvivel.dataorganiser;

import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.renvivel.oca.backend.AssociationBlock;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.util.stream.Message;

/**
 *
 * Description
 * ===========
 * An instances of this class is passed between the modules of the Data Organiser stream to represent a message unit.
 * An message contains a set of one or more OCAFile objects.
 *
 */
public class DOMessage
    extends Message
{
    /** The logging facility. */
    static final Logger logger = Logger.getLogger(DOMessage.class);
    /**
     * Prefix of every method name used in trace output and in fatal and exception messages, e.g.
     * "DOMessage::isVirtual()".
     */
    private static final String classLogName = "DOMessage";

    /** The message type for single file units. */
    static final int DO_MSG_SINGLE_FILE = 6;

    /** The message type for template units. */
    static final int DO_MSG_TEMPLATE = 7;

    /** The message type for 'daytime mode' units. */
    static final int DO_MSG_DAYTIME = 8;

    /** The message type for 'calibration file expiry' units. */
    static final int DO_MSG_CALIBRATION_FILE_EXPIRY = 9;

    /** The set of OCAFile elements that make up the unit. */
    final TreeSet<OCAFile> fileSet;

    /** Reflects whether the file in this message is a template element. */
    private boolean isTemplateElement = false;

    /** The template name (for template units). */
    private final String templateName;

    /** Reflects whether the file in this message is virtual. */
    private final boolean isVirtual;

    /** The set of association blocks derived from the rules of the rule set responsible for this message. */
    AssociationBlock [] associationBlocks = new AssociationBlock [0];

    /**
     * Creates a DOMessage object with message type 'DO_MSG_SINGLE_FILE'.
     *  @param file The OCAFile object that is the element in the set carried by this message instance.
     *  @param isVirtual Reflects whether the OCAFile object is virtual.
     */
    DOMessage (OCAFile file, boolean isVirtual)
        throws NullPointerException
    {
        // This constructor skips the type, template and virtual checks of
        // the general constructor, so a virtual file is accepted here as single-file messages may
        // carry one.
        super(DO_MSG_SINGLE_FILE);

        String methodLogName = classLogName + "::DOMessage(" + "OCAFile" + ")";

        logger.trace(methodLogName);

        //validate the parameter and throw an exception if invalid
        if (file == null) {
            String message = methodLogName + " - file must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }

        //finish building the message instance
        this.fileSet = new TreeSet<OCAFile>(OCAFileComparator.instance());
        // The set holds exactly one file when built, so fileSet.first() in getMessageIDString has
        // an element to return.
        this.fileSet.add(file);
        // Single-file messages carry no template name, and getTemplateName returns null for them
        // regardless.
        this.templateName = null;
        this.isVirtual = isVirtual;
    }

    /**
     * Creates a DOMessage object with the given message type.
     *  @param msgType The type of message. Must be DO_MSG_SINGLE_FILE, DO_MSG_TEMPLATE, DO_MSG_DAYTIME or
     *                 DO_MSG_CALIBRATION_FILE_EXPIRY.
     *  @param fileSet The set of OCAFile objects that make up the frame unit.
     *  @param templateName The name of the template.
     *                      Must be supplied when, and only when, msgType is DO_MSG_TEMPLATE.
     *  @param isVirtual Reflects whether any of the files is virtual.
     *                   Only permitted for messages of type DO_MSG_SINGLE_FILE or DO_MSG_CALIBRATION_FILE_EXPIRY.
     */
    DOMessage (int msgType, TreeSet<OCAFile> fileSet, String templateName, boolean isVirtual)
        throws IllegalArgumentException, NullPointerException
    {
        super(msgType);

        String methodLogName = classLogName + "::DOMessage(" + "int, TreeSet<OCAFile>" + ")";

        // Every rule is checked before any field is assigned. The first failure is logged as fatal
        // and thrown, so no partly built message is returned.
        logger.trace(methodLogName);

        //validate parameters and throw an exception if invalid
        if ((msgType < DO_MSG_SINGLE_FILE) || (msgType > DO_MSG_CALIBRATION_FILE_EXPIRY)) {
            // The accepted range 6 to 9 is exactly the four DO_MSG_ constants. Lower types belong
            // to the base Message class and are refused here.
            String message = methodLogName + " - msgType must be DO_MSG_SINGLE_FILE, DO_MSG_TEMPLATE, DO_MSG_DAYTIME or DO_MSG_CALIBRATION_FILE_EXPIRY.";
            logger.fatal(message);
            throw new IllegalArgumentException(message);
        }

        if (fileSet == null) {
            String message = methodLogName + " - fileSet must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }

        // An empty set is refused because getMessageIDString reads fileSet.first(), which throws
        // on an empty TreeSet.
        if (fileSet.isEmpty()) {
            String message = methodLogName + " - fileSet must contain at least one element.";
            logger.fatal(message);
            throw new IllegalArgumentException(message);
        }

        // A template message needs a non-null, non-empty name. Any other type must pass null, so
        // even an empty string is refused for it.
        if (msgType == DO_MSG_TEMPLATE) {
            if ((templateName == null) || ("".equals(templateName))) {
                String message = methodLogName + " - message type is DO_MSG_TEMPLATE, but templateName" + (templateName == null ? " is null." : " is empty.");
                logger.fatal(message);
                throw new IllegalArgumentException(message);
            }
        }
        else {
            if (templateName != null) {
                String message = methodLogName + " - message type is not DO_MSG_TEMPLATE, but templateName is set.";
                logger.fatal(message);
                throw new IllegalArgumentException(message);
            }
        }

        // Only types 6 and 9 may be virtual. For the other types isVirtual() reports false anyway.
        if (isVirtual && (msgType != DO_MSG_SINGLE_FILE) && (msgType != DO_MSG_CALIBRATION_FILE_EXPIRY)) {
            String message = methodLogName + " - only messages of type DO_MSG_SINGLE_FILE or DO_MSG_CALIBRATION_FILE_EXPIRY may carry virtual files.";
            logger.fatal(message);
            throw new IllegalArgumentException(message);
        }

        //finish building the message instance

        this.fileSet = new TreeSet<OCAFile>(fileSet);

        // The TreeSet copied above keeps the ordering of the caller's sorted set. Later changes to
        // the caller's set do not reach this message, but the OCAFile objects are shared.
        this.templateName = templateName;

        this.isVirtual = isVirtual;
    }

    /**
     * Returns the message type of the message as a string.
     * @return The message type string.
     */
    @Override
    public String getMessageTypeString()
    {
        String methodLogName = classLogName + "::getMessageTypeString()";

        logger.trace(methodLogName);

        int messageType = getMessageType();
        // Types below 6 are the base class's own types, such as the end-of-stream type that
        // DataOrganiser.main handles, so their names come from Message.
        if (messageType < DO_MSG_SINGLE_FILE) {
            return super.getMessageTypeString();
        }

        String result;
        switch(messageType) {
            case DO_MSG_SINGLE_FILE: result = "SINGLE FILE"; break;
            case DO_MSG_TEMPLATE: result = "TEMPLATE"; break;
            case DO_MSG_DAYTIME: result = "DAYTIME"; break;
            case DO_MSG_CALIBRATION_FILE_EXPIRY: result = "CALIBRATION FILE EXPIRY"; break;
            // Types above 9 are refused by the general constructor, so this label is only a
            // fallback.
            default: result = "UNKNOWN (" + messageType + ")"; break;
        }

        return result;
    }

    /**
     * Returns whether the message type supports fast-forwarding. All DO messages do.
     * @return TRUE.
     */
    @Override
    public boolean permitsFastForwarding()
    {
        String methodLogName = classLogName + "::permitsFastForwarding()";

        logger.trace(methodLogName);

        return true;
    }

    /**
     * Returns the message ID as a string.
     * This consists of some of its metadata.
     *
     * @return The message identifier string.
     */
    String getMessageIDString() {

        String methodLogName = classLogName + "::getMessageIDString()";

        logger.trace(methodLogName);

        String result;

        // Every branch reads fileSet.first(), the lowest file in the set's ordering, and relies on
        // both constructors refusing an empty set.
        switch(getMessageType()) {
            case DO_MSG_SINGLE_FILE: //single file
                result = "single file [" + OCAFileWrappers.getLeafFilename(this.fileSet.first(), "LINKNAME") + "]";
                break;
            case DO_MSG_TEMPLATE: //template
                // Example result: template [<OLAS-ID>][SIG.TEMPLATE.NAME: <name>][TPL.START:
                // <start>][3 files]. The suffix is singular only for exactly one file.
                result =
                    "template [" +
                    OCAFileWrappers.getValueString(this.fileSet.first(), "OLAS-ID") +
                    "][" +
                    "SIG.TEMPLATE.NAME" +
                    ": " +
                    this.templateName +
                    "][" +
                    "TPL.START" +
                    ": " +
                    OCAFileWrappers.getValueString(this.fileSet.first(), "TPL.START") +
                    "][" +
                    this.fileSet.size() +
                    (this.fileSet.size() != 1 ? " files]" : " file]");
                break;
            case DO_MSG_DAYTIME: //daytime
                result =
                    "daytime file set [" +
                    OCAFileWrappers.getValueString(this.fileSet.first(), "OLAS-ID") +
                    "][" +
                    this.fileSet.size() +
                    (this.fileSet.size() != 1 ? " files]" : " file]");
                break;
            case DO_MSG_CALIBRATION_FILE_EXPIRY: //calibration file expiry
                result = "calibration file expiry set [" + OCAFileWrappers.getLeafFilename(this.fileSet.first(), "LINKNAME") + "][" + this.fileSet.size() + (this.fileSet.size() != 1 ? " files]" : " file]");
                break;
            default: result = "UNKNOWN (" + getMessageTypeString() + ")"; break;
        }

        return result;
    }

    /**
     * Modifies the value of a metacard for all files in the collection.
     * @param metakeyword The metakeyword part of the card.
     * @param value The value to give to the card.
     * @exception NullPointerException If keyword or value are null.
     * @exception IllegalArgumentException If the value is not of a recognised type.
     */
    void setMetaCardForAllFiles(String metakeyword, Object value)
        throws NullPointerException, IllegalArgumentException
    {
        String methodLogName = classLogName + "::setMetaCardForAllFiles()";

        logger.trace(methodLogName);

        logger.debug(methodLogName + " - setting metakeyword [" + metakeyword + "] to [" + value + "] for all files.");

        // Files are updated in the set's sort order. If one file rejects the value, the exception
        // leaves the loop and earlier files keep their new value.
        Iterator<OCAFile> iterator = this.fileSet.iterator();

        while (iterator.hasNext()) {
            iterator.next().setMetaCard(metakeyword, value);
        }
    }

    /**
     * Modifies the value of a keyword/metakeyword pair for all files in the file set.
     * @param keyword The keyword.
     * @param value The new value.
     * @exception NullPointerException if the keyword or value are null.
     * @exception IllegalArgumentException if the keyword is not recognised by the ESO hierarch convention
     *            or if the value is not of a recognised type.
     */
    void setBothCardsForAllFiles(String keyword, Object value) throws NullPointerException, IllegalArgumentException {

        String methodLogName = classLogName + "::setBothCardsForAllFiles()";

        logger.trace(methodLogName);

        logger.debug(methodLogName + " - setting keyword and metakeyword [" + keyword + "] to [" + value + "] for all files.");

        Iterator<OCAFile> iterator = this.fileSet.iterator();

        while (iterator.hasNext()) {
            // Same partial-update behaviour as setMetaCardForAllFiles when one file rejects the
            // keyword or value.
            OCAFileWrappers.setValueObject(iterator.next(), keyword, value, true);
        }
    }

    /**
     * Returns whether the file in this message is a template element.
     * Only messages of type DO_MSG_SINGLE_FILE can be a template element.
     * @return TRUE if the file is a template element, FALSE if not.
     */
    boolean isTemplateElement()
    {
        String methodLogName = classLogName + "::isTemplateElement()";

        logger.trace(methodLogName);

        // Other types report false without reading the flag.
        if (getMessageType() == DO_MSG_SINGLE_FILE) {
            return this.isTemplateElement;
        }
        else {
            return false;
        }
    }

    /**
     * Sets that the file in this message is a template element.
     * An exception will be throw if this message is not of type DO_MSG_SINGLE_FILE or carries a virtual file.
     */
    void makeTemplateElement()
        throws IllegalStateException, UnsupportedOperationException
    {
        String methodLogName = classLogName + "::makeTemplateElement()";

        logger.trace(methodLogName);

        // The type is checked first, so a non-single-file message gets
        // UnsupportedOperationException even if virtual. The flag only ever goes from false to
        // true, and nothing here resets it.
        if (getMessageType() == DO_MSG_SINGLE_FILE) {
            if (!this.isVirtual) {
                this.isTemplateElement = true;
            }
            else {
                String message = methodLogName + " - this message is carrying a virtual file. Virtual files cannot be template elements.";
                logger.fatal(message);
                throw new IllegalStateException(message);
            }
        }
        else {
            String message = methodLogName + " - this operation is only permitted for messages of type DO_MSG_SINGLE_FILE.";
            logger.fatal(message);
            throw new UnsupportedOperationException(message);
        }
    }

    /**
     * Returns the name of the template.
     * Only messages of type DO_MSG_TEMPLATE have a template name.
     * @return The template name, or null if this message is not of type DO_MSG_TEMPLATE.
     */
    String getTemplateName()
    {
        String methodLogName = classLogName + "::getTemplateName()";

        logger.trace(methodLogName);

        // For type 7 the constructor guarantees a non-null, non-empty name.
        if (getMessageType() == DO_MSG_TEMPLATE) {
            return this.templateName;
        }
        else {
            return null;
        }
    }

    /**
     * Reflects whether the files in the message carries virtual files.
     * @return TRUE if any of the files in this message is virtual, FALSE otherwise.
     */
    boolean isVirtual()
    {
        String methodLogName = classLogName + "::isVirtual()";

        logger.trace(methodLogName);

        int messageType = getMessageType();

        // The general constructor refuses isVirtual for other types, so false here matches the
        // stored value.
        if ((messageType == DO_MSG_SINGLE_FILE) || (messageType == DO_MSG_CALIBRATION_FILE_EXPIRY)) {
            return this.isVirtual;
        }
        else {
            return false;
        }
    }
}

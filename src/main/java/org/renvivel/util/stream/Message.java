package org.renvivel.util.stream;

import org.apache.log4j.Logger;

/**
 *
 * Description
 * ===========
 * The unit passed between the tasks of a stream. Types below 6 are the system messages of this
 * class (1 is end of stream); subclasses use the types from 6 on.
 *
 */
public class Message
{
    /** The logging facility. */
    static final Logger logger = Logger.getLogger(Message.class);
    private static final String classLogName = "Message";

    /** The message type for end of stream. */
    public static final int MSG_END_OF_STREAM = 1;

    /** The lowest message type that is not a system message. */
    static final int FIRST_USER_TYPE = 6;

    /** The type of this message. */
    private final int messageType;

    /**
     * Creates a message of the given type.
     * @param messageType The type of message.
     */
    public Message(int messageType)
    {
        String methodLogName = classLogName + "::Message()";

        logger.trace(methodLogName);

        this.messageType = messageType;
    }

    /**
     * Returns the message type.
     * @return The message type.
     */
    public int getMessageType()
    {
        return this.messageType;
    }

    /**
     * Returns the message type of the message as a string.
     * @return The message type string.
     */
    public String getMessageTypeString()
    {
        String methodLogName = classLogName + "::getMessageTypeString()";

        logger.trace(methodLogName);

        if (this.messageType == MSG_END_OF_STREAM) {
            return "END OF STREAM";
        }
        // Only end of stream has a name. Any other type, for example 7, prints as "UNKNOWN (7)".
        return "UNKNOWN (" + this.messageType + ")";
    }

    /**
     * Returns whether the message may skip a task that does not process it (see CrossOverTask).
     * System messages keep their place in the stream, so the base class returns FALSE.
     * @return FALSE.
     */
    public boolean permitsFastForwarding()
    {
        String methodLogName = classLogName + "::permitsFastForwarding()";

        logger.trace(methodLogName);

        // Subclasses override this so that user messages can cross a CrossOverTask. System
        // messages keep their place behind the data before them.
        return false;
    }

    /**
     * Reflects whether this is a system message of the base class.
     * @return TRUE if the message type is below FIRST_USER_TYPE.
     */
    boolean isSystemMessage()
    {
        // Below 6 includes 0 and negative types, so SystemPassThroughTask hands those out of the
        // stream too.
        return this.messageType < FIRST_USER_TYPE;
    }
}

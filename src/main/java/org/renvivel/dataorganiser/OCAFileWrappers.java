package org.renvivel.dataorganiser;

import java.io.File;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.UndefinedFITSValue;
import org.renvivel.oca.fits.UntypedFITSValue;

/**
 * Functions that wrap around {@link org.renvivel.oca.fits.OCAFile} functions.
 * <p>
 * All functions are static.
 */
public class OCAFileWrappers {

    // Logging
    static final Logger logger = Logger.getLogger(OCAFileWrappers.class);
    private static final String classLogName = "OCAFileWrappers";

    /**
     * Takes an {@link org.renvivel.oca.fits.OCAFile}, a FITS keyword name and 
     * outputs the associated value if present, formatted as a string.
     * <p>
     * An empty string is returned if the FITS keyword is absent or its value
     * is undefined or untyped.
     * <p>
     * The FITS header {@literal Card}s are searched first, then the
     * {@literal MetaCard}s.
     * 
     * @param file the {@link OCAFile} from which the keyword is desired.
     * @param keyword the keyword for which the value is desired
     * @return the keyword value, or an empty string if the keyword is absent.
     * @throws NullPointerException if {@code file} or {@code keyword} is
     *         {@code null}
     */
    static String getValueString(OCAFile file, String keyword) throws NullPointerException {
        
        String methodLogName = classLogName + "::getValueString(OCAFile, String)";
        logger.trace(methodLogName);
        
        // Header cards are searched before MetaCards. The value is never null, since absence
        // yields an UndefinedFITSValue, so toString() is safe.
        Object value = OCAFileWrappers.getValueObject(file, keyword, false);
        if (    value instanceof UndefinedFITSValue
             || value instanceof UntypedFITSValue) {
            return "";
        }
        else {
            return value.toString();
        }
    }
    
    /**
     * Takes an {@link org.renvivel.oca.fits.OCAFile}, a FITS keyword name and 
     * outputs the associated value if present, formatted as a string.
     * <p>
     * An empty string is returned if the FITS keyword is absent or its value
     * is undefined or untyped.
     * <p>
     * If {@code preferMetakeywords} is {@code true}, the {@literal MetaCard}s
     * are searched first; otherwise the FITS header {@literal Card}s are.
     * If the value cannot be found in the preferred set, the other will be 
     * searched.
     * 
     * @param file the {@link OCAFile} from which the keyword is desired.
     * @param keyword the keyword for which the value is desired
     * @param preferMetakeywords if true, {@literal MetaCard}s get priority,
     *                           whereas if false, FITS header cards get
     *                           priority
     * @return the keyword value, or an empty string if the keyword is absent.
     * @throws NullPointerException if {@code file} or {@code keyword} is
     *         {@code null}
     */
    static String getValueString(OCAFile file, String keyword, boolean preferMetakeywords) throws NullPointerException {
        
        String methodLogName = classLogName + "::getValueString(OCAFile, String, boolean)";
        logger.trace(methodLogName);
        
        // This is identical to the two-argument form except for the caller-chosen search order.
        Object value = OCAFileWrappers.getValueObject(file, keyword, preferMetakeywords);
        if (    value instanceof UndefinedFITSValue
            || value instanceof UntypedFITSValue) {
            return "";
        }
        else {
            return value.toString();
        }
    }
    
    /**
     * Takes an {@link OCAFile} and a user-specified FITS keyword name, 
     * and returns the object associated with that keyword.
     * The default case prioritises FITS headers cards over the
     * {@literal MetaCard}s.
     * <p>
     * This function tries to output a value in all cases (unlike 
     * {@link OCAFileWrappers#getTypedValueObject(OCAFile, String, boolean, Class)}, 
     * which does a strict data type check).
     * <p>
     * If the keyword is not found, this routine returns a new
     * {@link UndefinedFITSValue} object
     * 
     * @param file the {@link OCAFile} from which the keyword is desired.
     * @param keyword the keyword for which the value is desired
     * @return the keyword value, or an empty {@link UndefinedFITSValue} if the 
     *         keyword is absent.
     * @throws NullPointerException if any of the arguments are {@code null} 
     */
    static Object getValueObject(OCAFile file, String keyword)
        throws NullPointerException
    {
        String methodLogName = classLogName + "::getValueObject(OCAFile, String)";
        logger.trace(methodLogName);
        
        return getValueObject(file, keyword, false);
    }
    
    /**
     * Takes an {@link OCAFile} and a user-specified FITS keyword name, 
     * and returns the object associated with that keyword.
     * <p>
     * This function tries to output a value in all cases (unlike 
     * {@link OCAFileWrappers#getTypedValueObject(OCAFile, String, boolean, Class)}, 
     * which does a strict data type check).
     * <p>
     * If {@literal preferMetakeywords} is {@literal true}, the
     * {@literal MetaCard}s are searched first; otherwise the FITS header
     * {@literal Card}s are. If the value cannot be found in the preferred set,
     * the other will be searched.
     * <p>
     * If the keyword does not exist anywhere, the routine returns a new 
     * {@link UndefinedFITSValue} object.
     * 
     * @param file the {@link OCAFile} from which the keyword is desired.
     * @param keyword the keyword for which the value is desired
     * @param preferMetakeywords if true, {@literal MetaCard}s get priority,
     *                           whereas if false, FITS header cards get
     *                           priority
     * @return the keyword value
     * @throws NullPointerException if {@code file} or {@code keyword} is
     *         {@code null} 
     */
    static Object getValueObject(OCAFile file, String keyword, boolean preferMetakeywords)
        throws NullPointerException
    {
        String methodLogName = classLogName + "::getValueObject(OCAFile, String, boolean)";
        logger.trace(methodLogName);
        
        // Both checks happen before any card lookup, so a null argument always fails with this
        // message rather than inside OCAFile.
        if (    file    == null
             || keyword == null) {
            String message = methodLogName +
                             " - file [" + file + "] and keyword [" + keyword 
                             + "] must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }
        
        Object value = null;
        if (preferMetakeywords) {
            // A null from either card map means the keyword is absent from that set, so the other
            // set is searched next.
            value = file.getMetaCards().get(keyword);
        }
        else {
            value = file.getCards().get(keyword);
        }
        if (value == null) {
            if (preferMetakeywords) {
                value = file.getCards().get(keyword);
            }
            else {
                value = file.getMetaCards().get(keyword);
            }
        }
        // This method never returns null. Callers detect absence by testing for UndefinedFITSValue
        // instead.
        if (value == null) {
            value = new UndefinedFITSValue();
        }
        
        return value;
    }

    /**
     * Takes an {@link OCAFile}, a user-specified FITS keyword name, 
     * and a {@link java.lang.Class}, and returns the value associated with that
     * keyword; however, this will do a strict data type check.
     * <p>
     * If {@literal preferMetakeywords} is {@literal true}, the
     * {@literal MetaCard}s are searched first; otherwise the FITS header
     * {@literal Card}s are. If the value cannot be found in the preferred set,
     * the other will be searched. 
     * If the value is absent or is of the wrong type, this routine returns a 
     * null pointer.
     * <p>
     * To retrieve a value regardless of its type, use the more general
     * {@link OCAFileWrappers#getValueObject(OCAFile, String, boolean)}
     * function.
     * 
     * @param file the {@link OCAFile} from which the keyword is desired
     * @param keyword the keyword for which the value is desired
     * @param preferMetakeywords if true, {@literal MetaCard}s get priority,
     *                           whereas if false, FITS header cards get
     *                           priority
     * @param valueType the {@link java.lang.Class} to which the return value 
     *                  must be an instance
     * @return the keyword value
     * @throws NullPointerException if file, keyword or valueType are set to null
     */
    static <T> T getTypedValueObject(OCAFile file, String keyword, 
                                                  boolean preferMetakeywords,
                                                  Class<T> valueType) 
    throws NullPointerException
    {
    	String methodLogName = classLogName + "::getTypedValueObject()";
    	logger.trace(methodLogName);
    	
        if (valueType == null) {
            String message = methodLogName 
                             + " - valueType [" + valueType
                             + "] must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }
        
        Object value = getValueObject(file, keyword, preferMetakeywords);
        // Absence yields an UndefinedFITSValue, which fails this test for a type such as
        // BigInteger. It is returned as is only when valueType accepts it, for example
        // Object.class.
        if (!valueType.isInstance(value)) {
            value = null;
        }
        
        // Class.cast(null) returns null, so a rejected value reaches the caller as null, not as a
        // ClassCastException.
        return valueType.cast(value);
    }
    
    /**
     * Takes an {@link org.renvivel.oca.fits.OCAFile}, the name of a FITS keyword 
     * containing a filename, 
     * and returns just the leaf filename of its value.
     * <p>
     * e.g. {@code getLeafFilename(OCAFile, "LINKNAME")} might return
     * {@code "example.fits"} instead of
     * {@code "/data/products/example.fits"}
     * <p>
     * If the keyword is absent, an empty string is returned.
     * 
     * @param file the {@link OCAFile} from which the keyword is desired
     * @param keyword the keyword for which the value is desired
     * @return the file name corresponding to the value of the FITS keyword.
     * @throws NullPointerException if file or keyword are set to null
     */
    static String getLeafFilename(OCAFile file, String keyword)
        throws NullPointerException
    {
        String methodLogName = classLogName + "::getLeafFilename()";
        logger.trace(methodLogName);
        
        // Only the part after the last platform path separator is kept. For example,
        // "/data/products/example.fits" gives "example.fits", and an absent keyword gives an empty
        // name.
        return new File(OCAFileWrappers.getValueString(file, keyword)).getName();
    }
    
    /**
     * Sets a keyword and its value, which can be of any type, in either the FITS 
     * header or as a {@literal MetaCard}, as appropriate.
     * <p>
     * If the {@code setBoth} flag is {@code true}, the value is set in both the 
     * FITS header and as a {@literal MetaCard}.
     * <p>
     * If the {@code setBoth} flag is {@code false}, the keyword-value 
     * pair is set as a {@literal MetaCard} unless 
     * the specified keyword already exists in the FITS header, in which case
     * the value is set in the FITS header.
     * 
     * @param file the {@link OCAFile} in which the keyword should be set
     * @param keyword the keyword to be set
     * @param value the {@link java.lang.Object} instance to be set as the value
     * @param setBoth a flag to signal whether to add a value to both the 
     *                FITS header and as a {@literal MetaCard}.
     * @throws IllegalArgumentException if the keyword is invalid.
     * @throws NullPointerException if the file is undefined
     */
    static void setValueObject(OCAFile file, String keyword, Object value, boolean setBoth)
        throws IllegalArgumentException, NullPointerException
    {
        String methodLogName = classLogName + "::setValueObject()";
        logger.trace(methodLogName);
        
        // Only file is checked here. A null keyword goes straight to the OCAFile setters.
        if (file == null) {
            String message = methodLogName + " - file must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }
        
        // Unless both are requested, set the value in the FITS header only if
        // the keyword already exists there, otherwise as a MetaCard
        if (setBoth) {
            file.setCard(keyword, value);
            file.setMetaCard(keyword, value);
        }
        else {
            // Without setBoth, a new header card is never created. Keywords already in the header
            // are updated there, and all others become MetaCards.
            if (file.getCards().get(keyword) == null) {
                file.setMetaCard(keyword, value);
            }
            else {
                file.setCard(keyword, value);
            }
        }
    }
}

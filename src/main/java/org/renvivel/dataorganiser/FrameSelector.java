package org.renvivel.dataorganiser;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.TypedHeaderCard;

/**
 * An instance of this class represents a list of keyword/value criteria for
 * one instrument. A frame is selected if and only if its value for each
 * criterion's keyword equals the criterion's value.
 * <p>
 * There may be 0, 1 or any other number of criteria. A frame selector with
 * no criteria is the null frame selector, which selects no frame.
 */
class FrameSelector {
    
    /*
     * ========================================================================
     * Class Variables and Constants
     * ========================================================================
     */    

    /**
     * Logger instance.
     */
    static final Logger logger = Logger.getLogger(FrameSelector.class);
    
    /**
     * DEBUG: Class name.
     */
    private static final String classLogName = "FrameSelector";
    
    
    /*
     * ========================================================================
     * Instance Variables and Constants
     * ========================================================================
     */
    private final String instrumentName;
    /**
     * This holds the caller's array itself, not a copy. Later changes to its elements bypass the
     * constructor's card type check.
     */
    private final TypedHeaderCard[] criterionArray;
    
    
    /*
     * ========================================================================
     * Constructor(s)
     * ========================================================================
     */
    
    /**
     * Constructor.
     * <p>
     * This constructor checks that no criterion in <tt>criteria</tt> is of
     * type 1 or 2, i.e. that every criterion defines a value to select for.
     * 
     * @param instrumentName                    the name of the instrument the
     *                                          frame selector is valid for
     * @param criteria                          the criterion array
     * @throws IllegalArgumentException         if a criterion in
     *                                          <tt>criteria</tt> does not
     *                                          define a value to select for
     * @throws NullPointerException             if <tt>instrumentName</tt> or
     *                                          <tt>criteria</tt> are
     *                                          <tt>null</tt>
     */
    FrameSelector(String instrumentName, TypedHeaderCard[] criteria)
            throws IllegalArgumentException, NullPointerException {

        final String methodLogName = classLogName+"::FrameSelector()";
        logger.trace(methodLogName);
        
        // This check has to come before the loop, which reads criteria.length. A null element
        // inside criteria still fails later, at getType(), without this message.
        if( (instrumentName == null) ||  (criteria == null) ) {
        	String message = methodLogName+" - instrumentName [" +
                    instrumentName+"] and criteria"+
                    (criteria == null ? " [null]" : "")+" must not be null.";
        	logger.fatal(message);
            throw new NullPointerException(message);
        }
        
        // Criteria shall define values to select for: card types 1 and 2 are
        // not accepted.
        for(int i = 0; i < criteria.length; i++) {
            // Card types 1 and 2 are refused because, per this class's rule, every criterion must
            // carry a value to compare against.
            if(criteria[i].getType() == TypedHeaderCard.UNDEFINED ||
                    criteria[i].getType() == TypedHeaderCard.UNTYPED) { 

            	// Criteria are numbered from 1 in the message, e.g. "criterion 2 [KEY] of 3".
            	String message = methodLogName+" - criterion "+(i+1)+" ["+
                        (criteria[i].getKey(0))+"] of "+criteria.length+
                        " does not define a value to select for.";
                logger.fatal(message);
                throw new IllegalArgumentException(message);
            }
                    
        }
        
        this.instrumentName = instrumentName;
        // An empty array is accepted and makes this the null frame selector.
        criterionArray = criteria;
    }  // FrameSelector()
    
    
    /*
     * ========================================================================
     * Package Methods
     * ========================================================================
     */

    /**
     * Returns the name of the instrument this FrameSelector applies to.
     *
     * @return                      the instrument's name
     */
    String getInstrumentName() {
        
        // DEBUG: set up logging.
    	final String methodLogName = classLogName+"::getInstrumentName()";
    	logger.trace(methodLogName);
        
        return instrumentName;
    } // getInstrumentName()

    
    /**
     * Returns <tt>true</tt> if the length of the <tt>criterionArray</tt> is
     * equal to 0.
     *
     * @return                      <tt>true</tt> if the
     *                              <tt>criterionArray</tt> is empty
     */     
    boolean isNullFrameSelector() {

        // DEBUG: Set up logging.
    	final String methodLogName = classLogName+"::isNullFrameSelector()";
    	logger.trace(methodLogName);

        return (criterionArray.length == 0);
    }  // isNullFrameSelector()
    
    
    /**
     * Checks if the <tt>OCAFile</tt> specified by the <tt>frame</tt> parameter
     * matches all criteria specified in this <tt>FrameSelector</tt>'s
     * <tt>criterionArray</tt>. The null frame selector selects no frame.
     *
     * @param frame                 an <tt>OCAFile</tt> to be checked
     * @return                      <tt>true</tt> if and only if all criteria
     *                              match
     * @throws NullPointerException if <tt>frame</tt> is <tt>null</tt>
     */     
    boolean selects(OCAFile frame) throws NullPointerException {
        
        // DEBUG: Set up logging.
    	final String methodLogName = classLogName+"::selects()";
    	logger.trace(methodLogName);
        
        if(frame == null) {
        	String message = methodLogName+" - frame must not be null.";
        	logger.fatal(message);
        	throw new NullPointerException(message);
        }
        
        String leafFilename = OCAFileWrappers.getLeafFilename(frame, "LINKNAME");
        
        // Special rule: the null frame selector does not select any frame.
        if(isNullFrameSelector()) {
            logger.debug(methodLogName+" - this is the null FrameSelector. Frame '"+
                    leafFilename+"' not selected.");
            return false;
        }
        
        // Check each of the criteria in the array of criteria for a match,
        // starting with the first one.
        Object valueObject = null;
        for(int i = 0; i < criterionArray.length; i++) {
            // Only the first key of each criterion card is looked up in the frame.
            valueObject = OCAFileWrappers.getValueObject(frame,
                    criterionArray[i].getKey(0));
            
            // The test uses equals() on the frame's value object, so the types must agree as well
            // as the values. For example, Integer 5 does not equal Double 5.0. The first mismatch
            // ends the check.
            if( ! (valueObject.equals(criterionArray[i].getValueObject()) ) ) {
                logger.info(methodLogName+" - frame '"+leafFilename+
                        "' does not match the specified value for keyword '"+
                        criterionArray[i].getKey(0)+"' [specified: "+
                        criterionArray[i].getValueObject()+"][actual: "+
                        valueObject+"]. Frame not selected.");
                return false;
            }
        }  // for each criterion
        
        logger.debug(methodLogName+" - frame '"+
        		leafFilename+"' selected.");
        return true;
    }  // selects()
}  // FrameSelector

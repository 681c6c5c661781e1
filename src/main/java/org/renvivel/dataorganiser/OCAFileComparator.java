package org.renvivel.dataorganiser;

import java.math.BigDecimal;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.OCAFile;

/**
 * Provides a {@link Comparator} implementation for sorting by the OLAS ID
 * of a {@link OCAFile} first, followed by the MJD-OBS,
 * then finally the PIPEFILE.
 * <p>
 * This can be used to compare {@link OCAFile}s directly.
 * <p>
 * This implementation is used by the {@link HardTemplateCollatorTask}, but
 * is also available for use by other clients if required.
 */
public class OCAFileComparator 
    implements Comparator<OCAFile>
{
    // Logging
    static final Logger logger = Logger.getLogger(OCAFileComparator.class);
    private static final String classLogName = "OCAFileComparator";
    
    // Stateless implementation, so singleton pattern works
    private static final OCAFileComparator instance = new OCAFileComparator();
    
    /**
     * Returns the singleton instance to be used for comparing
     * {@link OCAFile}s.
     * 
     * @return the single instance of this {@link Comparator}
     */ 
    public static OCAFileComparator instance() {
        String methodLogName = classLogName + "::instance()";
        logger.trace(methodLogName);
        
        return instance;
    }
    
    private OCAFileComparator() {
        String methodLogName = classLogName + "::" + classLogName + "()";
        logger.trace(methodLogName);
    }
    
    /**
     * Compares two {@code OCAFile}s for order. Returns a negative integer,
     * zero, or a positive integer as the first argument is less than, equal to,
     * or greater than the second.
     * <p>
     * Comparison is performed, in decreasing priority
     * <ol>
     * <li>OLAS ID with {@code string.compareTo()}; an undefined value is
     * treated as an empty string;</li> 
     * <li>then MJD-OBS numerically; a missing value sorts before a present
     * one, and if the value cannot be obtained from either file, the files
     * are considered equal (0);</li>
     * <li>then PIPEFILE with {@code string.compareTo()}; a missing value
     * sorts before a present one.</li>
     * </ol>
     * The contents of the {@code OCAFile}s are not modified.
     * 
     * @param file1 the {@link OCAFile} to be compared.
     * @param file2 the {@link OCAFile} to be compared against.
     * @return a negative integer, zero, or a positive integer as the first
     *         argument is less than, equal to, or greater than the second.
     * @throws NullPointerException if either of the arguments are
     *         {@code null}.
     */
    @Override
    public int compare(OCAFile file1, OCAFile file2) 
    {
        String methodLogName = classLogName + "::compare()";
        logger.trace(methodLogName);
        
        // Compare OLAS ID
        String olasIdFile1 = OCAFileWrappers.getValueString(file1, "OLAS-ID");
        String olasIdFile2 = OCAFileWrappers.getValueString(file2, "OLAS-ID");
        // An absent OLAS-ID reads as "", which sorts before every non-empty ID.
        if (olasIdFile1.compareTo(olasIdFile2) != 0)
        {
            // Determined by the OLAS ID string comparison;
            // no need to compare either the MJD or leaf filename
            return olasIdFile1.compareTo(olasIdFile2);
        }
        
        // OLAS ID's are the same; compare MJD's
        BigDecimal mjdFile1;
        BigDecimal mjdFile2;
        try {
            mjdFile1 = file1.getMjdObs();
        } catch (Exception e1) {
            mjdFile1 = null;
        }
        try {
            mjdFile2 = file2.getMjdObs();
        } catch (Exception e2) {
            mjdFile2 = null;
        }
        // A file without MJD-OBS sorts before one that has it; between two files without it
        // nothing can be robustly determined
        if (mjdFile1 == null && mjdFile2 == null) {
            return 0;
        }
        if (mjdFile1 == null) {
            return -1;
        }
        if (mjdFile2 == null) {
            return 1;
        }
        int rval = mjdFile1.compareTo(mjdFile2);
        
        if (rval != 0)
        {
            // MJD's are different; no need to compare leaf filenames
            return rval;
        }
        
        // Fall in to the PIPEFILE comparison
        String filenameFile1;
        String filenameFile2;
        try {
            filenameFile1 = file1.getPipefile();
        } catch (Exception e1){
            filenameFile1 = null;
        }
        try {
            filenameFile2 = file2.getPipefile();
        } catch (Exception e2) {
            filenameFile2 = null;
        }
        // A file without PIPEFILE sorts before one that has it, and two files without it are
        // equal.
        if (filenameFile1 == null && filenameFile2 == null) {
            return 0;
        }
        if (filenameFile1 == null) {
            return -1;
        }
        if (filenameFile2 == null) {
            return 1;
        }
        rval = filenameFile1.compareTo(filenameFile2);

        return rval;
    }

}

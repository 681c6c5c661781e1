package org.renvivel.dataorganiser;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.OCAFileFilter;

/**
 * Simple OCAFileFilter indicating whether a link file should be processed.
 */
class DOLinkFileFilter implements OCAFileFilter{
    /**
     * Log4J logger for this class
     */
    final static Logger logger = Logger.getLogger(DOLinkFileFilter.class);

    /**
     * Class name to display in log messages
     */
    private final static String classLogName = "DOLinkFileFilter";

    /**
     * The file extension of link files.
     */
    private final static String LINK_EXTENSION = ".link";

    /**
     * A single shared instance; the filter holds no per-call state.
     */
    private final static DOLinkFileFilter instance = new DOLinkFileFilter();

    static DOLinkFileFilter instance(){
	final String methodLogName = classLogName + "::instance()";
	logger.trace(methodLogName);
	return instance;
    }

    private DOLinkFileFilter(){
	final String methodLogName = classLogName + "::DOLinkFileFilter()";
	logger.trace(methodLogName);
    }

    // PUBLIC METHODS
    public boolean filter(OCAFile file){
	final String methodLogName = classLogName + "::filter()";
	logger.trace(methodLogName);
	// The decision rests on the LINKNAME value, not on the file's own path.
	final String linkName = OCAFileWrappers.getValueString(file, "LINKNAME");
	final int indexOfLastDot =  linkName.lastIndexOf('.');
	// Only a name ending exactly in ".link" (case-sensitive) is accepted; for example "a.link"
	// passes, while "a.link.bak" and "a.LINK" do not.
	if((indexOfLastDot < 0) || !linkName.substring(indexOfLastDot).equals(LINK_EXTENSION)){
	    logger.debug(methodLogName + " - rejected file [" + linkName + "].");
	    return false;
	}
	else{
	    logger.debug(methodLogName + " - accepted file [" + linkName + "].");
	    return true;
	}
    }
}

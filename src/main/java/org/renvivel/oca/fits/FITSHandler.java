package org.renvivel.oca.fits;

import java.io.IOException;
import java.util.Iterator;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.util.Cursor;

import org.apache.log4j.Logger;

/**
 * FITSHandler is a class representing a FITS file which is capable of providing access
 * to the header structure of a File. It provides methods for retrieving information from
 * the FITS file handled.
 * <p>HDUs are read through nom.tam.fits as they are requested; querying the number of
 * HDUs reads all of them.
 * <p>This class offers support for the HIERARCH convention for extended keywords, through the
 * use of the TypedHeaderCard class.
 */
public class FITSHandler
	implements DataTransportFormatHandler
{
	static Logger logger = Logger.getLogger(FITSHandler.class);
	
	/** Constant providing the HDU index for the Primary HDU */
	public static final int PRIMARY_HDU_INDEX = 0;
	
	/** The FITS file handled by this class */
	private Fits fitsFile;
	
	/** The name of the FITS file handled by this class */
	private String fitsFilename;
	
	/** Records whether all HDUs have been read into memory */
	private boolean readAllHDUs = false;
	
	/** if multiple cards with the same name are allowed */
	private boolean allowduplicates = true;
	
	
	/**
	 * Build a FITSHandler capable of serving FITS header cards from a file
	 * through nom.tam.fits. Does not throw an exception in case of
	 * duplicated keywords, will just log a warning.
	 * @param filename name of the file to read from
	 * @throws FileHandlerException there problem with the file
	 */
	public FITSHandler(String filename)
		throws FileHandlerException
	{
		// instruct nom.tam.fits to use HIERARCH style long keywords
		FitsFactory.setUseHierarch(true);
		
		// Open FITS file
		try
		{
			// The file is only opened here. nom.tam.fits reads HDUs when they are first requested,
			// so read errors surface in the getter methods rather than in the constructor.
			fitsFile = new Fits(filename);
		} catch (FitsException fe) // FITS file could not be opened
		{
			String message = "Could not open FITS file '"+filename+"'.";
			logger.error(message);
			throw new FileHandlerException(message, fe);
		}
		// Record filename
		fitsFilename = filename;
	}
	
	/**
	 * Build a FITSHandler capable of serving FITS header cards from a file
	 * through nom.tam.fits.
	 * @param filename name of the file to read from
	 * @param allowDuplicates allows duplicated keyword names
	 * @throws FileHandlerException if the file could not be opened
	 */
	public FITSHandler(String filename, boolean allowDuplicates)
		throws FileHandlerException
	{
		// instruct nom.tam.fits to use HIERARCH style long keywords
		FitsFactory.setUseHierarch(true);
		
		// Open FITS file
		try
		{
			fitsFile = new Fits(filename);
		} catch (FitsException fe) // FITS file could not be opened
		{
			String message = "Could not open FITS file '"+filename+"'.";
			logger.error(message);
			throw new FileHandlerException(message, fe);
		}
		// The single-argument constructor leaves this at true, so there duplicated keywords are
		// only logged.
		this.allowduplicates = allowDuplicates;
		// Record filename
		fitsFilename = filename;
	}
	
	/**
	 * Returns every card of the given HDU, in header order, as TypedHeaderCard objects. The first
	 * card that cannot be converted aborts the call. The duplicate check runs only after all cards
	 * are converted, so a conversion error is reported before a duplicate.
	 */
	public TypedHeaderCard[] getFITSCards(int hdu)
		throws FileHandlerException, TypedHeaderCardException
	{
		
		BasicHDU selectedHDU;
		
		// get usual BasicHDU
		try
		{
			// A null result, not an exception, means the index is past the last HDU. Any
			// exception, not only FitsException, is wrapped in a FileHandlerException.
			selectedHDU = fitsFile.getHDU(hdu);
		} catch (Exception e) // Requested HDU could not be read
		{
			String message = "Could not retrieve HDU "+hdu+" from FITS file '"+fitsFilename+"'.";
			logger.error(message);
			throw new FileHandlerException(message, e);
		}
		// Does selected HDU exist?
		if (selectedHDU == null)
		{
			String message = "HDU "+hdu+" could not be found in FITS file '"+fitsFilename+"'.";
			logger.error(message);
			throw new FileHandlerException(message);
		}
		// select Header object
		Header header = selectedHDU.getHeader();
		// get Cursor for header iteration
		Cursor iterator = header.iterator();
		// iterate over all header cards of selected HDU
		TypedHeaderCard[] results = new TypedHeaderCard[header.getNumberOfCards()];
		// Next free slot in results; cards keep the order in which the cursor returns them.
		int i = 0;
		while (iterator.hasNext())
		{
			// get current HeaderCard
			HeaderCard currentCard = (HeaderCard) iterator.next();
			// create a TypedHeaderCard out of it
			try {
		    results[i++] = new TypedHeaderCard(currentCard);
			} catch (Exception e)
			{
				    String message = "Could not use FITS header card '" + currentCard
				    		+ "' to construct a TypedHeaderCard object.";
				    logger.error(message);
				    throw new TypedHeaderCardException(message, e);
			}
		}
	    // Duplicated keywords either throw or only log a warning, depending on allowduplicates.
	    // When it throws, the converted cards are discarded.
	    checkDuplicates(header);
		// return retrieved TypedHeaderCard objects
		return results;
	}
	

	/**
	 * Returns one card per requested keyword, in the same order as requestedCards. A keyword
	 * absent from the header yields an undefined card rather than null, so the result has the
	 * request's length. An empty request gives an empty array.
	 */
	public TypedHeaderCard[] getFITSCards(
			int hdu,
			String[] requestedCards)
		throws FileHandlerException, TypedHeaderCardException
	{
		
		BasicHDU selectedHDU;
		
		// get usual BasicHDU
		try
		{
			selectedHDU = fitsFile.getHDU(hdu);
		} catch (Exception e) // Requested HDU could not be read
		{
			String message = "Could not retrieve HDU "+hdu+" from FITS file '"+fitsFilename+"'.";
			logger.error(message);
			throw new FileHandlerException(message, e);
		}
		// Does selected HDU exist?
		if (selectedHDU == null)
		{
			String message = "HDU "+hdu+" could not be found in FITS file '"+fitsFilename+"'.";
			logger.error(message);
			throw new FileHandlerException(message);
		}
		// select Header object
		Header header = selectedHDU.getHeader();
		// iterate over the requested keywords
		TypedHeaderCard[] results = new TypedHeaderCard[requestedCards.length];
		for (int i = 0; i < requestedCards.length; i++)
		{
			// get current HeaderCard for keyword
			String currentKey = TypedHeaderCard.formatKey(requestedCards[i], 2);
			// Names are normalised with TypedHeaderCard.formatKey before lookup, and an undefined
			// card carries that formatted key, not the name as requested.
			HeaderCard currentCard = header.findCard(currentKey);
			
			// See if there is a HeaderCard for the requested keyword
			if (currentCard == null)
			{	// No HeaderCard was found for the requested keyword
				try {
			    results[i] = new TypedHeaderCard(currentKey, false);
				} catch (Exception e)
				{
					    String message = "Could not use undefined keyword '" + currentKey
					    		+ "' to construct a TypedHeaderCard object "
					    		+ "with type set to UNDEFINED.";
					    logger.error(message);
					    throw new TypedHeaderCardException(message, e);
				}				
			} else
			{	// create a TypedHeaderCard out of retrieved card
				try {
			    results[i] = new TypedHeaderCard(currentCard);
				} catch (Exception e)
				{
					    String message = "Could not use FITS header card '" + currentCard
					    		+ "' to construct a TypedHeaderCard object.";
					    logger.error(message);
					    throw new TypedHeaderCardException(message, e);
				}
			}
		}
	    // The whole header is checked, not only the requested keywords, so a duplicate anywhere in
	    // the HDU affects this call.
	    checkDuplicates(header);
		// return retrieved TypedHeaderCard objects
		return results;
	}
	
    /**
     * Builds one message listing the key of every duplicated card, separated by commas, e.g.
     * "duplicated keywords found: A, B".
     */
    private void checkDuplicates (Header header)
    		throws TypedHeaderCardException
    {
        if (header.hadDuplicates())
        {
        	String msg = "duplicated keywords found: ";
        	Iterator<HeaderCard> it = header.getDuplicates().iterator();
            while (it.hasNext())
            {
            	msg += it.next().getKey();
            	if (it.hasNext()) msg += ", ";
            }

	        if (!allowduplicates)
	        	throw new TypedHeaderCardException(msg);
	        else
	        	logger.warn(msg);
		}
    }
	
	/**
	 * Get the number of HDUs in the FITS file that this FileHandler refers to.
	 * @return the number of HDUs in the file
	 * @throws FileHandlerException if a problem occurs whilst accessing the
	 * underlying file
	 */
	public int getNumberOfHDUs()
		throws FileHandlerException, TypedHeaderCardException
	{
		// If not already done, read all HDUs into memory
		if (!readAllHDUs)
		{	// read all HDUs
			try {
				// getHDU is called with 0, 1, 2, ... until it returns null, which forces every HDU
				// to be read. Fits.getNumberOfHDUs counts only HDUs already read, so this must
				// come first.
				int i = 0;
				while (fitsFile.getHDU(i++) != null) {};
				// Set only after the loop completes, so a failed read is attempted again on the
				// next call.
				readAllHDUs = true;
			} catch (Exception e){
				throw new FileHandlerException(e.getMessage());
			}
		}
		return fitsFile.getNumberOfHDUs();
	}
	
	/**
	 * Closes the FITS file, which stays open while HDUs may still be read. A failure to close is
	 * only logged.
	 */
	public void close()
	{
		try
		{
			fitsFile.close();
		} catch (IOException ioe)
		{
			logger.warn("Could not close FITS file '"+fitsFilename+"'.");
		}
	}
	
}

package org.renvivel.oca.fits;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import nom.tam.fits.FitsFactory;

import org.apache.log4j.Logger;

/**
 * HDRHandler is a class representing a HDR file which is capable of providing access
 * to the header structure of a File. It provides methods for retrieving information from
 * the HDR file handled.
 * <p>
 * The first time any information is queried from this class, all headers of a HDR file are
 * read into memory and remain in memory as long as the object persists.
 * <p>
 * This class offers support for the HIERARCH convention for extended keywords,
 * through the use of the TypedHeaderCard class.
 */
public class HDRHandler
implements DataTransportFormatHandler{
	
	static Logger logger = Logger.getLogger(HDRHandler.class);

	/**
	 * Constant providing the HDU index for the Primary HDU
	 */
	public static final int PRIMARY_HDU_INDEX = 0;

	/** The HDR file handled by this class */
	private BufferedReader hdrFile;

	/** The name of the HDR file handled by this class */
	private String hdrFilename;

	/** Records whether all headers have been read into memory */
	private boolean headersInMemory = false;

	/** All headers in the HDR file */
	private TypedHeaderCard[][] headers;

	/** Maps for headers once read from file **/
	private Map[] headerMaps;
	
    /**
     * Stays false when the single-argument constructor is used, so there a duplicated keyword
     * throws.
     */
    private boolean allowDuplicates;

	/**
	 * Build a HDRHandler capable of serving FITS header cards from a file. Duplicated
	 * keywords are not allowed: if one is found, a TypedHeaderCardException is thrown
	 * when the headers are read.
	 * 
	 * @param filename name of the file to read from
	 * @throws org.renvivel.oca.fits.FileHandlerException thrown when problems with the file
	 */
	public HDRHandler(String filename)
	throws FileHandlerException
	{
		// instruct nom.tam.fits to use HIERARCH style long keywords
		FitsFactory.setUseHierarch(true);

		// Open HDR file
		try
		{
			// The reader is consumed by the first call that needs the headers and then closed; a call
			// after a failed read opens the file again.
			hdrFile = new BufferedReader(new FileReader(filename));
		} catch (FileNotFoundException fnfe) // HDR file could not be opened
		{
			String message = "Could not open HDR file '" + filename + "'.";
			logger.error(message);
			throw new FileHandlerException(message, fnfe);
		}
		// Record filename
		hdrFilename = filename;
	}

	
	/**
	 * Build a HDRHandler capable of serving FITS header cards from a file
	 * 
	 * @param filename name of the file to read from
	 * @param allowDuplicates allows duplicated keyword names
	 * @throws org.renvivel.oca.fits.FileHandlerException thrown when problems with the file
	 */
	public HDRHandler(String filename, boolean allowDuplicates)
	throws FileHandlerException
	{
		// instruct nom.tam.fits to use HIERARCH style long keywords
		FitsFactory.setUseHierarch(true);

		// Open HDR file
		try
		{
			hdrFile = new BufferedReader(new FileReader(filename));
		} catch (FileNotFoundException fnfe) // HDR file could not be opened
		{
			String message = "Could not open HDR file '" + filename + "'.";
			logger.error(message);
			throw new FileHandlerException(message, fnfe);
		}
		
		this.allowDuplicates = allowDuplicates;
		
		// Record filename
		hdrFilename = filename;
	}

	/**
	 * Reads the whole file on the first call and caches the result for all later calls. Each line
	 * becomes one card, and a header runs up to and including its END card. Cards after the last
	 * END card are never added to any header. If any line fails, the read aborts and
	 * headersInMemory stays false, so the next call reads the file again from its start.
	 */
	private TypedHeaderCard[][] getFITSCards()
	throws FileHandlerException, TypedHeaderCardException
	{
		if (!headersInMemory)
		{
            LinkedList headerList = new LinkedList<>();
            LinkedList<TypedHeaderCard> currentHeader = new LinkedList<TypedHeaderCard>();
            // Keys seen in the current header only; cleared at each END so the same keyword in the
            // next header is not counted as a duplicate.
            SortedSet<String> uniqueKeywords = new TreeSet<String>();
            try
			{
                if (hdrFile == null)
                    hdrFile = new BufferedReader(new FileReader(hdrFilename));
                String currentLine;
                
                while ((currentLine = hdrFile.readLine()) != null)
                {
                    TypedHeaderCard currentCard;
                    try
					{
                        currentCard = new TypedHeaderCard(currentLine);

                    } catch (Exception e)
					{
	                    String message = "Could not use FITS header card '"
	                        + currentLine
	                        + "' to construct a TypedHeaderCard object.";
	                    logger.error(message);
	                    throw new TypedHeaderCardException(message, e);
                    }	
                    
                    String key = currentCard.getKey();
                    // COMMENT, HISTORY and empty keys are never recorded, so they may repeat
                    // freely. When duplicates are allowed, the repeated card is still added, so a
                    // header array may hold two cards with the same key.
                    if (uniqueKeywords.contains(key))
                    {
                    	if (!allowDuplicates)
                    		throw new TypedHeaderCardException("duplicated keyword found: " + key);
                    	else 
                    		logger.warn("duplicated keyword found: " + key);
                    }
                    else if (!key.equals("COMMENT") && !key.equals("HISTORY") && !key.equals(""))
                    	uniqueKeywords.add(key);

                    // The END card itself is stored, as the last card of its header.
                    currentHeader.add(currentCard);
                    
                    // an END card closes the current header
                    if (currentCard.getKey().equals("END"))
                    {
                    	headerList.add(currentHeader);
                    	currentHeader = new LinkedList<TypedHeaderCard>();
                    	// Fresh list and cleared key set for the next header.
                    	uniqueKeywords.clear();
                    }
					
                }

			} catch (IOException ioe) // Problem reading from HDR file
			{
				String message = "An IO error occurred whilst reading from HDR file '"+hdrFilename+"'.";
				logger.error(message);
				throw new FileHandlerException(message, ioe);
			} finally
			{
				// The reader is released whether the read succeeds or fails.
				try
				{
					if (hdrFile != null)
						hdrFile.close();
				} catch (IOException ioe)
				{
					logger.warn("Could not close HDR file '"+hdrFilename+"'.");
				}
				hdrFile = null;
			}
            
			int numHeaders = headerList.size();
			headers = new TypedHeaderCard[numHeaders][];
			int i = 0;
			Iterator iterator = headerList.iterator();
			TypedHeaderCard[] modelArray = new TypedHeaderCard[0];
			while (iterator.hasNext()) {
				headers[i++] = (TypedHeaderCard[]) ((LinkedList) iterator.next()).toArray(modelArray);
			}
			headerMaps = new Map[numHeaders];

			// Set only after every line has been parsed; this flag prevents any further read.
			headersInMemory = true;
		}

		return headers;
	}

	/**
	 * Returns the cached array itself, not a copy, so changes made by the caller are seen by later
	 * calls.
	 */
	public TypedHeaderCard[] getFITSCards(int header) throws FileHandlerException, TypedHeaderCardException
	{
		if (header >= getFITSCards().length)
		{	// Requested Header does not exist in this file
			String message = "Header "+header+" could not be found in HDR file '"+hdrFilename+"'.";
			logger.error(message);
			throw new FileHandlerException(message);
		}

		// return retrieved TypedHeaderCard objects
		return getFITSCards()[header];
	}

	public TypedHeaderCard[] getFITSCards(int header, String[] requestedCards) 
	throws FileHandlerException, TypedHeaderCardException
	{
		if (header >= getFITSCards().length)
		{	// Requested Header does not exist in this file
			String message = "Header "+header+" could not be found in HDR file '"+hdrFilename+"'.";
			logger.error(message);
			throw new FileHandlerException(message);
		}
		Map headerCards = getFITSCardMap(header);

		TypedHeaderCard[] results = new TypedHeaderCard[requestedCards.length];
		for (int i = 0; i < requestedCards.length; i++)
		{
			// get current HeaderCard for keyword
			String currentKey = TypedHeaderCard.formatKey(requestedCards[i], 2);
			// A card that is found is returned as the cached instance, shared with
			// getFITSCards(int).
			TypedHeaderCard currentCard = (TypedHeaderCard) headerCards.get(currentKey);

			// See if there is a HeaderCard for the requested keyword
			if (currentCard == null)
			{	// No HeaderCard was found for the requested keyword
				try
				{
					results[i] = new TypedHeaderCard(currentKey, false);
				} catch (Exception e)
				{
					String message = "Could not use undefined keyword '"+currentKey+"' to construct a TypedHeaderCard object "
					+"with type set to UNDEFINED.";
					logger.error(message);
					throw new TypedHeaderCardException(message, e);
				}				
			} else
			{
				// use retrieved card
				results[i] = currentCard;
			}
		}
		// return retrieved TypedHeaderCard objects
		return results;
	}

	private Map getFITSCardMap(int header) throws FileHandlerException, TypedHeaderCardException
	{
		if (header >= getFITSCards().length)
		{	// Requested Header does not exist in this file
			String message = "Header "+header+" could not be found in HDR file '"+hdrFilename+"'.";
			logger.error(message);
			throw new FileHandlerException(message);
		}

		// Each header's map is built on the first keyword lookup for that header and reused
		// afterwards.
		if (headerMaps[header] == null)
		{
			headerMaps[header] = new Hashtable((int) (getFITSCards().length / 0.75) + 1);
			TypedHeaderCard[] headerCards = getFITSCards(header);
			for (int i = 0; i < headerCards.length; i++)
			{
				// If a key repeats, the later card replaces the earlier one, so lookups return the
				// last occurrence.
				headerMaps[header].put(headerCards[i].getKey(),headerCards[i]);
			}
		}

		// return the keyword map of the header
		return headerMaps[header];
	}
	
	/**
	 * Get the number of headers in the HDR file that this FileHandler refers
	 * to.
	 * 
	 * @return the number of HDUs in the file
	 * @throws org.renvivel.oca.fits.FileHandlerException
	 *             if a problem occurs whilst accessing the underlying file
	 */
	public int getNumberOfHDUs() throws FileHandlerException, TypedHeaderCardException
	{
		// Triggers the full read of the file on first use.
		return getFITSCards().length;
	}

}

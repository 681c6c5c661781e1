/*
 * Runs the extraction batch: main builds an EKConfiguration, then gives its DAO, extension lists
 * and flags to an ExtractKeywords instance that processes each configured file in turn. For each
 * file a handler is chosen by extension. The product id, instrument prefix and time are derived
 * from the ARCFILE card. Each kept header card of each HDU becomes a Keyword stamped with those
 * values and its position. Tile-compressed headers are optionally rewritten by HeaderUncompress,
 * and the list is written through the DAO. The d_ fields hold per-file state that the next file
 * overwrites.
 */
package org.renvivel.extractkeywords;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.renvivel.extractkeywords.dal.Keyword;
import org.renvivel.extractkeywords.dal.KeywordsDAO;
import org.renvivel.oca.fits.DataTransportFormatHandler;
import org.renvivel.oca.fits.FITSHandler;
import org.renvivel.oca.fits.FileHandlerException;
import org.renvivel.oca.fits.HDRHandler;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.TypedHeaderCardException;

/**
 * The batch class that extracts the header keywords of a list of files and stores them.
 * 
 */
public class ExtractKeywords
{
   /**
    * Logger instance for logging purposes.
    */
   static final Logger logger = Logger.getLogger(ExtractKeywords.class);
   /**
    * Class name for log recording.
    */
   private static final String classLogName ="ExtractKeywords";

   /**
    * Keywords of the file being processed; cleared at the start of each extraction and refilled by
    * uncompression when that is enabled.
    */
   private List<Keyword> d_keywords = new ArrayList<Keyword>();
   private KeywordsDAO kwDao;
   private String[] hdrExtensions;
   private String[] fitsExtensions;
   private String[] allExtensions;
   /**
    * Identity of the current file, derived from ARCFILE by extractDpId and copied onto every
    * Keyword; instrument and time stay null when the name ends without a timestamp.
    */
   private String d_dpId;
   private String d_instrument;
   private Timestamp d_dpTime;
   
   private boolean uncompress;
   private boolean allowDuplicatedKeywords;
   
   public ExtractKeywords(KeywordsDAO kwDao, String[] hdrExtensions, String[] fitsExtensions, boolean uncompress, boolean allowDuplicatedKeywords)
   {
      this.kwDao = kwDao;
      this.uncompress = uncompress;
      this.allowDuplicatedKeywords = allowDuplicatedKeywords;
      this.hdrExtensions = hdrExtensions;
      this.fitsExtensions = fitsExtensions;
      // HDR extensions come first, as in execute(String); this combined list is used only to strip
      // the extension from the ARCFILE value.
      allExtensions = new String[hdrExtensions.length + fitsExtensions.length];
      System.arraycopy(hdrExtensions, 0, allExtensions, 0, hdrExtensions.length);
      System.arraycopy(fitsExtensions, 0, allExtensions, hdrExtensions.length, fitsExtensions.length);
   }
   

   /**
    * Execute the job(s).
    * 
    * @throws Exception
    *            on run time error(s).
    */
   public boolean execute(List<String> filenames) throws Exception
   {
      boolean success = true;
      for (String filename : filenames) {
    	  // The non-short-circuit &= always calls execute, so a failed file does not stop later
    	  // files. The result is true only if every file succeeded, and true for an empty list.
    	  success &= execute(filename);
      }
      return success;
   }
   
   
   /**
    * Picks a handler by suffix, trying HDR extensions before FITS ones, so a name matching both is
    * read as HDR. Every exception, as well as a missing handler, is logged and turned into a false
    * result so that the batch can move on.
    */
   public boolean execute(String filename)
   {
      DataTransportFormatHandler fileHandler = null;
      boolean success = true;
      
      try{
	    	  for (String ext : hdrExtensions) {
	    	     if(filename.endsWith(ext)) {
	 	        fileHandler = new HDRHandler(filename, allowDuplicatedKeywords);
	 	        break;
	 	     }
	    	  }
	    	  if (fileHandler == null) {
	          for (String ext : fitsExtensions) {
	             if(filename.endsWith(ext)) {
	     	        fileHandler = new FITSHandler(filename, allowDuplicatedKeywords);
	     	        break;
	     	     }
	          }
	    	  }
	    	  if (fileHandler != null)
	    		  execute(fileHandler);
	    	  else {
	    	     logger.error("No suitable DataTransportFormatHandler found for file " + filename);
	    	     success = false;
	    	  }
      }
      catch (Exception e) {
    	 logger.error(filename + " processing failed: - " + e.getMessage());
    	 success = false;
      }
      finally {
         // A FITS file stays open while its HDUs may be read; it is released once the file is done.
         if (fileHandler instanceof FITSHandler)
            ((FITSHandler) fileHandler).close();
      }
      return success;
   }
   
   
   /**
    * The identity must be extracted before the keywords, because extractKeywords stamps each
    * Keyword with d_dpId, d_instrument and d_dpTime. Exceptions go up to execute(String).
    */
   public void execute(DataTransportFormatHandler handler) throws Exception {
      extractDpId(handler);
      logger.info("Processing file: " + d_dpId);
      extractKeywords(handler);
      
      // HeaderUncompress clears and refills this same list and returns it, so d_keywords still
      // refers to the result.
      if(uncompress)
         d_keywords = new HeaderUncompress(handler, d_keywords).uncompress();
      
      for (Keyword kw : d_keywords) {
         logger.debug(kw.getName() + " " + kw.getValue() + " " + kw.getExtensionIndex() +" " + kw.getIndex());
      }
      
      kwDao.insert(d_keywords);
      logger.info(d_dpId + " successfully processed");
   }
   
   /**
    * Builds d_keywords from every HDU in order; each Keyword records its HDU number and its
    * position among the kept cards of that HDU.
    */
   private void extractKeywords(DataTransportFormatHandler handler) throws Exception {
      String methodLogName = classLogName + "::extractKeywords() - "; 
      d_keywords.clear();
      SortedSet<String> uniqueKeywords = new TreeSet<String>();
      
      for(int extensionIndex = 0; extensionIndex < handler.getNumberOfHDUs(); extensionIndex ++)
      {
         uniqueKeywords.clear();
         try
         {
        	    logger.debug(methodLogName + "extracting header " + extensionIndex);
               TypedHeaderCard[] cards = handler.getFITSCards(extensionIndex);
               // cardIndex counts only kept cards, so skipped separator cards leave no gaps; a
               // separator followed by two cards gives indices 0 and 1.
               int cardIndex = 0;
               for(TypedHeaderCard card : cards) {
            	  logger.debug(card.getKey());
            	  // Skip the header separator cards
            	  if(card.getKey().startsWith("===") || card.getKey().startsWith("Header listing for HDU")) continue;
            	  Keyword kw = Keyword.fromCard(card);
                  kw.setDpId(d_dpId);
                  kw.setDpPrefix(d_instrument);
                  kw.setDpTime(d_dpTime);
                  kw.setExtensionIndex(extensionIndex);
                  kw.setIndex(cardIndex);
                  d_keywords.add(kw);
                  cardIndex ++;
               }
 
         } catch (FileHandlerException e) {
        	 // Handler and card errors are rethrown as a plain Exception that carries only the
        	 // message, which ends processing of this file.
        	 throw new Exception(e.getMessage());
         } catch (TypedHeaderCardException e) {
        	 throw new Exception(e.getMessage());
         }
      }
   }
   
   /**
    * Reads ARCFILE and strips a configured extension to get the product id. If the remainder ends
    * with a dot and a millisecond timestamp, it is also split into the instrument prefix and the
    * time.
    */
   private void extractDpId(DataTransportFormatHandler handler) throws Exception {
	   String[] cards = new String[1];
	   cards[0] = "ARCFILE";
	   TypedHeaderCard[] foundCards = handler.getFITSCards(extensionContainingArcfile(handler), cards);
	   // One card comes back per requested key, so index 0 is ARCFILE; a null value is treated as
	   // the keyword being absent.
	   String arcFile = foundCards[0].getValue();
	   if (arcFile == null )
		   throw new Exception("File doesn't contain ARCFILE keyword");
	   boolean extensionFound = false;
	   for (String ext : allExtensions) {
		   // Only an extension preceded by a dot counts; with extension fits, ARCFILE X.fits gives
		   // id X. replaceFirst treats the dot and extension as a regular expression and removes
		   // the first occurrence.
		   if (arcFile.endsWith("." + ext)) {
			   d_dpId =  arcFile.replaceFirst("\\." + ext, "");
			   extensionFound = true;
			   break;
		   }
	   }
	   if(!extensionFound)
		   throw new Exception("File has invalid extension: " + arcFile);

	   // The whole id must match, so the timestamp has to end it; group 1 is everything before the
	   // dot in front of it.
	   String dateFormat = "\\d\\d\\d\\d-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d";
	   Pattern pattern = Pattern.compile( "(.*)\\.(" + dateFormat + ")");
	   Matcher matcher = pattern.matcher(d_dpId);
	   String dateString = "";
	   // If the name does not end with a millisecond timestamp, the file has no instrument and time.
	   d_instrument = null;
	   d_dpTime = null;
	   // The pattern always has two groups, so only matches() decides. Parsing uses the JVM's
	   // default time zone, and a parse exception fails the file.
	   if (matcher.matches() && matcher.groupCount() == 2) {
		   d_instrument = matcher.group(1);
		   dateString = matcher.group(2);
		   SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		   d_dpTime = new Timestamp(sdf.parse(dateString).getTime());
	   }
	   logger.debug("dpId = " + d_dpId);
	   logger.debug("instrument = " + d_instrument);
	   logger.debug("date = " + d_dpTime);
   }
   
   /**
    * Decides which HDU holds ARCFILE. A single-HDU file uses HDU 0. Otherwise HDU 1 is checked:
    * without ZIMAGE it is not tile compressed and HDU 0 is used, and with ZIMAGE and ZSIMPLE it
    * holds a compressed primary, so HDU 1 is used. HeaderUncompress.uncompress applies the same
    * test to decide whether to drop HDU 0.
    */
   private int extensionContainingArcfile(DataTransportFormatHandler handler) throws FileHandlerException, TypedHeaderCardException {
	   if(handler.getNumberOfHDUs() == 1)
			return 0;
	   
	   TypedHeaderCard[] cards = handler.getFITSCards(1, new String[] {"ZIMAGE", "ZSIMPLE"});
	   if (cards[0].isUndefined())
		   return 0;
	   if (cards[1].isDefined())
		   return 1;
	   return 0;
   }
   
   
   
   /**
    * The main of the batch.
    * 
    * @param args
    *           the command line arguments.
    */
   public static void main(String[] args)
   {
      // Create the configuration
      EKConfiguration config = new EKConfiguration();
      
      try {
    	  // Configuration must be initialised before the DAO and extension lists are read. The
    	  // exit status is 0 only when every file succeeds; configuration errors and any failed
    	  // file give -1.
    	  config.initConfig(args);
    	  ExtractKeywords ek = new ExtractKeywords(config.getKeywordsDAO(), 
    			  config.getSupportedHdrExtensions(),
    			  config.getSupportedFitsExtensions(),
    			  config.mustUncompressHeaders(),
    			  config.getAllowDuplicatedKeywords()
    			  );
    	  if (ek.execute(config.getFileNames()))
    		  System.exit(0);
    	  else
    		  System.exit(-1);
      } catch (Exception e) {
         logger.error(e.getMessage());
         System.exit(-1);
      }
   }
}

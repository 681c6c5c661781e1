/*
 * Builds the batch's run settings on top of Configuration, to which it passes a meta-configuration
 * resource path. initConfig must run first: it parses the arguments and loads the properties file
 * named by ek.configuration.file.path. It then validates the output mode and collects the input
 * files, throwing on any failure. After that the getters read the loaded properties. getFileNames
 * returns the sorted absolute paths gathered during initConfig, and getKeywordsDAO chooses the
 * storage backend from ek.output.mode.
 */
package org.renvivel.extractkeywords;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.renvivel.extractkeywords.dal.KeywordsDAO;
import org.renvivel.extractkeywords.dal.KeywordsDAOFile;
import org.renvivel.extractkeywords.dal.KeywordsDAOSyb;
import org.renvivel.extractkeywords.dal.KeywordsDAOSybStaging;
import org.renvivel.util.configuration.Configuration;
import org.renvivel.util.configuration.MetaConfigurationError;
import org.renvivel.util.dal.DAOException;

public class EKConfiguration extends Configuration {

   static final Logger logger = Logger.getLogger(EKConfiguration.class);

   private static final String classLogName ="EKConfiguration";

   private static final String META_CONFIGURATION_PATH = "org/renvivel/extractkeywords/EKMetaConfiguration.properties";

   /**
    * Absolute paths of the input files to process, filled and sorted by
    * performInternalConfiguration; each call appends without clearing the list first.
    */
   private List<String> fileNames = new ArrayList<String>();
   
   public EKConfiguration() throws NullPointerException, MetaConfigurationError
   {
      super(META_CONFIGURATION_PATH);
   }

   /**
    * Initializes the configuration from the command line and the configuration file.
    * 
    * @param arguments
    *           the command line arguments
    * @return 0 when the configuration is complete
    * @throws Exception
    *            thrown if configuration process failed.
    */
   public int initConfig(String[] arguments) throws Exception
   {
      // Status return variable (0 - config ok)
      int retStatus = 0;

      // Method name for message logging
      String methodLogName = "EKConfiguration::initConfig()";

      // Parse the command line. Return error if problems.
      if(!parseCommandLine(arguments))
      {
         String message = classLogName + "::initConfig()" + "- command line parsing failed.";
         logger.error(message);
         printCommandLineHelpMessage();
         throw new Exception(message);
      }
      logger.info(methodLogName + " - command line parsing complete.");

      // The configuration is read from a configuration file.

      // Config file is set?
      if(valueAvailable("ek.configuration.file.path"))
      {
         File configurationFile = new File(getString("ek.configuration.file.path"));
         if(!loadApplicationProperties(configurationFile))
         {
            String message = methodLogName + " - " + "unable to configure from file [" + configurationFile + "].";
            logger.error(message);
            throw new Exception(message);
         }
         logger.info(methodLogName + " - configuration file [" + configurationFile + "] loaded.");
      }

      else
         // No configuration file: error
      {
         String message = methodLogName + " - " + "no configuration file was specified.";
         logger.error(message);
         throw new Exception(message);
      }

      // Make any extra configuration needed.
      if(!performInternalConfiguration())
      {
         // Reached when the output mode is invalid, when FILE mode has no output directory, or
         // when no input file matched a supported extension.
         String message = methodLogName + " - " + "unable to perform internal configuration.";
         logger.error(message);
         throw new Exception(message);
      }

      // Check if the configuration needs extra check that the normal property checkup can't provide
      if(!checkConfiguration())
      {
         String message = methodLogName + " - " + "configuration check failed.";
         logger.error(message);
         throw new Exception(message);
      }
      logger.info(" - configuration check passed.");

      // Print the configuration

      logConfiguration(Level.INFO);

      // Configuration complete
      logger.info(methodLogName + " - " + "configuration complete.");

      // Always 0 here; every failure path throws instead of returning a status.
      return retStatus;
   }
   
   /**
    * Returns false rather than throwing, so initConfig reports one failure message. Problems do
    * not stop it early: an invalid mode is logged and the file scan still runs, so several
    * problems can be logged in one pass.
    */
   private boolean performInternalConfiguration()
   {    
      String methodLogName = classLogName + "::performInternalConfiguration()";
      boolean retStatus = true;
      
      String outMode = getString("ek.output.mode");
      // Only FILE, DB and STAGING are accepted, compared case-sensitively; getKeywordsDAO branches
      // on the same three values.
      if ((!outMode.equals("FILE")) && (!outMode.equals("DB")) && (!outMode.equals("STAGING"))) {
         logger.error(methodLogName + " - Invalid option for ek.output.mode: " + outMode);
         retStatus = false;
      }
      // An ek.output.dir equal to the literal text NULL counts as missing here.
      if (outMode.equals("FILE") && getString("ek.output.dir").equals("NULL")) {
         logger.error(methodLogName + " - You must specify ek.output.dir if you are usinf FILE output mode: " + outMode);
         retStatus = false;
      }
      
      String inputFilename = getString("ek.input.file");
      File inputFile = new File(inputFilename);
      File [] inputFiles;
      // A directory is scanned only one level deep, because subdirectories fail the isFile test
      // below. listFiles returns null if the directory cannot be read, which counts as no files.
      if(inputFile.isDirectory())
      {
         inputFiles = inputFile.listFiles();
         if (inputFiles == null)
            inputFiles = new File[0];
      }
       else
      {
         // The input is a single file: fill the array with only one element.
         inputFiles = new File[1];
         inputFiles[0] = inputFile;
      }

      String[] fitsExtensions = getSupportedFitsExtensions();
      String[] hdrExtensions = getSupportedHdrExtensions();
      
      // The two comma-separated lists are concatenated so that a file is kept if it matches either
      // kind; for example fits extensions {a, b} and hdr extensions {c} give {a, b, c}.
      String[] supportedExtensions = new String[fitsExtensions.length + hdrExtensions.length];
      System.arraycopy(fitsExtensions, 0, supportedExtensions, 0, fitsExtensions.length);
      System.arraycopy(hdrExtensions, 0, supportedExtensions, fitsExtensions.length, hdrExtensions.length);
      
      for(File f : inputFiles)
      {
         if(f.isFile()) 
         {
            for (String ext : supportedExtensions) {
               // A plain suffix test on the file name. The break adds a file only once, even when
               // several extensions match it, such as a short one and a longer one that ends the
               // same way.
               if(f.getName().endsWith(ext)) {
                  fileNames.add(f.getAbsolutePath());
                  break;
               }
            }
         }
      }
      // Sorting fixes the processing order by absolute path, whatever order listFiles returned.
      Collections.sort(fileNames);
      // Also reached when a single input path does not exist, since isFile is then false.
      if (fileNames.size() == 0) {
         logger.error("EKConfiguration::performInternalConfiguration()"
               + " - No files found for processing, exiting now");
         retStatus = false;
      }
      return retStatus;
   }
   
   public List<String> getFileNames()
   {
      return fileNames;
   }
   
   /**
    * Creates a new DAO on each call, chosen by ek.output.mode. DB and STAGING both use the
    * database URL and credentials; STAGING takes a selection table and a process id in place of a
    * target table. FILE writes under ek.output.dir. Any other mode leaves kwDao null and raises
    * DAOException; initConfig has already rejected such modes.
    */
   public KeywordsDAO getKeywordsDAO() throws DAOException {
	   String methodLogName = classLogName + "::getKeywordsDAO()";
	   KeywordsDAO kwDao = null;
	   String output = getString("ek.output.mode");
	   if (output.equals("DB")) {
		   logger.info("Using database output");
		   kwDao = new KeywordsDAOSyb(
				   getString("ek.database.url"), 
				   getString("ek.database.username"), 
				   getString("ek.database.password"),
				   getString("ek.database.table"));
	   }
	   else if (output.equals("FILE")) {
		   logger.info("Using file output");
           kwDao = new KeywordsDAOFile(getString("ek.output.dir"));
       }
	   
	   else if (output.equals("STAGING")) {
         logger.info("Using database staging output");
         kwDao = new KeywordsDAOSybStaging(
               getString("ek.database.url"), 
               getString("ek.database.username"), 
               getString("ek.database.password"),
               getString("ek.database.selection.table"),
               getString("ek.database.process.id"));
           }
  
	   if (kwDao == null)
         	throw new DAOException(methodLogName + " - unable to create a proper instance of KeywordsDAO");
	   return kwDao;
   }
   
   /**
    * Splits on commas without trimming, so a value such as fits, fz gives a second extension with
    * a leading space.
    */
   public String[] getSupportedFitsExtensions() {
      String extString = getString("ek.supported.fits.extensions");
      return extString.split(",");
   }
   public String[] getSupportedHdrExtensions() {
      String extString = getString("ek.supported.hdr.extensions");
      return extString.split(",");
   }
   
   /**
    * Passed by main to ExtractKeywords, where it decides whether HeaderUncompress rewrites
    * tile-compressed headers.
    */
   public boolean mustUncompressHeaders() {
      return getBoolean("ek.uncompress.header");
   }
   
   /**
    * Passed by main to ExtractKeywords, which hands it to every HDR or FITS handler it creates.
    */
   public boolean getAllowDuplicatedKeywords() {
         return getBoolean("ek.allow.duplicated.keywords");
   }

}

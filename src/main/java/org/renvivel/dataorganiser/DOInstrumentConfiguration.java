package org.renvivel.dataorganiser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.renvivel.oca.fits.DefaultFileFilter;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.OCAFileFactory;
import org.renvivel.oca.fits.OCAFileFilter;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.parser.ASTStart;
import org.renvivel.oca.parser.OcaParser;
import org.renvivel.oca.parser.TokenMgrError;
import org.renvivel.util.configuration.Configuration;
import org.renvivel.util.filesystem.FileSystemOperations;

/**
 * This class holds Data Organiser configuration information that is specific to
 * a given instrument. Instrument-specific configuration options can be added,
 * modified, or removed for a single instrument without affecting the Data
 * Organiser configuration for other instruments.
 * 
 * <p>A DOInstrumentConfiguration object can only be constructed if its
 * instrument name is specified. The complete initialisation of a
 * DOInstrumentConfiguration depends upon an existing, completely configured
 * {@link DOConfiguration DOConfiguration} object, which is passed to
 * <code>configure()</code>. If any phase of configuration fails, the
 * methods that require a configured object will not be usable.
 * 
 * <p>The meta configuration file is:<br>
 * <code>org/renvivel/dataorganiser/DOInstrumentMetaConfiguration.properties</code>
 * 
 * <p>The instrument-specific configuration file, if present, is located in
 * the directory given by the 'do.instrument.directory' option and named after
 * the instrument, with the extension given by the
 * 'do.configuration.file.extension' option.
 *
 * @see DOConfiguration DOConfiguration
 * @see org.renvivel.util.configuration.Configuration Configuration
 */

class DOInstrumentConfiguration extends Configuration
  {

    /** The logger for this object. */
    static final Logger logger =
	Logger.getLogger(DOInstrumentConfiguration.class);

    /** Name of this class for use in log statements. */
    private static final String classLogName = "DOInstrumentConfiguration";

    /** Instrument name for use in log statements. */
    private final String instrumentLogName;

    /**
     * The path to the meta configuration file that defines the properties
     * that can be set in the Data Organiser configuration.
     */
    private static final String META_CONFIGURATION_PATH =
	"org/renvivel/dataorganiser/DOInstrumentMetaConfiguration.properties";

    /** Stores whether configure() has been called. */
    private boolean configureCalled = false;

    /**
     * Stores whether this object has been fully configured and is ready for
     * use.
     */
    private volatile boolean isConfigured = false;

    /** The reduction rule set for this instrument. */
    private volatile ASTStart reductionRuleSet = null;

    /** The template rule set for this instrument. */
    private volatile ASTStart templateRuleSet = null;

    /**
     * Ordered array of fixed calibration files that have been successfully
     * identified for use by the classifier. This array is returned by
     * <code>getCalibrationFiles()</code> if no variable calibration files are
     * available.
     */
    private OCAFile[] fixedCalibrationFiles = null;

    /**
     * The dynamic set of variable calibration files that have been created
     * over the course of the session. Files in this set are added to the
     * ordered arrays returned by <code>getCalibrationFiles()</code>.
     */
    private final HashSet<OCAFile> variableCalibrationFiles =
	new HashSet<OCAFile>();

    /**
     * Ordered array of calibration files that have been successfully
     * identified for use by the classifier.
     */
    private OCAFile[] calibrationFiles = null;

    /**
     * Flags whether any virtual calibration products have been added or
     * removed since the last request for the calibration file array. If it is
     * set to false, no further action is necessary in this object. If it is
     * true, the calibration file array must be regenerated if it is in use
     * and the do.instrument.use.virtual.products option is set to true for
     * the current instrument.
     */
    private boolean regenerateCalibrationFiles = false;

    /** Special-case frame selectors for instruments with multiple detectors. */
    private static final FrameSelector[] specialFrameSelectors;
    static
      {
	try
	  {
	    // Each selector keeps the lower-case instrument name used for matching, together with the
	    // upper-case OLAS-ID header value. fors1 and fors2 get one selector per value of
	    // DET.CHIP1.Y (1 and 2), and vimos gets one per value of OCS.CON.QUAD (1 to 4). An
	    // instrument with a selector here gets all of its entries and never gets the default
	    // selector.
	    specialFrameSelectors = new FrameSelector[] {
	      // FORS detector 1 frames
	      new FrameSelector("fors1", new TypedHeaderCard[] {
		new TypedHeaderCard("OLAS-ID", "FORS1", null),
		new TypedHeaderCard("HIERARCH.ESO.DET.CHIP1.Y", 1, null) }),
	      // FORS detector 2 frames
	      new FrameSelector("fors1", new TypedHeaderCard[] {
		new TypedHeaderCard("OLAS-ID", "FORS1", null),
		new TypedHeaderCard("HIERARCH.ESO.DET.CHIP1.Y", 2, null) }),
	      // FORS detector 1 frames
	      new FrameSelector("fors2", new TypedHeaderCard[] {
		new TypedHeaderCard("OLAS-ID", "FORS2", null),
		new TypedHeaderCard("HIERARCH.ESO.DET.CHIP1.Y", 1, null) }),
	      // FORS detector 2 frames
	      new FrameSelector("fors2", new TypedHeaderCard[] {
		new TypedHeaderCard("OLAS-ID", "FORS2", null),
		new TypedHeaderCard("HIERARCH.ESO.DET.CHIP1.Y", 2, null) }),
	      // VIMOS detector 1 frames
	      new FrameSelector("vimos", new TypedHeaderCard[] {
		new TypedHeaderCard("OLAS-ID", "VIMOS", null),
		new TypedHeaderCard("HIERARCH.ESO.OCS.CON.QUAD", 1, null) }),
	      // VIMOS detector 2 frames
	      new FrameSelector("vimos", new TypedHeaderCard[] {
		new TypedHeaderCard("OLAS-ID", "VIMOS", null),
		new TypedHeaderCard("HIERARCH.ESO.OCS.CON.QUAD", 2, null) }),
	      // VIMOS detector 3 frames
	      new FrameSelector("vimos", new TypedHeaderCard[] {
		new TypedHeaderCard("OLAS-ID", "VIMOS", null),
		new TypedHeaderCard("HIERARCH.ESO.OCS.CON.QUAD", 3, null) }),
	      // VIMOS detector 4 frames
	      new FrameSelector("vimos", new TypedHeaderCard[] {
		new TypedHeaderCard("OLAS-ID", "VIMOS", null),
		new TypedHeaderCard("HIERARCH.ESO.OCS.CON.QUAD", 4, null) }) };
	  }
	catch (Exception e)
	  {
	    // FrameSelector construction failed
	    final String message =
		"DOInstrumentConfiguration[static initialisation] - specialFrameSelectors[]"
		+ " could not be initialised [" + e.getMessage() + "].";
	    // Rethrowing from a static initializer surfaces as ExceptionInInitializerError. After that
	    // the class cannot be loaded for the rest of the JVM's life, and every later use fails
	    // with NoClassDefFoundError.
	    logger.fatal(message);
	    throw new RuntimeException(message, e);
	  }
      }

    /** The frame selectors for this instrument. */
    private volatile FrameSelector[] frameSelectors = null;

    /**
     * List of keywords that should be included in generated framesets in
     * addition to those specifically requested in an instrument reduction rule
     * set.
     */
    private static final String[] specialFrameSelectorKeywords = {
	"DET.CHIP1.Y", // used by FORS frame selection
	"OCS.CON.QUAD" // used by VIMOS frame selection
    };

    /**
     * DOInstrumentConfiguration constructor for the named instrument. If the
     * instrument argument is null or an empty string, a NullPointerException
     * will be thrown. The DOInstrumentConfiguration object will not be ready
     * for use until its <code>configure()</code> method has executed
     * successfully.
     *
     * @param instrument  the name of the instrument
     * @throws NullPointerException  if instrument is null or empty
     */
    DOInstrumentConfiguration(String instrument)
      {
	// The superclass is constructed from the meta configuration before validation, because Java
	// requires super() to be the first statement. The instrument name is checked only afterwards.
	super(META_CONFIGURATION_PATH);
	final String methodLogName =
	    classLogName + "::" +
	    classLogName + "()";
	logger.trace(methodLogName);

	// An empty name is rejected with the same NullPointerException as null, as the class
	// documentation states.
	if (instrument == null || "".equals(instrument))
	  {
	    final String message =
		methodLogName +
		" - instrument [" + instrument +
		"] must not be null or empty.";
	    logger.fatal(message);
	    throw new NullPointerException(message);
	  }

	// Store the instrument name
	setValue("do.instrument.name", instrument);

	// Generate the instrument name for use in log statements
	instrumentLogName = "[" + instrument + "]";

	logger.trace(classLogName + "::" + classLogName + "()" +
		     " " + instrumentLogName +
		     " - constructed; configuration pending.");
      }

    /**
     * Returns whether this object is fully configured and ready for use.
     *
     * @return true if the class is set up properly and ready for use.
     */
    final boolean isConfigured()
      {
	final String methodLogName =
	    classLogName + "::" +
	    "isConfigured()" +
	    " " + instrumentLogName;
	logger.trace(methodLogName);

	return isConfigured;
      }

    /**
     * This method performs the bulk of the configuration work for this object.
     * The configuration performed by this method depends upon the presence
     * of a valid primary-level Data Organiser configuration, i.e. a completely
     * configured DOConfiguration object.
     *
     * <p>The <code>configure()</code> method can only be called once for each
     * DOInstrumentConfiguration object. If false is returned, the methods
     * that require a configured object will not be callable (although the
     * basic Configuration methods will still be available).
     *
     * @param primaryConfiguration  a completely configured DO configuration
     *                              object
     * @return true if configuration was successful
     * @throws IllegalStateException  if configure() has previously been called
     *                                for this object
     * @throws NullPointerException   if primaryConfiguration is null
     */
    synchronized boolean configure(DOConfiguration primaryConfiguration)
	throws IllegalStateException, NullPointerException
      {
	final String methodLogName =
	    classLogName + "::" +
	    "configure()" +
	    " " + instrumentLogName;
	logger.trace(methodLogName);

	// If configure() has already been called for this instance, reject
	if (configureCalled)
	  {
	    final String message =
		methodLogName +
		" - this method can only be called once per " +
		classLogName + " instance.";
	    logger.fatal(message);
	    throw new IllegalStateException(message);
	  }

	// Flag the method as called now that we know we're not re-executing
	configureCalled = true;

	// Reject a null parameter object
	if (primaryConfiguration == null)
	  {
	    final String message =
		methodLogName + " - primaryConfiguration must not be null.";
	    logger.fatal(message);
	    throw new NullPointerException(message);
	  }

	// Load any instrument-specific configuration file that may be present
	if (!loadInstrumentConfigurationFile(primaryConfiguration))
	  {
	    logger.error(methodLogName +
			 " - unable to load instrument configuration file.");
	    return false;
	  }
	else if (getBoolean("do.instrument.use.configuration.file"))
	  {
	    logger.info(methodLogName +
			" - instrument configuration file loaded.");
	  }

	// Check the configuration
	if (!checkConfiguration())
	  {
	    logger.error(methodLogName +
			 " - initial configuration check failed.");
	    return false;
	  }
	else
	  {
	    logger.info(methodLogName +
			" - initial configuration check passed.");
	  }

	// Log the configuration provisionally at debug level
	logger.info(methodLogName +
		    " - logging configuration at level [DEBUG].");
	// The configuration is logged here because every option value is settled at this point. The
	// later steps read options but do not change them.
	logConfiguration(Level.DEBUG);

	// Initialise instrument-specific frame selectors
	if (!initialiseFrameSelectors())
	  {
	    logger.error(methodLogName +
			 " - frame selector initialisation failed.");
	    return false;
	  }
	else
	  {
	    logger.info(methodLogName +
			" - frame selectors initialised.");
	  }

	// Parse the template reduction rules
	if (!parseTemplateRuleFile(primaryConfiguration))
	  {
	    logger.error(methodLogName +
			 " - unable to parse template rules.");
	    return false;
	  }
	else if (getBoolean("do.instrument.use.specific.template.rules"))
	  {
	    logger.info(methodLogName + " - template rules parsed.");
	  }

	// Parse the reduction rules
	if (!parseReductionRuleFile(primaryConfiguration))
	  {
	    logger.error(methodLogName +
			 " - unable to parse reduction rules.");
	    return false;
	  }
	else
	  {
	    logger.info(methodLogName + " - reduction rules parsed.");
	  }

	// Load the calibration files
	if (!loadCalibrationFiles(primaryConfiguration))
	  {
	    logger.error(methodLogName +
			 " - unable to load calibration files.");
	    return false;
	  }
	else
	  {
	    logger.info(methodLogName + " - calibration files loaded.");
	  }

	// If we get here, it's all systems go
	isConfigured = true;

	// Log that configuration is complete
	logger.info(methodLogName + " - configuration complete.");

	return true;
      }

    /**
     * Loads and resolves instrument-specific configuration option values from
     * the instrument configuration file, if there is one. By examining the
     * value of the 'do.instrument.name' option, this method first tries to
     * construct the filename of the instrument-specific options using the
     * filename extension for configuration files specified by the
     * 'do.configuration.file.extension' option. If it can locate this file,
     * this method loads, parses, and resolves the configuration options
     * specified in the file. If no configuration file is found, the default
     * configuration is used for this object. The boolean option
     * 'do.instrument.use.configuration.file' records whether the instrument
     * configuration file was used.
     * 
     * @param primaryConfiguration  a completely configured DO configuration
     *                              object
     * @return true if the instrument configuration file exists and was loaded
     *         and resolved properly, or if it does not exist at all
     */
    private boolean loadInstrumentConfigurationFile(
	DOConfiguration primaryConfiguration)
      {
	final String methodLogName =
	    classLogName + "::" +
	    "loadInstrumentConfigurationFile()" +
	    " " + instrumentLogName;
	logger.trace(methodLogName);

	// See if there is an instrument-specific configuration file
	final String instrumentName = getString("do.instrument.name");
	// For example, an instrument directory "/conf/instruments", instrument "fors1" and extension
	// ".properties" give "/conf/instruments/fors1.properties".
	final String instrumentConfigurationFilename =
	    primaryConfiguration.getString("do.instrument.directory") +
	    File.separator +
	    instrumentName +
	    primaryConfiguration.getString("do.configuration.file.extension");
	File instrumentConfigurationFile =
	    new File(instrumentConfigurationFilename);
	// A missing file is not an error. The defaults from the meta configuration remain in force and
	// true is returned.
	if (FileSystemOperations.exists(instrumentConfigurationFile))
	  {
	    logger.info(methodLogName +
			" - instrument-specific configuration file [" +
			instrumentConfigurationFile + "] located.");
	  }
	else
	  {
	    logger.info(methodLogName +
			" - this instrument does not use" +
			" an instrument-specific configuration file.");

	    // Record that no instrument configuration file is used
	    setValue("do.instrument.use.configuration.file", new Boolean(false));

	    // Return; this is acceptable
	    return true;
	  }

	// Try to load and configure the instrument configuration file
	if (loadApplicationProperties(instrumentConfigurationFile))
	  {
	    logger.info(methodLogName +
			" - configured instrument from file [" +
			instrumentConfigurationFile + "].");

	    // Record the fact that we used this file
	    setValue("do.instrument.use.configuration.file", new Boolean(true));
	  }
	else
	  {
	    logger.error(methodLogName +
			 " - unable to configure instrument from file [" +
			 instrumentConfigurationFile + "].");
	    // Record that the file could not be used
	    setValue("do.instrument.use.configuration.file", new Boolean(false));
	    // The option is recorded as false even here, so anything reading it afterwards sees a
	    // defined value.
	    return false;
	  }

	// If we arrive here, it's all good
	return true;
      }

    /**
     * Ensures that the configuration is valid by performing the standard set
     * of configuration checks.
     *
     * @return true if all configuration checks succeeded
     */
    @Override
    protected synchronized boolean checkConfiguration()
      {
	final String methodLogName =
	    classLogName + "::" +
	    "checkConfiguration()" +
	    " " + instrumentLogName;
	logger.trace(methodLogName);

	logger.debug(methodLogName + " - checking configuration.");

	boolean checkPassed = true;

	// Called to perform the standard set of configuration checks
	if (!super.checkConfiguration())
	  {
	    logger.error(methodLogName + " - basic configuration check failed.");
	    checkPassed = false;
	  }
	else
	  {
	    logger.debug(methodLogName +
			 " - basic configuration check passed.");
	  }

	return checkPassed;
      }

    /**
     * Locates and reads the template rule file for this instrument and parses
     * it into an abstract syntax tree for later use by the rules engine. The
     * method determines the name of the rule file based upon the Organiser
     * configuration, then parses the file if it exists. A missing template
     * rule file is acceptable.
     *
     * <p>The rule set is then stored and may be retrieved using
     * <code>getTemplateRuleSet()</code>.
     *
     * @param primaryConfiguration  a completely configured DO configuration
     *                              object
     * @return  true if the rule set was parsed successfully or no template
     *          rule file exists
     */
    private boolean parseTemplateRuleFile(DOConfiguration primaryConfiguration)
      {
	final String methodLogName =
	    classLogName + "::" +
	    "parseTemplateRuleFile()" +
	    " " + instrumentLogName;
	logger.trace(methodLogName);

	// Construct the template rule filename from configuration options
	final String instrumentName = getString("do.instrument.name");
	String templateRuleFile = null;
	final String confOption = "do.instrument.oca.template.rule.file";
	// The path is derived from the primary configuration only when the option still equals its
	// default. An explicit setting that happens to equal the default is therefore treated as
	// unset.
	if (getString(confOption).equals(getDefaultString(confOption)))
	  {
	    // Use the default value for the template rule file filename
	    templateRuleFile =
		primaryConfiguration.getString("do.calibration.directory") +
		File.separator +
		instrumentName +
		File.separator +
		primaryConfiguration.getString("do.oca.rule.subdirectory") +
		File.separator +
		instrumentName + ".tpl" +
		primaryConfiguration.getString("do.oca.reduction.rule.file.extension");
	  }
	else
	  {
	    // Use an instrument-specific path for the template rule file
	    templateRuleFile =
		getString("do.instrument.oca.template.rule.file");
	  }

	// See if there is an instrument-specific template file
	if (FileSystemOperations.exists(new File(templateRuleFile)))
	  {
	    logger.info(methodLogName +
			" - instrument-specific template rule file [" +
			templateRuleFile + "] located.");
	  }
	else
	  {
	    logger.info(methodLogName +
			" - this instrument does not use" +
			" instrument-specific template rules.");
	    // configure() reads this option to decide whether to log that template rules were parsed.
	    // It is set on both paths so that read always finds a value.
	    setValue("do.instrument.use.specific.template.rules", new Boolean(false));
	    return true; // this is acceptable
	  }
	setValue("do.instrument.use.specific.template.rules", new Boolean(true));

	// Parse the file
	templateRuleSet = parseRuleFile(templateRuleFile);

	// A null here can only mean the file existed but could not be opened or parsed. A missing file
	// returned true above and leaves templateRuleSet null.
	return (templateRuleSet != null);
      }

    /**
     * Locates and reads the reduction rule file for this instrument and parses
     * it into an abstract syntax tree for later use by the rules engine. The
     * method determines the name of the rule file based upon the Organiser
     * configuration, then parses the file.
     *
     * <p>The rule set is then stored and may be retrieved using
     * <code>getReductionRuleSet()</code>.
     *
     * @param primaryConfiguration  a completely configured DO configuration
     *                              object
     * @return  true if the rule set was parsed successfully
     */
    private boolean parseReductionRuleFile(DOConfiguration primaryConfiguration)
      {
	final String methodLogName =
	    classLogName + "::" +
	    "parseReductionRuleFile()" +
	    " " + instrumentLogName;
	logger.trace(methodLogName);

	// Construct the reduction rule filename from configuration options
	final String instrumentName = getString("do.instrument.name");
	String reductionRuleFile = null;
	final String confOption = "do.instrument.oca.reduction.rule.file";
	if (getString(confOption).equals(getDefaultString(confOption)))
	  {
	    // Use the default value for the reduction rule file filename
	    reductionRuleFile =
		primaryConfiguration.getString("do.calibration.directory") +
		File.separator +
		instrumentName +
		File.separator +
		primaryConfiguration.getString("do.oca.rule.subdirectory") +
		File.separator +
		instrumentName +
		primaryConfiguration.getString("do.oca.reduction.rule.file.extension");
	  }
	else
	  {
	    // Use an instrument-specific path for the rule file
	    reductionRuleFile =
		getString("do.instrument.oca.reduction.rule.file");
	  }

	// Parse the file
	reductionRuleSet = parseRuleFile(reductionRuleFile);

	return (reductionRuleSet != null);
      }

    /**
     * Opens and parses the specified rule file, returning the generated
     * abstract syntax tree.
     *
     * @param ruleFilePath  the path to the rule file
     * @return an ASTStart node if the rule set was parsed properly, null otherwise
     */
    private ASTStart parseRuleFile(String ruleFilePath)
      {
	final String methodLogName =
	    classLogName + "::" +
	    "parseRuleFile()" +
	    " " + instrumentLogName;
	logger.trace(methodLogName);

	// Create a file input stream for the parser
	FileInputStream ruleFileStream = null;
	try
	  {
	    ruleFileStream = new FileInputStream(ruleFilePath);
	  }
	catch (Exception e)
	  {
	    logger.error(methodLogName + " - rule file [" + ruleFilePath +
			 "] could not be opened [" + e.getMessage() + "].");
	    return null;
	  }

	// Parse the rule file
	ASTStart ruleSet = null;
	OcaParser parser = new OcaParser(ruleFileStream);
	try
	  {
	    ruleSet = parser.Start();
	  }
	catch (Exception e)
	  {
	    logger.error(methodLogName + " - rule file [" + ruleFilePath +
			 "] could not be parsed [" + e.getMessage() + "].");
	    return null;
	  }
	catch (TokenMgrError tme)
	  {
	    logger.error(methodLogName + " - rule file [" + ruleFilePath +
			 "] could not be parsed [" + tme.getMessage() + "].");
	    return null;
	  }
	finally
	  {
	    try
	      {
		ruleFileStream.close();
	      }
	    catch (IOException e)
	      {
		logger.warn(methodLogName + " - rule file [" + ruleFilePath +
			    "] could not be closed.");
	      }
	  }
	logger.info(methodLogName + " - parsed rule file [" + ruleFilePath + "].");

	return ruleSet;
      }

    /**
     * Returns the reduction rule set of the OCA rule engine in the form of an
     * abstract syntax tree.
     *
     * @return an ASTStart node containing the reduction rule set
     * @throws IllegalStateException  if the object has not been
     *                                completely configured
     */
    ASTStart getReductionRuleSet() throws IllegalStateException
      {
	final String methodLogName =
	    classLogName + "::" +
	    "getReductionRuleSet()" +
	    " " + instrumentLogName;
	logger.trace(methodLogName);

	if (!isConfigured)
	  {
	    final String message =
		methodLogName +
		" - this " +
		classLogName +
		" has not been configured.";
	    logger.fatal(message);
	    throw new IllegalStateException(message);
	  }

	logger.debug(methodLogName + " - reduction rule set requested.");

	// After successful configuration this is never null, because configure() fails when reduction
	// rule parsing returns null.
	return reductionRuleSet;
      }

    /**
     * Returns the template rule set of the OCA rule engine in the form of an
     * abstract syntax tree. If there is no such instrument-specific rule
     * file, a null value is returned.
     *
     * @return an ASTStart node containing the template rule set
     * @throws IllegalStateException  if the object has not been completely
     *                                configured
     */
    ASTStart getTemplateRuleSet() throws IllegalStateException
      {
	final String methodLogName =
	    classLogName + "::" +
	    "getTemplateRuleSet()" +
	    " " + instrumentLogName;
	logger.trace(methodLogName);

	if (!isConfigured)
	  {
	    final String message =
		methodLogName +
		" - this " +
		classLogName +
		" has not been configured.";
	    logger.fatal(message);
	    throw new IllegalStateException(message);
	  }

	logger.debug(methodLogName + " - template rule set requested.");

	// This may be null even after successful configuration, when the instrument has no template
	// rule file.
	return templateRuleSet;
      }

    /**
     * This method searches the instrument calibration file directory for
     * usable calibration files, loads them and classifies them using the
     * reduction rule set.
     * 
     * <p>If no files were found, a warning is logged and the method returns
     * true. If an error occurred in classifying the files, a message is
     * logged and the method returns false.
     * 
     * @param primaryConfiguration  a completely configured DO configuration
     *                              object
     * @return true if the calibration files were loaded successfully
     */
    private boolean loadCalibrationFiles(DOConfiguration primaryConfiguration)
      {
	final String methodLogName =
	    classLogName + "::" +
	    "loadCalibrationFiles()" +
	    " " + instrumentLogName;
	logger.trace(methodLogName);

	// Get the name of the instrument for the calibration file path
	final String instrumentName = getString("do.instrument.name");

	// Create an OCA file filter
	final OCAFileFilter filter = new DefaultFileFilter();

	// Derive the keyword array for this instrument
	final String[] keywords = reductionRuleSet.getRequestedData();

	// Generate the calibration file path
	final String calibrationDirectory =
	    primaryConfiguration.getString("do.calibration.directory") +
	    File.separator +
	    instrumentName;

	OCAFileFactory calibrationFileFactory =
	    new OCAFileFactory(calibrationDirectory);
	calibrationFileFactory.setRecursiveFileSelection();

	// Create a full set of calibration files
	final int validationLevel = 0; // validation level used for calibration files
	fixedCalibrationFiles =
	    calibrationFileFactory.createOCAFiles(validationLevel,
						  keywords,
						  filter);

	// An empty directory is allowed. Configuration continues, with only the variable files
	// available later.
	if (fixedCalibrationFiles.length == 0)
	  {
	    logger.warn(methodLogName +
			" - no calibration files found in directory [" +
			calibrationDirectory + "].");
	    // This is technically not an error, so return true
	  }
	else
	  {
	    logger.info(methodLogName + " - " + fixedCalibrationFiles.length +
			" calibration file" +
			(fixedCalibrationFiles.length != 1 ? "s loaded." : " loaded."));
	    try
	      {
		// classify() returns the array that replaces the loaded one. It is this returned array
		// that later sits at the front of every calibration array. If classification throws, false
		// is returned and calibrationFiles is left unset.
		fixedCalibrationFiles =
		    reductionRuleSet.classify(fixedCalibrationFiles);
		logger.info(methodLogName +
			    " - calibration file classification complete.");
	      }
	    catch (Exception e)
	      {
		logger.error(methodLogName +
			     " - calibration files could not be classified [" +
			     e.getMessage() + "].");
		return false;
	      }
	  }

	// Copy the newly loaded calibration files to the accessor variable
	calibrationFiles = fixedCalibrationFiles;

	// Nothing to regenerate the first time around
	regenerateCalibrationFiles = false;

	// If we get this far, things are fine
	return true;
      }

    /**
     * Returns the array of calibration frames loaded by the Data Organiser. If
     * no calibration frames are present, this method may return an empty array.
     * 
     * @return the array of loaded calibration frames
     * @throws IllegalStateException  if the object has not been completely
     *                                configured
     */
    synchronized OCAFile[] getCalibrationFiles()
	throws IllegalStateException
      {
	final String methodLogName =
	    classLogName + "::" +
	    "getCalibrationFiles()" +
	    " " + instrumentLogName;
	logger.trace(methodLogName);

	if (!isConfigured)
	  {
	    final String message =
		methodLogName +
		" - this " +
		classLogName +
		" has not been configured.";
	    logger.fatal(message);
	    throw new IllegalStateException(message);
	  }

	logger.debug(methodLogName + " - calibration files requested.");

	// The array is rebuilt only when something was added or removed since the last call and
	// virtual products are still enabled. Otherwise the same array object as last time is
	// returned, so callers share it.
	if (regenerateCalibrationFiles &&
	    getBoolean("do.instrument.use.virtual.products"))
	  {
	    logger.debug(methodLogName +
			 " - regenerating calibration file array.");
	    // The fixed files always come first, in their classified order, followed by the variable
	    // files in HashSet iteration order, which is unspecified. For example, 10 fixed files and
	    // 2 variable files give a 12-element array with the variable files at indexes 10 and 11. A
	    // new array is allocated, so arrays handed out earlier keep their old contents.
	    calibrationFiles =
		new OCAFile[fixedCalibrationFiles.length +
			    variableCalibrationFiles.size()];
	    System.arraycopy(fixedCalibrationFiles, 0,
			     calibrationFiles, 0,
			     fixedCalibrationFiles.length);
	    Iterator<OCAFile> iterator = variableCalibrationFiles.iterator();
	    // The array length is the fixed count plus the set size, so the iterator yields exactly
	    // one element for each remaining slot.
	    for (int i = fixedCalibrationFiles.length; i < calibrationFiles.length; i++)
	      {
		calibrationFiles[i] = iterator.next();
	      }
	    // We have done the update
	    regenerateCalibrationFiles = false;
	  }

	return calibrationFiles;
      }

    /**
     * Adds the specified OCA file to the cumulative set of calibration files
     * available for classification. This is achieved by adding the file to the
     * internal buffer of calibration files and then regenerating the array
     * returned by <code>getCalibrationFiles()</code> the next time it is
     * called.
     * 
     * <p>This feature is subject to the configuration option
     * do.instrument.use.virtual.products. If this option is set to false,
     * attempts to call <code>addCalibrationFile()</code> will throw an
     * <code>IllegalStateException</code>.
     * 
     * @param file  the file to add to the pool of calibration files
     * @throws IllegalStateException  if the object has not been completely
     *                                configured, or virtual products are not
     *                                enabled in the configuration
     * @throws NullPointerException   if file is null
     */
    synchronized void addCalibrationFile(OCAFile file)
	throws IllegalStateException, NullPointerException
      {
	final String methodLogName =
	    classLogName + "::" +
	    "addCalibrationFile()" +
	    " " + instrumentLogName;
	logger.trace(methodLogName);

	if (!isConfigured)
	  {
	    final String message =
		methodLogName +
		" - this " +
		classLogName +
		" has not been configured.";
	    logger.fatal(message);
	    throw new IllegalStateException(message);
	  }

	// Adding and removing is refused outright when virtual products are disabled. As a result, the
	// variable set can only be non-empty while the option was enabled.
	if (!getBoolean("do.instrument.use.virtual.products"))
	  {
	    final String message =
		methodLogName +
		" - virtual products are not enabled for this instrument.";
	    logger.fatal(message);
	    throw new IllegalStateException(message);
	  }

	if (file == null)
	  {
	    final String message =
		methodLogName + " - file must not be null.";
	    logger.fatal(message);
	    throw new NullPointerException(message);
	  }

	// Add the file to the set of variable calibration files
	if (variableCalibrationFiles.add(file))
	  {
	    logger.info(methodLogName +
			" - added file [" +
			OCAFileWrappers.getLeafFilename(file, "LINKNAME") +
			"] to the variable calibration file set.");
	  }
	else
	  {
	    logger.debug(methodLogName +
			 " - file [" +
			 OCAFileWrappers.getLeafFilename(file, "LINKNAME") +
			 "] is already in the variable calibration file set.");
	  }
	// The calibration file array must be regenerated the next time it is requested
	regenerateCalibrationFiles = true;
      }

    /**
     * Adds the specified array of OCA files to the cumulative set of
     * calibration files for this session. The files are added individually
     * using addCalibrationFile().
     *
     * @param fileArray  the array of files to add to the current calibration
     *                   file set
     * @throws IllegalStateException  if the object has not been
     *                                completely configured
     * @throws NullPointerException   if fileArray is null or any
     *                                of its elements are null
     */
    synchronized void addCalibrationFiles(OCAFile[] fileArray)
	throws IllegalStateException, NullPointerException
      {
	final String methodLogName =
	    classLogName + "::" +
	    "addCalibrationFiles(OCAFile[])" +
	    " " + instrumentLogName;
	logger.trace(methodLogName);

	if (fileArray == null)
	  {
	    final String message =
		methodLogName + " - fileArray must not be null.";
	    logger.fatal(message);
	    throw new NullPointerException(message);
	  }

	// Files are added one at a time, so a null element or a failed state check stops the loop with
	// the earlier files already added. An empty array returns without checking the configuration
	// state.
	for (int i = 0; i < fileArray.length; i++)
	  {
	    addCalibrationFile(fileArray[i]);
	  }
      }

    /**
     * Adds the supplied collection of OCA files to the cumulative set of
     * calibration files for this session. The files are added individually
     * using addCalibrationFile().
     *
     * @param fileCollection  the collection of files to add to the current
     *                        calibration file set
     * @throws IllegalStateException  if the object has not been
     *                                completely configured
     * @throws NullPointerException   if fileCollection is null or any of its
     *                                elements are null
     */
    synchronized void addCalibrationFiles(Collection<OCAFile> fileCollection)
	throws IllegalStateException, NullPointerException
      {
	final String methodLogName =
	    classLogName + "::" +
	    "addCalibrationFiles(Collection<OCAFile>)" +
	    " " + instrumentLogName;
	logger.trace(methodLogName);

	if (fileCollection == null)
	  {
	    final String message =
		methodLogName + " - fileCollection must not be null.";
	    logger.fatal(message);
	    throw new NullPointerException(message);
	  }

	// As with the array form, elements before a failing one stay added, and an empty collection
	// does nothing.
	Iterator<OCAFile> iterator = fileCollection.iterator();
	while (iterator.hasNext())
	  {
	    addCalibrationFile(iterator.next());
	  }
      }

    /**
     * Removes the specified file from the cumulative set of calibration files
     * available to the Organiser. This is achieved by removing the file from
     * the internal buffer of calibration files and then regenerating the array
     * returned by <code>getCalibrationFiles()</code> the next time it is
     * called.
     * 
     * <p>This feature is subject to the configuration option
     * do.instrument.use.virtual.products. If this option is set to false,
     * attempts to call <code>removeCalibrationFile()</code> will throw an
     * <code>IllegalStateException</code>.
     * 
     * @param file  the file to remove from the pool of calibration files
     * @throws IllegalStateException  if the object has not been completely
     *                                configured, or virtual products are not
     *                                enabled in the configuration
     * @throws NullPointerException   if file is null
     */
    synchronized void removeCalibrationFile(OCAFile file)
	throws IllegalStateException, NullPointerException
      {
	final String methodLogName =
	    classLogName + "::" +
	    "removeCalibrationFile()" +
	    " " + instrumentLogName;
	logger.trace(methodLogName);

	if (!isConfigured)
	  {
	    final String message =
		methodLogName +
		" - this " +
		classLogName +
		" has not been configured.";
	    logger.fatal(message);
	    throw new IllegalStateException(message);
	  }

	if (!getBoolean("do.instrument.use.virtual.products"))
	  {
	    final String message =
		methodLogName +
		" - virtual products are not enabled for this instrument.";
	    logger.fatal(message);
	    throw new IllegalStateException(message);
	  }

	if (file == null)
	  {
	    final String message =
		methodLogName +
		" - file must not be null.";
	    logger.fatal(message);
	    throw new NullPointerException(message);
	  }

	// Remove the file from the variable calibration file set
	if (variableCalibrationFiles.remove(file))
	  {
	    logger.info(methodLogName +
			" - removed file [" +
			OCAFileWrappers.getLeafFilename(file, "LINKNAME") +
			"] from the variable calibration file set.");
	  }
	else
	  {
	    logger.debug(methodLogName +
			 " - file [" +
			 OCAFileWrappers.getLeafFilename(file, "LINKNAME") +
			 "] is not in the variable calibration file set.");
	  }
	// The calibration file array must be regenerated the next time it is requested
	regenerateCalibrationFiles = true;
      }

    /**
     * Removes the supplied array of files from the cumulative set of
     * calibration files for this session. The files are removed individually
     * using removeCalibrationFile().
     * 
     * @param fileArray  the array of files to remove from the current
     *                   calibration file set
     * @throws IllegalStateException  if the object has not been
     *                                completely configured
     * @throws NullPointerException   if fileArray is null or any
     *                                of its elements are null
     */
    synchronized void removeCalibrationFiles(OCAFile[] fileArray)
	throws IllegalStateException, NullPointerException
      {
	final String methodLogName =
	    classLogName + "::" +
	    "removeCalibrationFiles(OCAFile[])" +
	    " " + instrumentLogName;
	logger.trace(methodLogName);

	if (fileArray == null)
	  {
	    final String message =
		methodLogName + " - fileArray must not be null.";
	    logger.fatal(message);
	    throw new NullPointerException(message);
	  }

	// Files are removed one at a time, so a failure part way through leaves the earlier files
	// removed.
	for (int i = 0; i < fileArray.length; i++)
	  {
	    removeCalibrationFile(fileArray[i]);
	  }
      }

    /**
     * Removes the supplied collection of OCA files from the cumulative set of
     * calibration files for this session. The files are removed individually
     * using removeCalibrationFile().
     * 
     * @param fileCollection  the Collection of files to remove from
     *                        the current calibration file set
     * @throws IllegalStateException  if the object has not been completely
     *                                configured, or virtual products are not
     *                                enabled in the configuration
     * @throws NullPointerException   if fileCollection is null or any of its
     *                                elements are null
     */
    synchronized void removeCalibrationFiles(Collection<OCAFile> fileCollection)
	throws IllegalStateException, NullPointerException
      {
	final String methodLogName =
	    classLogName + "::" +
	    "removeCalibrationFiles(Collection<OCAFile>)" +
	    " " + instrumentLogName;
	logger.trace(methodLogName);

	if (fileCollection == null)
	  {
	    final String message =
		methodLogName + " - fileCollection must not be null.";
	    logger.fatal(message);
	    throw new NullPointerException(message);
	  }

	// As with the array form, an empty collection returns without any state check.
	Iterator<OCAFile> iterator = fileCollection.iterator();
	while (iterator.hasNext())
	  {
	    removeCalibrationFile(iterator.next());
	  }
      }

    /**
     * Returns a default frame selector for the specified instrument, or null
     * if such a frame selector cannot be created. The returned frame selector
     * can be used to distinguish frames from the instrument from other frames
     * that pass through this DO instance.
     * 
     * @param instrumentName  the name of the instrument for which the frame
     *                        selector is requested
     * @return the default frame selector, or null if it could not be created
     * @throws NullPointerException  if instrumentName is null
     */
    static FrameSelector getDefaultFrameSelector(String instrumentName)
	throws NullPointerException
      {
	final String methodLogName =
	    classLogName + "::" +
	    "getDefaultFrameSelector()";
	logger.trace(methodLogName);

	if (instrumentName == null)
	  {
	    final String message =
		methodLogName +
		" - instrumentName must not be null.";
	    logger.fatal(message);
	    throw new NullPointerException(message);
	  }
	logger.debug(methodLogName +
		     " - default frame selector requested for instrument '" +
		     instrumentName + "'.");

	FrameSelector selector = null;
	try
	  {
	    // The default selector matches OLAS-ID against the upper-cased instrument name, for
	    // example "fors1" becomes "FORS1". toUpperCase() without an argument follows the default
	    // locale.
	    selector =
		new FrameSelector(instrumentName, new TypedHeaderCard[] {
		  new TypedHeaderCard("OLAS-ID", instrumentName.toUpperCase(), null) });
	  }
	catch (Exception exception)
	  {
	    logger.warn(methodLogName +
			" - default frame selector for instrument '" +
			instrumentName + "' could not be generated [" +
			exception.getMessage() + "].");
	  }

	// null is returned when FrameSelector construction throws. The exception is logged at warn
	// level and not rethrown.
	return selector;
      }

    /**
     * This method initialises the frame selectors for this instrument in the
     * form of FrameSelector objects. By default, each instrument is
     * distinguished from others by use of a header card with name 'OLAS-ID'
     * and the upper-case name of the instrument as value.
     * 
     * <p>In the case of instruments that contain multiple detectors, special
     * frame selectors that also distinguish the detector are used instead.
     * 
     * @return true if at least one frame selector was initialised
     */
    private boolean initialiseFrameSelectors()
      {
	final String methodLogName =
	    classLogName + "::" +
	    "initialiseFrameSelectors()" +
	    " " + instrumentLogName;
	logger.trace(methodLogName);

	final String instrumentName = getString("do.instrument.name");

	// Compile the list of frame selectors to return
	logger.debug(methodLogName + " - initialising frame selectors.");
	// The initial capacity of 1 suits the default case of a single selector. Special-case
	// instruments simply grow the list.
	ArrayList<FrameSelector> selectors = new ArrayList<FrameSelector>(1);

	// See if we have any special frame selectors to return
	for (int i = 0; i < specialFrameSelectors.length; i++)
	  {
	    // Matching uses exact, case-sensitive String.equals, so only a configured name of exactly
	    // "fors1", "fors2" or "vimos" picks up the special selectors.
	    if (specialFrameSelectors[i].getInstrumentName().equals(instrumentName))
	      {
		selectors.add(specialFrameSelectors[i]);
		logger.debug(methodLogName + " - special-case frame selector " +
			     selectors.size() + " initialised.");
	      }
	  }
	// The default selector is tried only when no special selector matched. If it cannot be built,
	// the array stays empty, false is returned and configure() fails.
	if (selectors.size() == 0)
	  {
	    // No special selectors found; try regular
	    FrameSelector selector = getDefaultFrameSelector(instrumentName);
	    // If we found one, add it to the list to return
	    if (selector != null)
	      {
		selectors.add(selector);
		logger.debug(methodLogName +
			     " - no special-case frame selectors found; " +
			     " using default frame selector.");
	      }
	  }
	// Transfer the selectors to the buffer
	frameSelectors = selectors.toArray(new FrameSelector[selectors.size()]);
	logger.debug(methodLogName + " - " + frameSelectors.length +
		     " frame selector" +
		     (frameSelectors.length != 1 ? "s found." : " found."));

	// Success needs at least one selector, so an instrument with neither a special nor a default
	// selector fails configuration.
	return (frameSelectors.length != 0);
      }

    /**
     * Returns a copy of the internal array of frame selectors set up during
     * initialisation.
     * 
     * @return a copy of the frame selector array
     * @throws IllegalStateException  if the object has not been completely
     *                                configured
     */
    FrameSelector[] getFrameSelectors()
	throws IllegalStateException
      {
	final String methodLogName =
	    classLogName + "::" +
	    "getFrameSelectors()" +
	    " " + instrumentLogName;
	logger.trace(methodLogName);

	if (!isConfigured)
	  {
	    final String message =
		methodLogName +
		" - this " +
		classLogName +
		" has not been configured.";
	    logger.fatal(message);
	    throw new IllegalStateException(message);
	  }

	// This copies only the array. The FrameSelector objects inside are the same instances this
	// object holds.
	FrameSelector[] selectorArray = new FrameSelector[frameSelectors.length];
	System.arraycopy(frameSelectors, 0, selectorArray, 0, frameSelectors.length);

	return selectorArray;
      }

    /**
     * Returns a copy of the special frame selector keywords that must be
     * included in generated framesets. This set applies equally to all
     * instruments.
     *
     * @return a copy of the special frame selector keyword array
     */
    static String[] getFrameSelectorKeywords()
      {
	final String methodLogName =
	    classLogName + "::" +
	    "getFrameSelectorKeywords()";
	logger.trace(methodLogName);

	// A copy is returned so callers cannot change the shared static keyword array.
	String[] keywords = new String[specialFrameSelectorKeywords.length];
	System.arraycopy(specialFrameSelectorKeywords, 0,
			 keywords, 0,
			 specialFrameSelectorKeywords.length);

	return keywords;
      }

    /**
     * Writes the template property file for this configuration to the
     * provided file. This method may only be called from a DOConfiguration
     * method.
     * 
     * @param outputFile  the File to write the option set to
     * @return true if the option set could be written to the file.
     * @throws NullPointerException           if outputFile is null
     * @throws UnsupportedOperationException  if this method is not called
     *                                        from a DOConfiguration method
     */
    boolean writeTemplatePropertyFile(File outputFile)
	throws NullPointerException, UnsupportedOperationException
      {
	final String methodLogName =
	    classLogName + "::" +
	    "writeTemplatePropertyFile()";
	logger.trace(methodLogName);

	// Ensure that the caller is a DOConfiguration method
	final Throwable throwable = new Throwable();
	throwable.fillInStackTrace();
	StackTraceElement[] stackTrace = throwable.getStackTrace();
	String className = null;
	// A JVM may leave frames out of a stack trace. If fewer than two frames come back, className
	// stays null, the check below fails and the call is refused.
	if (stackTrace.length > 1)
	  {
	    className = stackTrace[1].getClassName();
	  }

	if (!DOConfiguration.class.getName().equals(className))
	  {
	    final String message =
		methodLogName +
		" - this method can only be called from a DOConfiguration method.";
	    logger.fatal(message);
	    throw new UnsupportedOperationException(message);
	  }

	return createTemplatePropertyFile(outputFile);
      }

  }

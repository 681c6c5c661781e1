/*
 * Builds the program's configuration from command-line options layered on a classpath
 * meta-configuration, checks it for inconsistencies, and creates one DOInstrumentConfiguration per
 * listed instrument. configure() is the single entry point and may run only once: it parses the
 * command line, runs any one-shot requests that end the JVM, then does internal setup, consistency
 * checks, directory checks, parsing of the standard template rules, and per-instrument setup, in
 * that order. The isConfigured flag is set only when every step succeeds, and each accessor throws
 * IllegalStateException until then. The mutable backing collections are exposed only through
 * unmodifiable views, and their mutable references are nulled once filled.
 */
package org.renvivel.dataorganiser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.renvivel.oca.parser.ASTStart;
import org.renvivel.oca.parser.OcaParser;
import org.renvivel.oca.parser.TokenMgrError;
import org.renvivel.util.configuration.Configuration;
import org.renvivel.util.filesystem.Directory;
import org.renvivel.util.filesystem.FileSystemOperations;
import org.renvivel.util.misc.StreamConsumer;

/**
 * This class parses DOInstrumentConfigurations, implements any logic for detecting logical inconsistencies in the options specified, and generates DOInstrumentConfiguration objects where necessary.
 * The fields mostly exist to enforce consistency of existing configuration values, obviating the repetition of expensive configuration checks during main process loops.
 * Since the usage of these fields and the corresponding accessor methods is quite simple, they are not documented.
 */
class DOConfiguration extends Configuration{
  /**
   * Log4J logger for this class
   */
  final static Logger logger = Logger.getLogger(DOConfiguration.class);

    /**
     * Class name to display in log messages
     */
    private final static String classLogName = "DOConfiguration";

    /**
     * The path at which the meta-configration is located relative to the classpath.
     */
    private final static String META_CONFIGURATION_PATH = "org/renvivel/dataorganiser/DOMetaConfiguration.properties";

    /**
     * Filename for the instrument-specific template file.
     */
    private final static String INSTRUMENT_TEMPLATE_CONFIGURATION_FILENAME = "DOInstrumentConfiguration.properties";

    /**
     * Flag to indicate whether configure() has already been called.
     */
    private boolean configureCalled = false;

    /**
     * Flag to indicate whether configuration has completed successfully.
     */
    private volatile boolean isConfigured = false;

    /**
     * The filename of the standard template file.
     */
    private final static String STANDARD_TEMPLATE_RULE_FILENAME = "standard.tpl.oca";

    /**
     * The path at which the standard template file is located relative to the classpath.
     */
    private final static String STANDARD_TEMPLATE_RULE_FILE_PATH = "org/renvivel/dataorganiser/" + STANDARD_TEMPLATE_RULE_FILENAME;

    /**
     * Parse tree for the standard template rules.
     */
    private volatile ASTStart standardTemplateRuleSet = null;
    
    // CLASS MEMBERS
    private HashMap<String,DOInstrumentConfiguration> modifiableInstrumentConfigurationMap = new HashMap<String,DOInstrumentConfiguration>();
    /**
     * Read-only view over the backing map; it keeps its own reference, so it stays readable after
     * configureInstruments nulls the modifiable field.
     */
    final private Map<String,DOInstrumentConfiguration> instrumentConfigurationMap = Collections.unmodifiableMap(modifiableInstrumentConfigurationMap);

    private final static int SECONDS_PER_MINUTE = 60;
    private final static int SECONDS_PER_HOUR = 3600;
    private final static int SECONDS_PER_DAY = 86400;
    /**
     * Filled once by performInternalSetup in the order day, hour, stats polling interval; with
     * do.stats.polling.interval = 300 the list reads [86400, 3600, 300].
     */
    private ArrayList<Integer> modifiableStatsAccumulationIntervals = new ArrayList<Integer>(0);
    /**
     * Package-visible read-only view of the list above; it remains valid after the backing field
     * is nulled.
     */
    final List<Integer> statsAccumulationIntervals = Collections.unmodifiableList(modifiableStatsAccumulationIntervals);

    // CONSTRUCTOR
    DOConfiguration(){
	// Hands the classpath location of the meta-configuration properties to Configuration.
	super(META_CONFIGURATION_PATH);
	final String methodLogName = classLogName + "::DOConfiguration()";
	logger.trace(methodLogName);
    }
    
    /**
     * Returns false when command-line parsing, internal setup, the consistency check, the
     * directory check or instrument setup fails. It throws on a second call or null arguments, and
     * calls System.exit(0) if any version, help or template request is present.
     */
    final synchronized boolean configure(String[] arguments)
	throws IllegalStateException, NullPointerException{
	final String methodLogName = classLogName + "::configure()";
	logger.trace(methodLogName);
	if(configureCalled){
	    final String message = methodLogName + " - this method can only be called once per DOConfiguration instance.";
	    logger.fatal(message);
	    throw new IllegalStateException(message);
	}
	// The flag is set before the null check, so a call with null arguments still uses up the
	// single permitted call.
	configureCalled = true;
	if(null == arguments){
	    final String message = methodLogName + " - arguments must not be null.";
	    logger.fatal(message);
	    throw new NullPointerException(message);
	}
	logVersionMessage(Level.INFO);
	String commandLineOptions = " - command line options:";
	for(int i=0; i<arguments.length; i++){
	    commandLineOptions += " " + arguments[i];
	}
	logger.info(methodLogName + commandLineOptions);
        // On a parse failure, help is printed and nothing further runs; no settings are applied
        // and isConfigured stays false.
        if(!parseCommandLine(arguments)){
	    logger.error(methodLogName + " - command line parsing failed.");
            printCommandLineHelpMessage();
            return false;
        }
	else{
	    logger.info(methodLogName + " - command line parsing complete.");
	}
	// Collects every one-shot request so that all requested actions run in one invocation, in the
	// order version, help, templates, rules, before the single exit below.
	boolean exitNow = false;
	if(getBoolean("do.version")){
	    logger.info(methodLogName + " - version message requested.");
	    exitNow = true;
	    printVersionMessage();
	}
	if(getBoolean("do.help")){
	    logger.info(methodLogName + " - command line help message requested.");
	    exitNow = true;
	    printVersionMessage();
	    printCommandLineHelpMessage();
	}
	if(getBoolean("do.generate.template.configurations")){
	    logger.info(methodLogName + " - template configuration files requested.");
	    exitNow = true;
	    // The instance exists only to write the instrument template file; a write failure is
	    // logged, but the process still exits with status 0 below.
	    DOInstrumentConfiguration instrumentConfiguration = new DOInstrumentConfiguration("DUMMY");
	    final File instrumentTemplateFile = new File(INSTRUMENT_TEMPLATE_CONFIGURATION_FILENAME);
	    if(!instrumentConfiguration.writeTemplatePropertyFile(instrumentTemplateFile)){
		logger.error(methodLogName + " - unable to write instrument configuration file template to file [" + instrumentTemplateFile + "].");
	    }
	}
	if(getBoolean("do.save.standard.template.rules")){
	    logger.info(methodLogName + " - copy of standard template rule file requested.");
	    exitNow = true;
	    saveStandardTemplateRules();
	}
	// Exiting here means these requests never reach setup or the consistency checks, so they work
	// even with an otherwise invalid configuration.
	if(exitNow){
	   logger.info("Data Organiser: exiting normally.");
	    System.exit(0);
	}
	// Must run before requireDirectories, which reads the do.daemon.mode value this step derives.
	if(!performInternalSetup()){
	    logger.error(methodLogName + " - unable to perform internal setup.");
	    return false;
	}
	else{
	    logger.info(methodLogName + " - internal setup complete.");
	}
	if(!checkConfiguration()){
	    logger.error(methodLogName + " - initial configuration check failed.");
	    return false;
	}
	else{
	    logger.info(methodLogName + " - initial configuration check passed.");
	}
	logger.info(methodLogName + " - logging configuration at level [" + Level.DEBUG + "].");
	logConfiguration(Level.DEBUG);
	if(!requireDirectories()){
	    logger.error(methodLogName + " - required directory not available.");
	    return false;
	}
	else{
	    logger.info(methodLogName + " - all required directories are in place.");
	}
	if(!parseStandardTemplateRules()){
	    logger.error(methodLogName + " - unable to parse standard template rules.");
	    return false;
	}
	else{
	    logger.info(methodLogName + " - standard template rules parsed.");
	}
	if(!configureInstruments()){
	    logger.error(methodLogName + " - unable to perform instrument-specific configuration.");
	    return false;
	}
	else{
	    logger.info(methodLogName + " - instrument-specific configuration completed for " + instrumentConfigurationMap.size() + ((instrumentConfigurationMap.size() != 1) ? " instruments." : " instrument."));
	}
	// Set last and volatile, so unsynchronized readers such as getStandardTemplateRuleSet see true
	// only after all earlier steps, including rule parsing and instrument setup, have completed.
	isConfigured = true;
	logger.info(methodLogName + " - configuration complete.");
	return true;
    }

    /**
     * Copies the standard rule file from the classpath into the working directory under its own
     * file name, and refuses to overwrite an existing file. A missing resource or a failed read
     * raises AssertionError, an Error that configure does not catch.
     */
    private void saveStandardTemplateRules(){
	final String methodLogName = classLogName + "::saveStandardTemplateRules()";
	logger.trace(methodLogName);
	final File standardTemplateRuleFile = new File(STANDARD_TEMPLATE_RULE_FILENAME);
	if(FileSystemOperations.exists(standardTemplateRuleFile)){
	    logger.error(methodLogName + " - standard template rule file [" + standardTemplateRuleFile + "] is already present.");
	    return;
	}
	final InputStream standardTemplateRuleStream = ClassLoader.getSystemResourceAsStream(STANDARD_TEMPLATE_RULE_FILE_PATH);
	if(null == standardTemplateRuleStream){
	    final String message = methodLogName + " - standard template rule file [" + STANDARD_TEMPLATE_RULE_FILE_PATH + "] could not be found on the JVM's classpath.";
	    logger.fatal(message);
	    throw new AssertionError(message);
	}
	final StreamConsumer standardTemplateRuleConsumer = new StreamConsumer(standardTemplateRuleStream);
	// Called before good() and getConsumedString() are consulted, so the check below sees the
	// outcome of the whole read.
	standardTemplateRuleConsumer.awaitStreamConsumption();
	if(standardTemplateRuleConsumer.good()){
	    FileSystemOperations.writeStringToFile(standardTemplateRuleConsumer.getConsumedString(), false, standardTemplateRuleFile);
	}
	else{
	    final String message = methodLogName + " - error whilst attempting to read standard template rule set from master file [" + STANDARD_TEMPLATE_RULE_FILE_PATH + "].";
	    logger.fatal(message);
	    throw new AssertionError(message);
	}
    }

    /**
     * Derives do.daemon.mode as the inverse of do.daytime.mode and fills the accumulation-interval
     * list. It reads do.stats.polling.interval before checkConfiguration has validated it. It
     * always returns true.
     */
    private boolean performInternalSetup(){
	final String methodLogName = classLogName + "::performInternalSetup()";
	logger.trace(methodLogName);
	if(getBoolean("do.daytime.mode")){
	    logger.info(methodLogName + " - offline/daytime mode selected.");
	    setValue("do.daemon.mode", new Boolean(false));
	}
	else{
	    logger.info(methodLogName + " - online/daemon mode selected.");
	    setValue("do.daemon.mode", new Boolean(true));
	}
	modifiableStatsAccumulationIntervals.add(SECONDS_PER_DAY);
	modifiableStatsAccumulationIntervals.add(SECONDS_PER_HOUR);
	modifiableStatsAccumulationIntervals.add(getInteger("do.stats.polling.interval"));
	// Nulling the field leaves the list reachable only through the read-only
	// statsAccumulationIntervals view, so it cannot be extended after setup.
	modifiableStatsAccumulationIntervals = null;
	return true;
    }

    @Override
    protected synchronized boolean checkConfiguration(){
	final String methodLogName = classLogName + "::checkConfiguration()";
	logger.trace(methodLogName);
	logger.debug(methodLogName + " - checking configuration.");
	// Failures are accumulated instead of returned at once, so a single run logs every problem
	// found.
	boolean checkPassed = true;
	if(!super.checkConfiguration()){
	    logger.error(methodLogName + " - basic configuration check failed.");
	    checkPassed = false;
	}
	logger.debug(methodLogName + " - basic configuration check passed.");
	if(getBoolean("do.daytime.mode")){
	    final String[] invalidOptions = {
		"do.erase.processed.files",
		"do.no.frame.recovery",
		"do.polling.interval"
	    };
	    for(int i=0; i<invalidOptions.length; i++){
		// A source other than the default is taken to mean the option was set explicitly; such options are
		// rejected in daytime mode rather than silently ignored.
		if(getActualValueSource(invalidOptions[i]) != SOURCE_DEFAULT){
		    logger.error(methodLogName + " - [" + invalidOptions[i] + "] is not available in offline/daytime mode.");
		    checkPassed = false;
		}
	    }
	}
	// Arguments that command-line parsing did not consume are joined with spaces for the error
	// message; for example, leftover ["-x", "foo"] is logged as [-x foo].
	if(getRemainingCommandLineArguments().length != 0){
	    String[] arguments = getRemainingCommandLineArguments();
	    String argumentString = arguments[0];
	    for(int i=1; i<arguments.length; i++){
		argumentString += " " + arguments[i];
	    }
	    logger.error(methodLogName + " - command line arguments [" + argumentString + "] were not recognised.");
	    checkPassed = false;
	}
	
	// COMMON SETTING CHECKS
	if("".equals(getString("do.instruments").trim())){
	    // Reached when do.instruments is empty or all whitespace. A value such as "," passes this
	    // test and is caught in configureInstruments instead.
	    logger.error(methodLogName + " - [do.instruments] must specify at least one instrument.");
	    checkPassed = false;
	}
	// Zero is accepted for the persistence period; only negative values fail.
	if(getInteger("do.virtual.product.persistence.period").intValue() < 0){
	    logger.error(methodLogName + " - [do.virtual.product.persistence.period] must not be negative.");
	    checkPassed = false;
	}
	// Both polling intervals are in seconds and must be at least 1.
	if(getInteger("do.polling.interval").intValue() < 1){
	    logger.error(methodLogName + " - [do.polling.interval] must be at least one second.");
	    checkPassed = false;
	}
	if(getInteger("do.stats.polling.interval").intValue() < 1){
	    logger.error(methodLogName + " - [do.stats.polling.interval] must be at least one second.");
	    checkPassed = false;
	}
	return checkPassed;
    }

    /**
     * Checks four root directories plus three subdirectories of the raw directory. The third
     * Directory argument depends on mode: for processed files it is true only in daemon mode
     * without do.erase.processed.files, and for the processing and rejected subdirectories it
     * equals daemon mode. The fourth argument is true only for the subdirectories.
     */
    private boolean requireDirectories(){
	final String methodLogName = classLogName + "::requireDirectories()";
	logger.trace(methodLogName);
	Directory[] directories = 
	{ new Directory(new File(getString("do.raw.directory")), "raw file", true, false)
	  ,new Directory(new File(getString("do.calibration.directory")), "calibration file root", true, false)
	  ,new Directory(new File(getString("do.rb.directory")), "reduction block", true, false)
	  ,new Directory(new File(getString("do.product.directory")), "product", true, false)
	  ,new Directory(new File(getString("do.raw.directory"), getString("do.processed.subdirectory")), "processed file", getBoolean("do.daemon.mode") && !getBoolean("do.erase.processed.files"), true)
	  ,new Directory(new File(getString("do.raw.directory"), getString("do.processing.subdirectory")), "processing", getBoolean("do.daemon.mode"), true)
	  ,new Directory(new File(getString("do.raw.directory"), getString("do.rejected.subdirectory")), "rejected file", getBoolean("do.daemon.mode"), true)
	};
 	// The combined result of the check decides whether configure continues.
 	return FileSystemOperations.checkForDirectories(directories);
    }

    /**
     * Parses the classpath rule file into standardTemplateRuleSet. Every failure throws
     * AssertionError, so any call that returns returns true.
     */
    private boolean parseStandardTemplateRules(){
	final String methodLogName = classLogName + "::parseStandardTemplateRules()";
	logger.trace(methodLogName);
	final InputStream standardTemplateRuleStream = ClassLoader.getSystemResourceAsStream(STANDARD_TEMPLATE_RULE_FILE_PATH);
	if(null == standardTemplateRuleStream){
	    final String message = methodLogName + " - standard template rule file [" + STANDARD_TEMPLATE_RULE_FILE_PATH + "] could not be found on the JVM's classpath.";
	    logger.fatal(message);
	    throw new AssertionError(message);
	}
	final OcaParser parser = new OcaParser(standardTemplateRuleStream);
	try{
	    standardTemplateRuleSet = parser.Start();
	}
	catch(Exception e){
	    final String message = methodLogName + " - standard template rule file [" + STANDARD_TEMPLATE_RULE_FILE_PATH + "] could not be parsed [" + e.getMessage() + "].";
	    logger.fatal(message);
	    throw new AssertionError(message);
	}
	catch(TokenMgrError tme){
	    final String message = methodLogName + " - standard template rule file [" + STANDARD_TEMPLATE_RULE_FILE_PATH + "] could not be parsed [" + tme.getMessage() + "].";
	    logger.fatal(message);
	    throw new AssertionError(message);
	}
	finally{
	    // The stream is closed whether or not parsing succeeded; a failed close is only logged as
	    // a warning.
	    try{
		standardTemplateRuleStream.close();
	    }
	    catch(IOException e){
		logger.warn(methodLogName + " - standard template rule file [" + STANDARD_TEMPLATE_RULE_FILE_PATH + "] could not be closed.");
	    }
	}
	return true;
    }

    /**
     * Not synchronized; it relies on the volatile isConfigured and standardTemplateRuleSet fields
     * for visibility.
     */
    ASTStart getStandardTemplateRuleSet()
	throws IllegalStateException{
	final String methodLogName = classLogName + "::getStandardTemplateRuleSet()";
	logger.trace(methodLogName);
	if(!isConfigured){
	    final String message = methodLogName + " - this DOConfiguration has not been configured.";
	    logger.fatal(message);
	    throw new IllegalStateException(message);
	}
	logger.debug(methodLogName + " - standard template rule set requested.");
	return standardTemplateRuleSet;
    }

    /**
     * Creates and configures one instrument configuration per comma-separated name. Names are not
     * trimmed, so "A, B" yields "A" and " B". A failing instrument is logged and left out while
     * the loop continues, and the result is false if any instrument failed or none succeeded.
     */
    private boolean configureInstruments(){
	final String methodLogName = classLogName + "::configureInstruments()";
	logger.trace(methodLogName);
	final String[] instruments = getString("do.instruments").split(",");
	// String.split drops trailing empty strings, so a value of "," yields a zero-length array and
	// is rejected here.
	if(instruments.length < 1){
	    logger.error(methodLogName + " - no instrument names could be extracted from the list [" + getString("do.instruments") + "].");
	    return false;
	}
	final String[] virtualProductInstruments = getString("do.virtual.product.instruments").split(",");
	// binarySearch requires a sorted array; for an unsorted array its result is undefined.
	Arrays.sort(virtualProductInstruments);
	boolean configurationSuccessful = true;
	DOInstrumentConfiguration instrumentConfiguration = null;
	for(int i=0; i<instruments.length; i++){
	    instrumentConfiguration = new DOInstrumentConfiguration(instruments[i]);
	    // Marks an instrument for virtual products only when its exact name is in the list; with
	    // instruments "A,B" and virtual products "B", A gets false and B gets true.
	    instrumentConfiguration.setValue("do.instrument.use.virtual.products", Arrays.binarySearch(virtualProductInstruments, instruments[i]) >= 0);
	    if(!instrumentConfiguration.configure(this)){
		logger.error(methodLogName + " - unable to create an instrument-specific configuration for instrument '" + instruments[i] + "'.");
		configurationSuccessful = false;
	    }
	    else{
		// A name listed twice is configured twice, and the later configuration replaces the
		// earlier one in the map.
		modifiableInstrumentConfigurationMap.put(instruments[i], instrumentConfiguration);
	    }
	}
	// Leaves the map reachable only through the read-only view, so no entries can be added after
	// setup.
	modifiableInstrumentConfigurationMap = null;
	// Empty when no instrument configured successfully, including when every listed name failed.
	if(instrumentConfigurationMap.isEmpty()){
	    logger.error(methodLogName + " - no instruments could be configured from the list [" + getString("do.instruments") + "].");
	    configurationSuccessful = false;
	}
	return configurationSuccessful;
    }

    /**
     * Counts successfully configured instruments, which after duplicate or failed names can be
     * fewer than the names in do.instruments.
     */
    final synchronized int getNumberOfInstrumentConfigurations()
	throws IllegalStateException{
	final String methodLogName = classLogName + "::getNumberOfInstrumentConfigurations()";
	logger.trace(methodLogName);
	if(!isConfigured){
	    final String message = methodLogName + " - this DOConfiguration has not been configured.";
	    logger.fatal(message);
	    throw new IllegalStateException(message);
	}
	return instrumentConfigurationMap.size();
    }
    
    final synchronized List<String> getInstrumentNames()
	throws IllegalStateException{
	final String methodLogName = classLogName + "::getInstrumentNames()";
	logger.trace(methodLogName);
	if(!isConfigured){
	    final String message = methodLogName + " - this DOConfiguration has not been configured.";
	    logger.fatal(message);
	    throw new IllegalStateException(message);
	}
	// Names come from each configuration's do.instrument.name value, not from the map keys. Their
	// order follows HashMap iteration, not do.instruments, and the returned list is read-only.
	ArrayList<String> results = new ArrayList<String>(instrumentConfigurationMap.size());
	for(Iterator<DOInstrumentConfiguration> mapIterator = instrumentConfigurationMap.values().iterator(); mapIterator.hasNext();){
	    results.add(mapIterator.next().getString("do.instrument.name"));
	}
	return Collections.unmodifiableList(results);
    }

    final synchronized DOInstrumentConfiguration getInstrumentConfiguration(String instrumentName)
	throws IllegalArgumentException, IllegalStateException, NullPointerException{
	final String methodLogName = classLogName + "::getInstrumentConfiguration()";
	logger.trace(methodLogName);
	// The null check comes before the configured check, so a null name raises NullPointerException
	// even before configuration.
	if(null == instrumentName){
	    final String message = methodLogName + " - instrumentName must not be null.";
	    logger.fatal(message);
	    throw new NullPointerException(message);
	}
	if(!isConfigured){
	    final String message = methodLogName + " - this DOConfiguration has not been configured.";
	    logger.fatal(message);
	    throw new IllegalStateException(message);
	}
	// Lookup is by exact, untrimmed key, matching the names as split in configureInstruments.
	DOInstrumentConfiguration instrumentConfiguration = instrumentConfigurationMap.get(instrumentName);
	if(null == instrumentConfiguration){
	    final String message = methodLogName + " - instrument '" + instrumentName + "' has not been configured.";
	    logger.fatal(message);
	    // An unknown name, or one whose configuration failed, raises IllegalArgumentException
	    // rather than returning null.
	    throw new IllegalArgumentException(message);
	}
	logger.debug(methodLogName + " - retrieved configuration for instrument [" + instrumentName + "].");
	return instrumentConfiguration;
    }

    // Convenience methods access elements of individual DOInstrumentConfigurations
    public final synchronized Boolean getInstrumentBoolean(String instrumentName, String optionName)
	throws IllegalArgumentException, IllegalStateException, NullPointerException{
	final String methodLogName = classLogName + "::getInstrumentBoolean()";
	logger.trace(methodLogName);
	if(!isConfigured){
	    final String message = methodLogName + " - this DOConfiguration has not been configured.";
	    logger.fatal(message);
	    throw new IllegalStateException(message);
	}
	// The nested call to synchronized getInstrumentConfiguration re-enters the monitor this thread
	// already holds, so it does not block; that call also supplies the null and unknown-name
	// checks.
	return getInstrumentConfiguration(instrumentName).getBoolean(optionName);
    }

    /**
     * Like getInstrumentBoolean, it delegates to getInstrumentConfiguration, so it raises the same
     * exceptions for a null or unknown instrument name.
     */
    public final synchronized Integer getInstrumentInteger(String instrumentName, String optionName)
	throws IllegalArgumentException, IllegalStateException, NullPointerException{
	final String methodLogName = classLogName + "::getInstrumentInteger()";
	logger.trace(methodLogName);
	if(!isConfigured){
	    final String message = methodLogName + " - this DOConfiguration has not been configured.";
	    logger.fatal(message);
	    throw new IllegalStateException(message);
	}
	return getInstrumentConfiguration(instrumentName).getInteger(optionName);
    }

    /**
     * Uses the same delegation; the option value comes from the named instrument's own
     * configuration, not from this object's options.
     */
    public final synchronized String getInstrumentString(String instrumentName, String optionName)
	throws IllegalArgumentException, IllegalStateException, NullPointerException{
	final String methodLogName = classLogName + "::getInstrumentString()";
	logger.trace(methodLogName);
	if(!isConfigured){
	    final String message = methodLogName + " - this DOConfiguration has not been configured.";
	    logger.fatal(message);
	    throw new IllegalStateException(message);
	}
	return getInstrumentConfiguration(instrumentName).getString(optionName);
    }
    
}

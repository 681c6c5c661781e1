package org.renvivel.dataorganiser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.DefaultFileFilter;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.OCAFileFactory;
import org.renvivel.oca.fits.OCAFileFilter;
import org.renvivel.oca.parser.ASTStart;
import org.renvivel.util.filesystem.FileSystemOperations;
import org.renvivel.util.stream.Message;
import org.renvivel.util.stream.ProcessingTask;

/**
 * Implements the Data Organiser's File Receiver task.
 */
public class FileReceiverTask extends ProcessingTask {
    
    /*
     * ========================================================================
     * Class Variables and Constants
     * ========================================================================
     */
    
    /**
     * Logger instance.
     */
    static final Logger logger = Logger.getLogger(FileReceiverTask.class);
    
    /**
     * DEBUG: Class name.
     */
    private static final String classLogName = "FileReceiverTask";
    
    
    /*
     * ========================================================================
     * Instance Variables and Constants
     * ========================================================================
     */
    private final DOConfiguration configuration;
    private final boolean daytimeMode;  // true: daytime/offline, false: daemon/online
    private final String rawDir;
    private final String processedDir;
    private final String processingDir;
    private final String rejectedDir;
    private final int pollingInterval;  // in seconds
    /**
     * Declared final but changed in place with setTime(). It starts as the construction time, so
     * in daemon mode the first poll runs on the first process() call after that millisecond.
     */
    private final Date nextPollingTime;
    private final String[] keywords;
    /**
     * Used only to format the next polling time in log messages.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS");
    
    
    /*
     * ========================================================================
     * Constructors
     * ========================================================================
     */
    
    /**
     * Constructor. This is a <code>ProcessingTask</code> subclass that operates
     * on <code>DOMessage</code>s.
     * <p>
     * Note that, if the <tt>daytimeMode</tt> flag is set, the constructor
     * passes 1 to the parent task instead of the configured polling interval.
     * 
     * @param configuration         a <tt>DOConfiguration<tt> containing the keywords to ask for
     *                              when creating the merged keyword corpus
     * 
     * @throws NullPointerException if <tt>configuration<tt> is <tt>null</tt>
     */
    FileReceiverTask(DOConfiguration configuration) throws NullPointerException {
        // Daytime mode hands the parent task an interval of 1 instead of the configured polling
        // interval. The configuration is read here, before any field is set, so a null
        // configuration throws NullPointerException at this point.
        super("FileReceiverTask",1,(configuration.getBoolean(
                "do.daytime.mode")).booleanValue() ? 1 :
                    (configuration.getInteger("do.polling.interval")).intValue());
        
        final String methodLogName = classLogName + "::FileReceiverTask()";
        logger.trace(methodLogName);
        
        // Initialise instance variables.
        this.configuration= configuration;
        this.daytimeMode = (configuration.getBoolean("do.daytime.mode")).booleanValue();
        this.rawDir = new File(configuration.getString("do.raw.directory")).getPath();
        // The processed, processing and rejected directories are built under the raw directory,
        // whose path is written as File writes the paths of its entries (no trailing separator).
        // Skipped files are later matched against these path strings to tell files already sorted
        // into a subdirectory from files still to be rejected.
        this.processedDir = rawDir+File.separator+(configuration.getString(
                "do.processed.subdirectory"));
        this.processingDir = rawDir+File.separator+(configuration.getString(
                "do.processing.subdirectory"));
        this.rejectedDir = rawDir+File.separator+(configuration.getString(
                "do.rejected.subdirectory"));
        this.pollingInterval = (configuration.getInteger(
                "do.polling.interval")).intValue();
        this.nextPollingTime = new Date();
        // This must follow the assignment of configuration, because getMergedKeywordCorpuses()
        // reads it. The corpus is built once, so rule set changes after construction are not seen
        // by this task.
        this.keywords = getMergedKeywordCorpuses();
    } // FileReceiverTask constructor()
    
    
    /*
     * ========================================================================
     * Private Methods
     * ========================================================================
     */

    /**
     * Creates and returns a DO's keyword corpus consisting of the keywords from
     * the DO's instance configuration that are required for
     * <code>FrameSelector</code>, template matching and reduction rule set
     * matching operations, with no duplicates.
     * <p>
     * The keyword corpus created contains the keywords requested by the
     * standard template rule set, by each instrument's specific template rule
     * set (where one is used) and by each instrument's reduction rule set, plus
     * the frame selector keywords and "PIPEFILE".
     *
     * @return       a <code>String[]</code> with all the keywords from all the
     *               rule sets of all the DO's instruments, merged, with no
     *               duplicates
     */
    private String[] getMergedKeywordCorpuses() {

        // DEBUG: Set up logging.
    	final String methodLogName = classLogName+"::getMergedKeywordCorpuses()";
    	logger.trace(methodLogName);
    	
    	// A TreeSet drops duplicate keywords and keeps them in natural String order. For example,
    	// {"A","B"} merged with {"B","C"} gives the array ["A","B","C"].
    	TreeSet<String> keywords = new TreeSet<String>();
    	ASTStart ruleSet = null;
    	
    	// Start with the standard template matching keyword corpus.
    	ruleSet = configuration.getStandardTemplateRuleSet();
    	keywords.addAll(Arrays.asList(ruleSet.getRequestedData()));
    	logger.debug(methodLogName+" - standard template rule set keywords merged.");
    	
    	List<String> instruments = configuration.getInstrumentNames();
    	int numberOfInstruments = instruments.size();
    	String instrumentName = null;
    	DOInstrumentConfiguration instrumentConfiguration = null;
    	
        for (int i = 0; i < numberOfInstruments; i++) {
            
            instrumentName = instruments.get(i);
            instrumentConfiguration = configuration.getInstrumentConfiguration(instrumentName);
            
            // Get the template rule set keywords if required.
            if ((instrumentConfiguration.getBoolean(
            		"do.instrument.use.specific.template.rules")).booleanValue()) {
            	// ruleSet is reused for every rule set, so each getRequestedData() call must come
            	// straight after its assignment.
            	ruleSet = instrumentConfiguration.getTemplateRuleSet();
            	keywords.addAll(Arrays.asList(ruleSet.getRequestedData()));
            	logger.debug(methodLogName+" - template rule set keywords for instrument '"+
            			instrumentName+"' merged.");
            }
            
            // Get the reduction rule set keywords required for every instrument.
            ruleSet = instrumentConfiguration.getReductionRuleSet();
            keywords.addAll(Arrays.asList(ruleSet.getRequestedData()));
            logger.debug(methodLogName+" - reduction rule set keywords for instrument '"+
            		instrumentName+"' merged.");
        }  // for each instrument
            
        // Add all keywords required by FrameSelector.
        keywords.addAll(Arrays.asList(
                DOInstrumentConfiguration.getFrameSelectorKeywords()));
        // "PIPEFILE" is always requested, whatever the rule sets ask for.
        keywords.add("PIPEFILE");
        logger.debug(methodLogName+" - frame selector keywords merged.");
        
        logger.debug(methodLogName+" - merged keyword corpus contains "+
                keywords.size()+(keywords.size()==1 ? " keyword." : " keywords."));
        
        return keywords.toArray(new String[keywords.size()]);
    }  // getMergedKeywordCorpuses()
    
    
    /*
     * ========================================================================
     * Protected Methods
     * ========================================================================
     */

    /**
     * This method implements <code>ProcessingTask</code>'s abstract
     * <code>canProcessMessage()</code> method.
     * <p>
     * <code>FileReceiverTask</code> does not process any messages, and
     * therefore always returns false.
     *
     * @param msg   a <tt>Message</tt>
     * @return      <tt>false</tt> always
     */
    @Override
    protected boolean canProcessMessage(Message msg) {
        
        // DEBUG: Set up logging.
    	final String methodLogName = classLogName+"::canProcessMessage()";
    	logger.trace(methodLogName);
        
        logger.debug(methodLogName+" - rejected message ["+
                msg.getMessageTypeString()+"].");
        return false;
    }  // canProcessMessage()


    /**
     * This method implements <code>ProcessingTask</code>'s abstract
     * <code>process()</code> method.
     * <p>
     * In daytime mode, all raw files are batched at once; in daemon mode, the
     * raw file directory is polled once the polling interval has elapsed. Any
     * messages already in the list are forwarded to the next task.
     *
     * @param msgList   the list to add new messages to
     */
    @Override
    protected void process(List<Message> msgList) {
        
        // DEBUG: Set up logging.
    	final String methodLogName = classLogName+"::process()";
    	logger.trace(methodLogName);
        
        // Messages already in the list are left there and forwarded. Only new messages are
        // appended.
        if(msgList.size() != 0) {
            logger.warn(methodLogName+" - "+msgList.size()+" unexpected message"+
                    (msgList.size() != 1 ? "s" : "")+" will be forwarded to the next task.");
        }
        
        if(daytimeMode) {
            batchRawFiles(msgList);
        }
        else {
            // Check if it is time to poll the raw file directory again.
            if(System.currentTimeMillis() > nextPollingTime.getTime()) {
                pollRawFileDir(msgList);
            }
            else {
                // Do nothing for a while.
                logger.debug(methodLogName+" - nothing to do yet.");
            }            
        }  // else daemon mode
        
    }  // process()
    
   
    /**
     * Checks raw file directory for files to process in daytime/offline
     * mode, using <code>OCAFileFactory</code>, groups the raw files read into
     * one set per instrument and adds a message for each set to the list of
     * messages to be returned to <code>ProcessingTask.process()</code>.
     * Finally sends a shutdown message and interrupts the task thread.
     * <p>
     * This method may only be called in Data Organiser offline/daytime mode.
     *
     * @param msgList   the list to add new messages to
     */
    private void batchRawFiles(List<Message> msgList) throws IllegalStateException {
        
        // DEBUG: Set up logging.
    	final String methodLogName = classLogName+"::batchRawFiles()";
    	logger.trace(methodLogName);
        
        logger.debug(methodLogName+" - preparing to check raw file directory"+
        		" in offline/daytime mode.");
        
        // Use OCAFileFactory to retrieve, parse and examine all raw files.
        ArrayList<OCAFile> readFiles = new ArrayList<OCAFile>();
        ArrayList<File> skippedFiles = new ArrayList<File>();
        OCAFileFilter filter = new DefaultFileFilter();
        OCAFileFactory rawFileFactory = new OCAFileFactory(rawDir);
        rawFileFactory.createOCAFiles(0,keywords,filter,
                readFiles,skippedFiles);
        OCAFile[] rawFiles = readFiles.toArray(new OCAFile[readFiles.size()]);
        // Grouping depends on this order. A new set starts whenever the OLAS-ID differs from the
        // previous file's. For example, instruments A, A, B, A give three sets, two of them for A.
        java.util.Arrays.sort(rawFiles, OCAFileComparator.instance());
        
        // Go through all sorted OCAFiles and sort them out to as many
        // TreeSet<OCAFile> objects as there are consecutive instruments.
        ArrayList<TreeSet<OCAFile>> daytimeSets = new ArrayList<TreeSet<OCAFile>>();
        TreeSet<OCAFile> currentSet = null;
        String currentInstrument = null;
        // currentInstrument starts as null, so the first file always opens a set. That is why
        // currentSet is never null when add() is called.
        for(int i = 0; i < rawFiles.length; i++) {
            
            // Check the instrument of the current file. If it has changed, add
            // a new file set to the set array and make it the current set.
            if( ! ( OCAFileWrappers.getValueString(rawFiles[i],"OLAS-ID").equals(
                    currentInstrument) ) ) {
                currentSet = new TreeSet<OCAFile>(OCAFileComparator.instance());
                daytimeSets.add(currentSet);
                currentInstrument = OCAFileWrappers.getValueString(rawFiles[i],
                        "OLAS-ID");
            }
            
            // TreeSet.add() does not add an element that compares equal to
            // one already in the set.
            if(currentSet.add(rawFiles[i])) {
                logger.info(methodLogName+" - received file ["+
                        OCAFileWrappers.getValueString(rawFiles[i],"LINKNAME")+"].");
            }
            else {
                // Duplicate OLAS ID and observation date: complain! Find the
                // conflicting file in the current set.
                OCAFile[] currentSetFiles = currentSet.toArray(
                        new OCAFile[currentSet.size()]);
                // binarySearch needs the array sorted by the same comparator it searches with. A
                // negative index means add() refused the file although no equal element exists,
                // and this is treated as an internal error.
                java.util.Arrays.sort(currentSetFiles, OCAFileComparator.instance());
                int index = java.util.Arrays.binarySearch(currentSetFiles, 
                        rawFiles[i], OCAFileComparator.instance());
                if(index < 0) {
                	String message = methodLogName+
                			" - file ["+OCAFileWrappers.getValueString(rawFiles[i],"LINKNAME")+
                			"] could not be added to the current set, but no conflicting file could be found."+
                			"Please report this error as a bug.";
                	logger.fatal(message); 
                    throw new AssertionError(message);
                }
                // The dropped file is only logged. Nothing is moved in daytime mode, so it stays
                // in the raw directory.
                logger.error(methodLogName+" - file ["+
                        OCAFileWrappers.getValueString(rawFiles[i],"LINKNAME")+
                        "] has the same OLAS ID ["+
                        OCAFileWrappers.getValueString(rawFiles[i],"OLAS-ID")+
                        "] and MJD-OBS ["+
                        OCAFileWrappers.getValueString(rawFiles[i],"MJD-OBS")+
                        "] as file ["+
                        OCAFileWrappers.getValueString(currentSetFiles[index],"LINKNAME")+
                        "]. This is not permitted;"+
                        " dropping file ["+
                        OCAFileWrappers.getValueString(rawFiles[i],"LINKNAME")+        
                        "] from set.");
            }
        }  // assembling
        
        // Now run through the sets and add each set to the return list of
        // Messages.
        ListIterator<TreeSet<OCAFile>> setIterator = daytimeSets.listIterator();
        while(setIterator.hasNext()) {
            currentSet = setIterator.next();
            logger.info(methodLogName+" - "+currentSet.size()+" raw file"+
                    (currentSet.size() != 1 ? "s" : "")+
                    " received for instrument '"+
                    OCAFileWrappers.getValueString(currentSet.first(),"OLAS-ID")+"'.");
            // One message is sent per set, in the order the sets were opened.
            msgList.add(new DOMessage(
                    DOMessage.DO_MSG_DAYTIME, currentSet, null, false));
        }
        
        // This total counts every file read, including duplicates dropped from their set.
        logger.info(methodLogName+" - "+rawFiles.length+" raw file"+
                (rawFiles.length != 1 ? "s" : "")+" received in total.");
        
        // Log lines from the skipped file list that have not been moved to one of
        // the subdirectories (otherwise this indicates something is wrong).
        ListIterator<File> fileIterator = skippedFiles.listIterator();
        String currentPath = null;
        while(fileIterator.hasNext()) {
            currentPath = fileIterator.next().getPath();
            // This is a substring test on the path string, so any path containing one of the
            // subdirectory paths counts as already sorted.
            if(! ( currentPath.contains(processedDir) || 
                    currentPath.contains(processingDir) || 
                    currentPath.contains(rejectedDir) ) ) {
                logger.error(methodLogName+" - rejected ["+
                        currentPath+"].");  
            }
            else {
                logger.debug(methodLogName+" - ignoring ["+
                        currentPath+"].");
            }
        }
        
        // Send a shutdown message and a thread interrupt.
        msgList.add(new Message(Message.MSG_END_OF_STREAM));
        // The shutdown message goes after all set messages, so the next task receives every set
        // before it.
        logger.debug(methodLogName+" - shutdown message sent.");
        
        // This only sets the interrupt flag of the thread running process(). Daytime mode
        // therefore processes the raw directory once.
        Thread.currentThread().interrupt();
        logger.debug(methodLogName+" - task thread interrupt sent.");
        
        return;
    }  // batchRawFiles()
    
    
    /**
     * Checks raw file directory for new files to process in online/daemon mode,
     * using <code>OCAFileFactory</code>, adds a message per file read, and
     * moves the links of those files to the processing directory. Skipped files
     * that are not inside one of the subdirectories are moved to the rejected
     * directory.
     * <p>
     * This method may only be called in Data Organiser online/daemon mode.
     *
     * @param msgList   the list to add new messages to
     */
    private void pollRawFileDir(List<Message> msgList) {
        
        // DEBUG: Set up logging.
    	final String methodLogName = classLogName+"::pollRawFileDir()";
    	logger.trace(methodLogName);
        
        logger.debug(methodLogName+" - preparing to poll raw file directory"+
        		" in online/daemon mode.");
        
        // Use OCAFileFactory to retrieve and parse all raw files, and
        // create an array with them.
        ArrayList<OCAFile> readFiles = new ArrayList<OCAFile>();
        ArrayList<File> skippedFiles = new ArrayList<File>();
        OCAFileFilter linkFilter = DOLinkFileFilter.instance();
        OCAFileFactory rawFileFactory = new OCAFileFactory(rawDir);
        rawFileFactory.createOCAFiles(0,
                keywords,linkFilter,readFiles,skippedFiles);
        OCAFile[] rawFiles = readFiles.toArray(new OCAFile[readFiles.size()]);
        java.util.Arrays.sort(rawFiles, OCAFileComparator.instance());
    
        // Send a message per file found.
        for(int i = 0; i < rawFiles.length; i++) {
            logger.info(methodLogName+" - received file ["+
                    OCAFileWrappers.getValueString(rawFiles[i],"LINKNAME")+"].");
            // The message is added before the link is moved, so it is sent even if the move below
            // fails.
            msgList.add(new DOMessage(rawFiles[i], false));
        }
        if(rawFiles.length == 0) {
            logger.debug(methodLogName+" - no raw files received.");
        }
        else {
            logger.info(methodLogName+" - "+rawFiles.length+" raw file"+
                (rawFiles.length != 1 ? "s" : "")+" received.");
        }
        
        // Collect the links of all OCAFiles read, for moving to the processing
        // directory.
        ArrayList<File> linksToMove = new ArrayList<File>();
        String source = null;
        for(int i = 0; i < rawFiles.length; i++) {
            source = OCAFileWrappers.getValueString(rawFiles[i],"LINKNAME");
            
            // A file with an empty LINKNAME still got its message above, but it has no link to
            // move.
            if(source.equals("")) {
                logger.error(methodLogName+" - encountered a pathless OCAFile (no link path to move).");
            }
            else {
                linksToMove.add(new File(source));
            }
        }  // emptying the array into the ArrayList
        if( ! linksToMove.isEmpty() ) {
            // The links are moved only after all messages exist. A failed move leaves the links in
            // the raw directory.
            if(FileSystemOperations.moveAllToDir(linksToMove, new File(processingDir) ) ) {
                logger.debug(methodLogName+" - all valid links moved to processing"+
                        " directory ["+processingDir+"].");
            }
            else {
                logger.error(methodLogName+" - "+linksToMove.size()+
                        (linksToMove.size() != 1 ? " links" : " link")+
                        " could not be moved to processing directory ["+processingDir+"].");
            }
        }
        
        // Log lines from the skipped file list that have not been moved to one of
        // the subdirectories, and keep only those in the list.
        ListIterator<File> fileIterator = skippedFiles.listIterator();
        String currentPath = null;
        while(fileIterator.hasNext()) {
            currentPath = fileIterator.next().getPath();
            if(! ( currentPath.contains(processedDir) || 
                    currentPath.contains(processingDir) || 
                    currentPath.contains(rejectedDir) ) ) {
                logger.error(methodLogName+" - rejecting ["+currentPath+"].");  
            }
            else {
                logger.debug(methodLogName+" - ignoring ["+currentPath+"].");
                // The entry is removed through the iterator, so only files outside the three
                // subdirectories are moved to the rejected directory.
                fileIterator.remove();
            }
        }
        
        // Now move all files that OCAFile cannot handle to the rejected directory.
        if( ! skippedFiles.isEmpty() ) {
            if( FileSystemOperations.moveAllToDir(skippedFiles, new File(rejectedDir))) {
                logger.info(methodLogName+" - all rejected files moved to rejected"+
                        " file directory ["+rejectedDir+"].");
            }
            else {
                logger.error(methodLogName+" - "+skippedFiles.size()+""+
                        (skippedFiles.size() != 1 ? " rejected files" : " rejected file")+
                        " could not be moved to rejected file directory ["+rejectedDir+"].");
            }
        }
        
        // Set next polling time.
        nextPollingTime.setTime(System.currentTimeMillis()+pollingInterval*1000);
        // The next poll is timed from the end of this poll, not its start. For example, an
        // interval of 30 s sets it to now plus 30000 ms. pollingInterval*1000 is int arithmetic
        // and overflows above 2147483 s.
        logger.debug(methodLogName+" - next polling time: "+
                dateFormat.format(nextPollingTime)+".");
    }  // pollRawFileDir()

}

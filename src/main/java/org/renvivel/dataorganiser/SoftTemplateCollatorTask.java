package org.renvivel.dataorganiser;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;
import org.renvivel.oca.parser.ASTStart;
import org.renvivel.util.stream.Message;
import org.renvivel.util.stream.ProcessingTask;

/**
 * Collates science files into groups (templates). The policy that defines
 * what combinations of science files may be combined into templates is
 * governed by a {@link FrameSelector} and a {@link ASTStart}.
 */
public class SoftTemplateCollatorTask extends ProcessingTask {

    /** Standard Logger. */
    static final Logger logger =
            Logger.getLogger(SoftTemplateCollatorTask.class);

    /**  Constant used to identify this class in log messages. */
    private final static String classLogName = "SoftTemplateCollatorTask";

    /** The on-line configuration view. */
    private final DOConfiguration configuration;

    /** The criteria for template member selection. */
    private final FrameSelector selector;

    /**
     * The evaluation tree that defines the rules for template creation.
     */
    private final ASTStart ruleSet;

    /**
     * The templates known to this task, sorted by command variable name.
     */
    private final TreeSet<Template> templateSet;

    /**
     * <p>Creates a {@link ProcessingTask} that classifies science files into
     * templates according to a rule base, the {@link ASTStart evaluation tree}.
     *
     * <p>The {@link #templateSet template set} is populated by this
     * constructor. The meta-information defining links between the keyword set
     * and the template variable sets is encoded within the evaluation tree. We
     * perform validity checks on the evaluation tree and issue warnings if the
     * keyword set appears to contain undefined templates, but otherwise we
     * trust that the evaluation tree is well formulated.
     *
     * @param taskName
     * the task name for the task.
     *
     * @param configuration
     * the on-line configuration of the DataOrganiser, not verified by this
     * method.
     *
     * @param selector
     * the selection criteria used by this class to identify which science
     * files it should consider for collation into templates. The
     * selector must contain at least one selection criteria.
     *
     * @param ruleSet
     * the evaluation tree that defines the set of rules used to collate the
     * science files into templates.
     *
     * @throws NullPointerException
     * if <code>configuration</code>, <code>selector</code> or
     * <code>ruleSet</code> is <code>null</code>.
     *
     * @throws IllegalArgumentException
     * if the selector contains no selection criteria.
     */
    SoftTemplateCollatorTask(final String taskName,
            final DOConfiguration configuration,
            final FrameSelector selector,
            final ASTStart ruleSet)
                    throws NullPointerException, IllegalArgumentException {

        // One message per batch and no delay are passed to the base task; their meaning is defined
        // by ProcessingTask.
        super(taskName, 1, 0L);

        // Useful strings.
        String message;
        String methodLogName;

        // Declare our logging identity.
        methodLogName = classLogName+"::"+classLogName+"() "+taskName;
        logger.trace(methodLogName);

        // Enforce pre-conditions.
        if ((configuration==null) || (selector==null) || (ruleSet==null)) {
            message = methodLogName+" - configuration ["+configuration+
                        "], selector ["+selector+"] and ruleSet ["+
                        ruleSet+"] must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }
        // A selector with no criteria is refused here, so canProcessMessage always has criteria to
        // apply.
        if (selector.isNullFrameSelector()) {
            message = methodLogName+" - selector has no criteria.";
            logger.fatal(message);
            throw new IllegalArgumentException(message);
        }

        // Initialise variables.
        this.configuration = configuration;
        this.selector = selector;
        this.ruleSet = ruleSet;

        // Create the set of templates according to the evaluation tree.
        this.templateSet = structureTemplates();
    }

    /**
     * <p>Returns the unique and sorted set of header keywords contained within
     * this {@link #ruleSet evaluation tree}.
     *
     * @return
     * the unique and sorted set of header keywords contained within this
     * {@link #ruleSet evaluation tree}, including any meta-keywords but not
     * necessarily containing only keywords that pertain to
     * template variables.
     */
    private TreeSet<String> getRuleSetKeywords() {

        // Useful strings.
        String methodLogName;

        // Declare our logging identity.
        methodLogName = classLogName+"::getRuleSetKeywords() "+getTaskName();
        logger.trace(methodLogName);

        // Initialise variables.
        TreeSet<String> keywords = new TreeSet<>(ruleSet.getKeywordCorpus());
        keywords.addAll(ruleSet.getMetaKeywordCorpus());

        // Successful completion.
        return keywords;
    }

    /**
     * <p>Instantiates the {@link #templateSet template set} for this
     * {@link SoftTemplateCollatorTask task}, according to the expected
     * <code>DO.TEMPLATE.*</code> keywords within the
     * {@link #ruleSet evaluation tree}.
     *
     * @return
     * the {@link #templateSet template set} for this
     * {@link SoftTemplateCollatorTask task}, @NotNull.
     */
    private TreeSet<Template> structureTemplates() {

        // Useful strings.
        Iterator<String> keywordIterator;
        Iterator<String> commandVariableIterator;
        String currentKeyword;
        String commandVariable;
        String methodLogName;

        // Declare our logging identity.
        methodLogName = classLogName+"::structureTemplates() "+getTaskName();
        logger.trace(methodLogName);

        // Initialise variables.
        TreeSet<String> commandVariableNames = new TreeSet<>();
        HashMap<String, TreeSet<String>> persistentVariableNames =
                new HashMap<>();
        HashMap<String, String> logVariableNames =
                new HashMap<>();
        TreeSet<Template> templates;
        TreeSet<String> keywords = getRuleSetKeywords();
        TreeSet<String> persistentVariableSet;

        // Start by setting up the command and log keyword sets, eliminating
        // anything that does not conform to template naming conventions.
        keywordIterator = keywords.iterator();
        currentKeyword = null;
        while (keywordIterator.hasNext()) {
            currentKeyword = keywordIterator.next();
            if (!currentKeyword.startsWith("DO.TEMPLATE.")) {

                // Remove this keyword from the overall set.
                keywordIterator.remove();

                // Debug message.
                logger.debug(methodLogName+" - keyword ["+currentKeyword+
                        "] is not related to a specific template.");

            } else if ((!currentKeyword.contains(".VAR.")) &&
                    (!currentKeyword.endsWith(".LOG"))) {

                // This keyword names a command variable.
                commandVariableNames.add(currentKeyword);

                // Remove this keyword from the overall set.
                keywordIterator.remove();

                // Prepare structures ready for taking associated keywords.
                persistentVariableNames.put(currentKeyword, new TreeSet<String>());
                // A null log entry marks the command variable as known, so the second pass can
                // tell known names apart with containsKey before any log name is recorded.
                logVariableNames.put(currentKeyword, null);

                // Debug message.
                logger.debug(methodLogName+" - template command variable ["+
                        currentKeyword+"] detected.");

            }
        }

        // Now we populate the structures with the associated keywords.
        keywordIterator = keywords.iterator();
        commandVariable = null;
        persistentVariableSet = null;
        while (keywordIterator.hasNext()) {
            currentKeyword = keywordIterator.next();

            // Keywords that reach this pass all start with DO.TEMPLATE. and contain .VAR. or end
            // with .LOG, so indexOf in the else branch always finds .LOG.
            if (currentKeyword.contains(".VAR.")) {

                // Extract the corresponding command variable name from the
                // keyword.
                commandVariable = currentKeyword.substring(0,
                        currentKeyword.indexOf(".VAR."));

                // Ensure that the command variable exists in the map; it should.
                persistentVariableSet = persistentVariableNames.get(commandVariable);

                // A .VAR. keyword whose prefix names no command variable stays in the set and is
                // reported below as belonging to an incompletely defined template.
                if (persistentVariableSet!=null) {
                    // Put this keyword in the corresponding set.
                    persistentVariableSet.add(currentKeyword);

                    // Remove the keyword from the main list.
                    keywordIterator.remove();

                    // Debug message.
                    logger.debug(methodLogName+" - associated persistent "+
                            "variable ["+currentKeyword+
                            "] with template command variable ["+
                    commandVariable+"].");

                }
            } else {

                // Extract the corresponding command variable name from the
                // keyword.
                commandVariable = currentKeyword.substring(0,
                        currentKeyword.indexOf(".LOG"));

                // Ensure that the command variable exists
                if (logVariableNames.containsKey(commandVariable)) {

                    // Record the variable in the set of log variable names.
                    logVariableNames.put(commandVariable, currentKeyword);

                    // Remove the keyword from the main list.
                    keywordIterator.remove();

                    // Debug message.
                    logger.debug(methodLogName+" - associated log "+
                            "variable ["+currentKeyword+
                            "] with template command variable ["+
                    commandVariable+"].");

                }
            }
        }

        // Warnings.
        if (!keywords.isEmpty()) {
            logger.warn(methodLogName+" - the following keywords may"+
                    " relate to incompletely defined templates:");
            keywordIterator = keywords.iterator();
            while (keywordIterator.hasNext()) {
                logger.warn(methodLogName+" -     "+
                        keywordIterator.next());
            }

            logger.warn(methodLogName+" - end keyword list.");
        }

        // Finally, we create all of the template objects.
        templates = new TreeSet<>();
        commandVariableIterator = commandVariableNames.iterator();
        while (commandVariableIterator.hasNext()) {
            commandVariable = commandVariableIterator.next();
            // Each command variable yields one template; every name here had a persistent set and
            // a null log entry put for it in the first pass, so the map lookups never return
            // missing sets.
            templates.add(new Template(commandVariable,
                    persistentVariableNames.get(commandVariable),
                    logVariableNames.get(commandVariable)));
        }

        // Final report.
        logger.info(methodLogName+" - "+templates.size()+
                (templates.size()==1?" template found.":" templates found."));

        // Successful completion.
        return templates;
    }

    @Override
    protected boolean canProcessMessage(final Message message) {

        // Useful strings.
        String methodLogName;

        // Declare our logging identity.
        methodLogName = classLogName+"::canProcessMessage() "+getTaskName();
        logger.trace(methodLogName);

        // Only classification messages whose file is selected are accepted.
        if ((message instanceof DOMessage) &&
                (message.getMessageType()==DOMessage.DO_MSG_SINGLE_FILE)) {

            // Initialise variables.
            DOMessage msg = (DOMessage) message;
            OCAFile file = msg.fileSet.first();
            boolean acceptMessage = selector.selects(file);

            // Debug message.
            logger.debug(methodLogName+" - "+(acceptMessage?"accepted":"rejected")+
                    " message [" + msg.getMessageIDString() + "].");

            return acceptMessage;

        } else {

            // Debug message.
            logger.debug(methodLogName+" - rejected message ["+
                    message.getMessageTypeString() + "].");

            return false;
        }
    }

    @Override
    protected void process(final List<Message> msgList) {

        // Useful strings.
        String templates;
        String methodLogName;

        // Declare our logging identity.
        methodLogName = classLogName+"::process() "+getTaskName();
        logger.trace(methodLogName);

        // Initialise variables.
        DOMessage templateMessage = null;
        LinkedList<DOMessage> templateList = new LinkedList<>();
        Iterator<Message> msgIterator = msgList.iterator();
        DOMessage message = null;
        OCAFile file = null;
        OCAFile[] fileArray = null;
        int[] commandSequence = null;
        Iterator<Template> templateIterator = null;
        Template currentTemplate = null;

        // For each message.
        while (msgIterator.hasNext()) {
            // The cast relies on canProcessMessage having accepted only DOMessage instances.
            message = (DOMessage) msgIterator.next();

            // Get at the file.
            file = new OCAFile(message.fileSet.first());

            // First stage of evaluating the rule base is not to perform any
            // classification, but to give each template the opportunity to
            // load their variables into the shared file object.
            templateIterator = templateSet.iterator();
            // Every template loads its state before any rule runs, because the rule set may read
            // the variables of any template.
            while (templateIterator.hasNext()) {
                currentTemplate = templateIterator.next();

                // Load this file into the template evaluation environment
                // encoded in the variables within the file.
                currentTemplate.loadVariables(file);
            }

            // Wrap the file in an array for our rule set evaluation.
            fileArray = new OCAFile[]{file};
            try {

                // Evaluate the rule set.
                fileArray = ruleSet.classify(fileArray);

            } catch (Exception e) {

                // Attempt to recover a log for each template. We ignore the
                // command result.
                templateIterator = templateSet.iterator();
                while (templateIterator.hasNext()) {
                    currentTemplate = templateIterator.next();

                    // Attempt to recover the log associated with this
                    // template.
                    currentTemplate.logTemplate(file);
                }

                // Report the problem.
                logger.error(methodLogName+" - error during template collator"+
                        " rule evaluation for "+
                        message.getMessageIDString()+": "+e.getMessage());
                // The failed message is not removed from msgList and continues with the others.
                continue;
            }

            // Debug message.
            logger.debug(methodLogName+" - template collator rule evaluation"+
                    " complete for "+
                    message.getMessageIDString()+".");

            // Now get each template to publish its history to the log. Also,
            // get each template to retrieve its next collation command.
            templateIterator = templateSet.iterator();
            // Templates are handled in command variable name order, so for the same file the
            // commands of an earlier template run before those of a later one.
            while (templateIterator.hasNext()) {
                currentTemplate = templateIterator.next();

                // Publish history to the log.
                currentTemplate.logTemplate(file);

                // Accept results back from this template.
                currentTemplate.saveVariables(file);

                // Obtain the commands.
                commandSequence = currentTemplate.getCommandSequence(file);

                // Execute the collation commands.
                if (commandSequence.length>0) {

                    // Report.
                    logger.info(methodLogName+" - considering "+
                            message.getMessageIDString()+" for template ["+
                            currentTemplate.templateName+
                            "] generated "+
                            commandSequence.length+ (commandSequence.length==1?
                                    " collation command [":
                                        " collation commands [")+
                                        currentTemplate.getCommandSequenceString(commandSequence)+
                                        "].");

                    // Execute the sequence of commands.
                    for (int i=0; i<commandSequence.length; i++) {

                        // Act on the commands.
                        switch (commandSequence[i]) {
                        case Template.TEMPLATE_COMMAND_ADD:

                            // Add this frame to the template.
                            if (currentTemplate.addFile(file)) {

                                // Change the message type to indicate that the
                                // file is no longer being collated.
                                message.makeTemplateElement();

                                // Update the message meta-card with the
                                // template name deduced.
                                templates = OCAFileWrappers.getValueString(file,
                                        "DO.TEMPLATES");
                                message.fileSet.first().setMetaCard("DO.TEMPLATES",
                                        templates);

                                // Report.
                                logger.info(methodLogName+" - "+
                                        message.getMessageIDString()+" has been "+
                                        "collated into the following template(s) ["+
                                        templates+"].");
                            }
                            break;
                        case Template.TEMPLATE_COMMAND_CLOSE:

                            // Close the template.
                            templateMessage = currentTemplate.closeTemplate();
                            // Closing an empty template returns null, and nothing is queued.
                            if (templateMessage!=null) {

                                // Queue this up for return to the TaskGroup.
                                templateList.add(templateMessage);
                            }
                        // The template's files are not cleared here; a later ADD adds to the same
                        // set unless the rule set also issues CLEAR.
                        break;
                        case Template.TEMPLATE_COMMAND_CLEAR:

                            // Clear the template.
                            currentTemplate.clearTemplate();
                            break;
                        default:

                            // Debug message.
                            logger.debug(methodLogName+" - ignoring unknown"+
                                    " command after considering "+
                                    message.getMessageIDString()+" for template ["+
                                    currentTemplate.templateName+"].");
                        }
                    }
                } else {

                    // Report.
                    logger.info(methodLogName+" - considering "+
                            message.getMessageIDString()+" for template ["+
                            currentTemplate.templateName+
                            "] did not generate any collation commands.");

                }
            }
        }

        // Now queue up the templates.
        msgList.addAll(templateList);
    }

    /**
     * <p>Encapsulates the behaviour of a single template.
     *
     * <p>Since templates allow persistence of some of their variables from one
     * file to the next, each file seen requires that the template variables
     * are loaded into it. This is wrapped by the
     * {@link #loadVariables(OCAFile)} method.
     * There are two distinct stages: one stage for loading the
     * template environment into the file (so that the state of the template
     * influences the rule set processing), and a second stage where the file
     * has been inspected for new variable values, and these values are
     * recorded.
     */
    private class Template implements Comparable {

        /**  Constant used to identify this class in log messages. */
        private final static String classLogName = "Template";

        /** The name of the template. */
        final String templateName;

        /**
         * The command variable name associated with this template.
         * This will be of the form <code>DO.TEMPLATE.NAME</code>,
         * where <code>NAME</code> is the discovered name of this template.
         * Likewise, this variable cannot contain <code>.VAR.</code> because
         * that suggests it is a persistent variable, nor can this variable
         * contain <code>.LOG</code>, because that suggests it is a variable
         * capable of returning an execution log. This means that the command
         * variable name for this template is
         * <code>DO.TEMPLATE.`templateName`</code>.
         */
        private final String commandVariableName;

        /** The encoding of the <code>ADD</code> collation command. */
        private final static String TEMPLATE_COMMAND_STRING_ADD = "ADD";

        /** The numerical encoding of the <code>ADD</code> collation
         * command. */
        final static int TEMPLATE_COMMAND_ADD = 0;

        /** The encoding of the <code>CLOSE</code> collation command. */
        private final static String TEMPLATE_COMMAND_STRING_CLOSE = "CLOSE";

        /** The numerical encoding of the <code>CLOSE</code> collation
         * command. */
        final static int TEMPLATE_COMMAND_CLOSE = 1;

        /** The encoding of the <code>CLEAR</code> collation command. */
        private final static String TEMPLATE_COMMAND_STRING_CLEAR = "CLEAR";

        /** The numerical encoding of the <code>CLEAR</code> collation
         * command. */
        final static int TEMPLATE_COMMAND_CLEAR = 2;

        /**
         * The current set of files in this template.
         * Unlike the {@link #currentVariables variables} map, this set
         * is not related to the {@link OCAFileWrappers environment} object
         * structure.
         */
        private final TreeSet<OCAFile> currentTemplate = new TreeSet<>(OCAFileComparator.instance());

        /**
         * Upper limit on the number of exposures allowed in a template.
         */
        private static final int MAX_EXPOSURES = Integer.MAX_VALUE;

        /**
         * If <code>false</code>, then no keyword matching the name schema
         * {@link #commandVariableName}<code>.VAR.</code>&lt;suffix&gt;
         * has been associated with this template.
         */
        private final boolean hasVariables;

        /**
         * The set of <b>current</b> persistent variable names and values
         * encoded into the template. The keys of this map all begin with
         * {@link #commandVariableName}<code>.VAR.</code>; a value is
         * <code>null</code> until it has been saved from a file.
         */
        private final HashMap<String, Object> currentVariables = new HashMap<>();

        /**
         * If <code>false</code>, then no keyword matching the exact name
         * {@link #commandVariableName}<code>.LOG</code> has been
         * associated with this template.
         */
        private final boolean hasLog;

        /**
         * The name of the keyword that contains execution log messages,
         * associated with the current state of this template. If {@link #hasLog}
         * is <code>false</code>, then this variable is <code>null</code>;
         * otherwise, this variable must be
         * {@link #commandVariableName}+<code>.LOG</code>. Any other suffix
         * is a fatal error.
         */
        private final String logVariableName;

        /**
         * <p>Default constructor.
         *
         * <p>The persistent variables of this template are initialised to an
         * empty state, ready for later modification. The
         * {@link #loadVariables(OCAFile)} method loads them into each file
         * under evaluation.
         *
         * @param commandVariableName
         * the name of the template variable for this object. It must begin
         * with <code>DO.TEMPLATE.</code>, and the actual name of the
         * template is obtained as the substring immediately following
         * <code>DO.TEMPLATE.</code>. It must not contain <code>.VAR.</code>
         * or <code>.LOG</code>, and must not be <code>null</code> or the
         * empty string.
         *
         * @param persistentVariableSet
         * the set of variable names associated with this template, as extracted
         * from the rule set logic, that can persist in the template as the
         * collator runs. The names of these variables must be prefixed with a
         * substring equal to <code>commandVariableName + ".VAR."</code>.
         * If no such variables are anticipated for this template, then an empty
         * set must be provided.
         *
         * @param logVariableName
         * the name of the variable that carries the execution log for this
         * template, or <code>null</code> if there is none. If it is not
         * <code>null</code>, it must equal
         * <code>commandVariableName + ".LOG"</code>.
         *
         * @throws NullPointerException
         * if {@link #commandVariableName} or <code>persistentVariableSet</code>
         * are <code>null</code> (<code>null</code> is permitted for
         * <code>logVariableName</code>).
         *
         * @throws IllegalArgumentException
         * if {@link #commandVariableName} or <code>logVariableName</code> are
         * illegal (see their description above) or if any of the keywords in
         * <code>persistentVariableSet</code> do not start with
         * <code>commandVariableName+".VAR."</code>.
         */
        Template(final String commandVariableName,
                final TreeSet<String> persistentVariableSet,
                final String logVariableName)
                throws NullPointerException, IllegalArgumentException {

            // Useful strings.
            Iterator<String> iterator;
            String message;
            String methodLogName;
            String variablePrefix;
            String variableName;

            // Declare our logging identity.
            methodLogName = classLogName+"::"+classLogName+"() "+
                    getTaskName();
            logger.trace(methodLogName);

            if ((commandVariableName==null) ||
                    (persistentVariableSet==null)) {

                message = methodLogName+" - commandVariableName ["+
                        commandVariableName+"] and persistentVariableSet ["+
                        persistentVariableSet+"] must not be null.";
                logger.fatal(message);
                throw new NullPointerException(message);
            } else if ("".equals(commandVariableName) ||
                    "".equals(logVariableName)) {

                message = methodLogName+" - commandVariableName ["+
                        commandVariableName+"] and logVariableName ["+
                        logVariableName+"] must not be empty.";
                logger.fatal(message);
                throw new IllegalArgumentException(message);
            } else if ((!commandVariableName.startsWith("DO.TEMPLATE.")) ||
                    (commandVariableName.contains(".VAR.")) ||
                    commandVariableName.contains(".LOG")) {

                message = methodLogName+" - commandVariableName must begin"+
                        " with ["+"DO.TEMPLATE."+"] and must not"+
                        " contain ["+".VAR."+"]"+
                        " or ["+".LOG"+"].";
                logger.fatal(message);
                throw new IllegalArgumentException(message);
            }

            // Initialise object.
            this.templateName = commandVariableName.substring("DO.TEMPLATE.".length());
            this.commandVariableName = commandVariableName;
            this.logVariableName = logVariableName;
            this.hasLog = (logVariableName!=null);
            this.hasVariables = !persistentVariableSet.isEmpty();

            // Enforce the requirement that any log variable name must conform
            // to the expected format.
            if ((hasLog) &&
                    (!logVariableName.equals(
                            commandVariableName + ".LOG"))) {

                message = methodLogName+" - logVariableName ["+
                        logVariableName+"] must be ["+commandVariableName+
                                ".LOG"+"].";
                logger.fatal(message);
                throw new IllegalArgumentException(message);
            }

            // Initialise the persistent variables.
            iterator = persistentVariableSet.iterator();
            variablePrefix = commandVariableName + ".VAR.";
            variableName = null;
            while (iterator.hasNext()) {
                variableName = iterator.next();
                if (!variableName.startsWith(variablePrefix)) {

                    message = methodLogName+" - persistent variable name ["+
                            variableName+"] must begin with ["+variablePrefix+
                            "].";
                    logger.fatal(message);
                    throw new IllegalArgumentException(message);
                } else {
                    // Each persistent variable starts with no saved value, and loadVariables turns
                    // that into an undefined FITS value.
                    this.currentVariables.put(variableName, null);
                }
            }

            // Useful reporting.
            logger.info(methodLogName+" - template ["+this.templateName+
                    "] registered.");
            if (hasLog) {

                // Useful reporting.
                logger.debug(methodLogName+" - template ["+this.templateName+
                        "] has log variable ["+logVariableName+"].");
            }

            if (hasVariables) {

                // Useful reporting.
                logger.debug(methodLogName+" - template ["+this.templateName+
                        "] has persistent variables:");
                iterator = persistentVariableSet.iterator();
                while (iterator.hasNext()) {
                    logger.debug(methodLogName+" -     "+iterator.next());
                }
                logger.debug(methodLogName+" - end persistent variable list.");

            }
        }

        /**
         * <p>Loads all of the associated environment variables into the
         * provided file, so that the state of the template (both commands and
         * persistent variables), can be used to guide any actions of the
         * collation rule set. The command variable, the log variable (if
         * any) and the maximum exposure count are always set; the persistent
         * variables only if {@link #hasVariables} is <code>true</code>.
         *
         * @param file
         * the file to load with the template's state. <b>It is not possible for
         * the variable state included in this file to have any permanent effect
         * on the internal state of the template. Only variables that are listed
         * in the {@link Template#Template(String,TreeSet,String) constructor
         * variable set}, which must begin with the string
         * {@link #commandVariableName}.VAR., can possibly change the template
         * state.</b>
         *
         * @throws NullPointerException
         * if <code>file</code> is <code>null</code>.
         */
        void loadVariables(final OCAFile file) throws NullPointerException {

            // Useful strings.
            Iterator<String> iterator;
            Object variableValue;
            String leafFilename;
            String message;
            String methodLogName;
            String variableName;

            // Declare our logging identity.
            methodLogName = classLogName+"::loadVariables() "+getTaskName();
            logger.trace(methodLogName);

            // Check arguments.
            if (file==null) {
                message = methodLogName+" - file must not be null.";
                logger.fatal(message);
                throw new NullPointerException(message);
            }

            // Initialise variables.
            iterator = null;
            variableName = null;
            variableValue = null;
            leafFilename = OCAFileWrappers.getLeafFilename(file,
                    "LINKNAME");

            // Useful reporting.
            logger.debug(methodLogName+" - template ["+this.templateName+
                    "] has initialised file ["+leafFilename+
                    "] with the following variables:");

            // We must initialise the command variable. It should be an empty
            // string.
            OCAFileWrappers.setValueObject(file, commandVariableName, "", true);
            logger.debug(methodLogName+" -     "+
                    commandVariableName+" = [STRING] \""+
                    "\"");

            if (hasLog) {

                // Initialise the logging variable to be an empty string.
                OCAFileWrappers.setValueObject(file, logVariableName, "", true);

                // Useful reporting.
                logger.debug(methodLogName+" -     "+
                        logVariableName+" = [STRING] \""+
                        "\"");

            }

            if (hasVariables) {

                // Load each of the current variables from the current template
                // state.
                iterator = currentVariables.keySet().iterator();
                variableName = null;
                variableValue = null;
                while (iterator.hasNext()) {
                    variableName = iterator.next();
                    variableValue = currentVariables.get(variableName);
                    // A variable that has never been saved, or whose saved value was null, is
                    // passed to the rules as undefined rather than left out.
                    if (variableValue==null) {

                        // No value has been saved for this variable yet.
                        variableValue = new UndefinedFITSValue();
                    }

                    // Now we can use the value object.
                    OCAFileWrappers.setValueObject(file, variableName,
                            variableValue, true);

                    // Useful reporting.
                    logger.debug(methodLogName+" -     "+
                            variableName+" = ["+
                            TypedHeaderCard.findFITSTypeString(variableValue)+"] "+
                            variableValue);
                }

            } else {

                // Debug message.
                logger.debug(methodLogName+" -     (no persistent variables)");
            }

            // Finally, we load up the maximum allowed exposures for this
            // template.
            OCAFileWrappers.setValueObject(file,
                    "DO.MAX.TEMPLATE.EXPOSURES",
                    BigInteger.valueOf(MAX_EXPOSURES), true);

            // Useful reporting.
            logger.debug(methodLogName+" -     "+
                    "DO.MAX.TEMPLATE.EXPOSURES"+" = ["+
                    TypedHeaderCard.findFITSTypeString(BigInteger.valueOf(MAX_EXPOSURES))+"] "+
                    MAX_EXPOSURES);

            // Debug message.
            logger.debug(methodLogName+" - end variable list.");

        }

        /**
         * <p>Updates the persistent environment variables so that the next
         * time a file is considered for this template, these variables
         * will be correctly loaded into the file's environment. Only happens
         * if {@link #hasVariables} is <code>true</code>.
         *
         * @param file
         * the last file to be considered for this
         * {@link SoftTemplateCollatorTask task}.
         *
         * @throws NullPointerException
         * if <code>file</code> is <code>null</code>.
         */
        void saveVariables(final OCAFile file) throws NullPointerException {

            // Useful strings.
            Iterator<String> iterator;
            Object variableValue;
            String leafFilename;
            String message;
            String methodLogName;
            String variableName;

            // Declare our logging identity.
            methodLogName = classLogName+"::saveVariables() "+getTaskName();
            logger.trace(methodLogName);

            // Check arguments.
            if (file==null) {
                message = methodLogName+" - file must not be null.";
                logger.fatal(message);
                throw new NullPointerException(message);
            }

            // Initialise variables.
            iterator = null;
            variableName = null;
            variableValue = null;
            leafFilename = OCAFileWrappers.getLeafFilename(file,
                    "LINKNAME");

            if (hasVariables) {

                // Useful reporting.
                logger.debug(methodLogName+" - file ["+leafFilename+
                        "] has provided template ["+this.templateName+
                        "] with the following persistent variables:");

                // Update the variable values according to what is in the
                // environment object wrapper of the file.
                iterator = currentVariables.keySet().iterator();
                variableName = null;
                variableValue = null;
                while (iterator.hasNext()) {
                    variableName = iterator.next();
                    // The value read from the file replaces the stored one even when it is null;
                    // loadVariables then passes it as undefined for the next file.
                    variableValue =
                            OCAFileWrappers.getValueObject(file, variableName,
                                    true);

                    // What ever is returned takes preference.
                    currentVariables.put(variableName, variableValue);

                    // Useful reporting.
                    logger.debug(methodLogName+" -     "+
                            variableName+" = ["+
                            TypedHeaderCard.findFITSTypeString(variableValue)+"] "+
                            variableValue);
                }

                // Debug message.
                logger.debug(methodLogName+" - end persistent variable list.");
            } else {

                // Debug message.
                logger.debug(methodLogName+" - template ["+
                        this.templateName+"] has no persistent variables "+
                        "to update "+" from file ["+leafFilename+"].");
            }
        }

        /**
         * <p>If {@link #hasLog} is <code>true</code>, extracts the collation
         * log from the file's environment object, and records any history
         * associated with the rule base evaluation to the log.
         *
         * @param file
         * the file under consideration by this {@link SoftTemplateCollatorTask task}.
         *
         * @throws NullPointerException
         * if <code>file</code> is <code>null</code>.
         */
        void logTemplate(final OCAFile file) throws NullPointerException {

            // Useful strings.
            String leafFilename;
            String message;
            String[] log;
            String methodLogName;

            // Declare our logging identity.
            methodLogName = classLogName+"::logTemplate() "+getTaskName();
            logger.trace(methodLogName);

            // Check arguments.
            if (file==null) {
                message = methodLogName+" - file must not be null.";
                logger.fatal(message);
                throw new NullPointerException(message);
            }

            // Initialise variables.
            leafFilename = OCAFileWrappers.getLeafFilename(file,
                    "LINKNAME");

            if (hasLog) {

                // Unescape the log variable and split it into lines.
                log = StringEscapeUtils.unescapeJava(OCAFileWrappers.getValueString(file,
                        logVariableName, true)).split("\n");
                // Splitting an empty string gives one empty element, which is how a log with no
                // text shows up here.
                if ((log.length==1) && ("".equals(log[0]))) {

                    // Ignore empty logs.
                    logger.debug(methodLogName+" - considering file ["+
                            leafFilename+"] for template ["+this.templateName+
                            "] did not produce a log.");
                } else {

                    // Useful report.
                    logger.info(methodLogName+" - considering file ["+
                            leafFilename+"] for template ["+this.templateName+
                            "] produced the following log:");
                    for (int i=0; i<log.length; i++) {
                        logger.info(methodLogName+" -     "+
                                log[i]);
                    }
                    logger.info(methodLogName+" - end log.");

                }
            }
        }

        /**
         * <p>Obtains the set of collation commands that are encoded in the
         * {@link #commandVariableName} keyword by the collator rule
         * set logic.
         *
         * @param file
         * the result of applying the collator rule set logic.
         *
         * @return
         * the sequence of collation commands to act upon the template for the
         * provided file. The array encodes the sequence of execution using the
         * numerical values TEMPLATE_COMMAND_* values defined by this class. If
         * there are no command codes set in the environment then a zero-length
         * array is returned.
         *
         * @throws NullPointerException
         * if <code>file</code> is <code>null</code>.
         */
        int[] getCommandSequence(final OCAFile file) throws NullPointerException {

            // Variables.
            String commandString;
            String leafFilename;
            String message;
            String methodLogName;

            // Declare our logging identity.
            methodLogName = classLogName+"::getCommandSequence() "+getTaskName();
            logger.trace(methodLogName);

            // Check arguments.
            if (file==null) {
                message = methodLogName+" - file must not be null.";
                logger.fatal(message);
                throw new NullPointerException(message);
            }

            // Initialise variables.
            leafFilename = OCAFileWrappers.getLeafFilename(file,
                    "LINKNAME");

            // Obtain the raw command string.
            commandString = OCAFileWrappers.getValueString(file,
                    commandVariableName, true);

            // Report the command as obtained.
            logger.debug(methodLogName+" - command variable ["+
                    commandVariableName+"] contained ["+commandString+
                    "] after considering file ["+leafFilename+
                    "] for template ["+this.templateName+"].");

            // Deserialise the dataset command into a set of collation
            // commands.
            String[] commands = commandString.split("[,; \n\r\t\f]+");
            LinkedList<Integer> commandCodes = new LinkedList<>();

            // Loop through the commands and translate any recognisable
            // commands.
            for (int i=0; i<commands.length; i++) {

                // Compare this command against the list of possible.
                if (TEMPLATE_COMMAND_STRING_ADD.equalsIgnoreCase(commands[i])) {

                    // ADD command.
                    commandCodes.add(TEMPLATE_COMMAND_ADD);
                } else if (TEMPLATE_COMMAND_STRING_CLOSE.equalsIgnoreCase(commands[i])) {

                    // CLOSE command.
                    commandCodes.add(TEMPLATE_COMMAND_CLOSE);
                } else if (TEMPLATE_COMMAND_STRING_CLEAR.equalsIgnoreCase(commands[i])) {

                    // CLEAR command.
                    commandCodes.add(TEMPLATE_COMMAND_CLEAR);
                } else {

                    // Ignore empty strings.
                    if (!"".equalsIgnoreCase(commands[i])) {

                        // Unknown command. Might be a user-command or an
                        // unintentional artefact of the expression.
                        logger.error(methodLogName+" - considering file ["+
                                leafFilename+"] for template ["+
                                this.templateName+
                                "] generated an unknown command ["+
                                commands[i]+"].");
                    }
                }
            }

            // Initialise the array.
            int[] commandSequence = new int[commandCodes.size()];
            Iterator<Integer> iterator = commandCodes.iterator();
            for (int i=0; i<commandSequence.length; i++) {
                commandSequence[i] = iterator.next();
            }

            // Report the translation of the command string.
            logger.debug(methodLogName+" - considering file ["+
                    leafFilename+"] for template ["+
                    this.templateName+
                    "] generated command sequence ["+
                    getCommandSequenceString(commandSequence)+"].");

            // Successful completion.
            return commandSequence;
        }

        /**
         * <p>Generates a human readable string from the collation commands
         * specified by <code>commandSequence</code>.
         *
         * @param commandSequence
         * the sequence of collation commands to act upon the template for the
         * provided file. The array encodes the sequence of execution using the
         * numerical values TEMPLATE_COMMAND_* values defined by this class. If
         * codes are encountered that are not recognised by this method, an
         * {@link AssertionError AssertionError} is thrown.
         *
         * @return
         * the collation command sequence as a string. This method does not
         * attempt to perform any interpretation of the command sequence
         * represented by the returned string. The string will be empty
         * if <code>commandSequence</code> is empty.
         *
         * @throws NullPointerException
         * if <code>commandSequence</code> is <code>null</code>.
         */
        String getCommandSequenceString(final int[] commandSequence)
                throws NullPointerException {

            // Variables.
            String commandSequenceString;
            String message;
            String methodLogName;

            // Declare our logging identity.
            methodLogName = classLogName+"::getCommandSequenceString() "+getTaskName();
            logger.trace(methodLogName);

            // Check arguments.
            if (commandSequence==null) {
                message = methodLogName+" - commandSequence must not be null.";
                logger.fatal(message);
                throw new NullPointerException(message);
            }

            // Initialise variables.
            commandSequenceString = "";

            // Loop through the commands and translate any recognisable
            // commands.
            for (int i=0; i<commandSequence.length; i++) {

                if (!commandSequenceString.equals("")) {

                    // Append a separator between commands.
                    commandSequenceString += "; ";
                }

                // Compare this command against the list of possible.
                switch (commandSequence[i]) {
                case TEMPLATE_COMMAND_ADD:

                    // ADD command.
                    commandSequenceString += TEMPLATE_COMMAND_STRING_ADD;
                    break;
                case TEMPLATE_COMMAND_CLOSE:

                    // CLOSE command.
                    commandSequenceString += TEMPLATE_COMMAND_STRING_CLOSE;
                    break;
                case TEMPLATE_COMMAND_CLEAR:

                    // CLEAR command.
                    commandSequenceString += TEMPLATE_COMMAND_STRING_CLEAR;
                    break;
                // getCommandSequence only ever emits the three known codes, so this branch is
                // reached only if the array comes from somewhere else.
                default:

                    // Unknown integer code. This is a fatal error.
                    message = methodLogName+" - unknown command ["+
                            commandSequence[i]+"] detected.";
                            logger.fatal(message);
                            throw new AssertionError(message);
                }
            }

            // It is possible that the commandSequenceString is the empty string
            // at this point. That is harmless.

            // Successful completion.
            return commandSequenceString;
        }

        /**
         * <p>Adds the <code>file</code> to this {@link Template}. Also updates
         * the <code>DO.TEMPLATES</code> meta-card with the names of the
         * templates to which this file contributes.
         *
         * <p>If a file to be added is considered equal in the
         * {@link OCAFileComparator} sense to a file already in the template,
         * we print some diagnostic info and then abort the addition operation.
         *
         * @param file
         * the file to be added to the template.
         *
         * @return
         * <code>true</code> if <code>file</code> was successfully added to the
         * template; <code>false</code> otherwise.
         *
         * @throws NullPointerException
         * if <code>file</code> is <code>null</code>.
         */
        boolean addFile(final OCAFile file)
                throws NullPointerException {

            // Useful strings.
            String errorMessage;
            String leafFilename;
            String message;
            String methodLogName;
            String templates;

            // Declare our logging identity.
            methodLogName = classLogName+"::addFile() "+getTaskName();
            logger.trace(methodLogName);

            // Enforce pre-conditions.
            if (file==null) {
                message = methodLogName+" - file must not be null.";
                logger.fatal(message);
                throw new NullPointerException(message);
            }

            // Initialise.
            leafFilename = OCAFileWrappers.getLeafFilename(file,
                    "LINKNAME");

            // Enforce the limit on the maximum number of exposures in each
            // template.
            if (currentTemplate.size()>=MAX_EXPOSURES) {

                logger.error(methodLogName+" - unable to add file ["+
                        leafFilename+"] to template ["+this.templateName+
                        "]; maximum template size ["+MAX_EXPOSURES+
                        "] exceeded.");
                return false;
            }

            // Add the file to the set.
            if (currentTemplate.add(file)) {

                // Report.
                logger.info(methodLogName+" - added file ["+leafFilename+
                        "] to template ["+this.templateName+
                        "]; template now contains "+currentTemplate.size()+
                        (currentTemplate.size()==1?" exposure.":" exposures."));

                // Update the file's environment with the extra template name.
                templates = OCAFileWrappers.getValueString(file,
                        "DO.TEMPLATES");
                templates += "["+this.templateName+"]";
                file.setMetaCard("DO.TEMPLATES", templates);

                // Successful completion.
                return true;
            } else {

                // The set already holds a file that compares equal to this
                // one; locate it for the report.

                // Make an array version of the treeset to permit the
                // availability of the binary search.
                OCAFile[] currentTemplateFiles =
                        currentTemplate.toArray(new OCAFile[currentTemplate.size()]);
                Arrays.sort(currentTemplateFiles,
                        OCAFileComparator.instance());

                // Now compare the candidate file to the set.
                int index = Arrays.binarySearch(currentTemplateFiles, file,
                        OCAFileComparator.instance());
                // A negative index would mean the set refused the file even though no equal file
                // is present, which breaks the comparator contract, so it is treated as fatal.
                if (index<0) {
                    errorMessage = methodLogName+" - file ["+leafFilename+
                            "] could not be added to the current template "+
                            "set, but no conflicting file could be found.";
                    logger.fatal(errorMessage);
                    throw new AssertionError(errorMessage);
                }

                // Report.
                logger.error(methodLogName+" - file ["+leafFilename+
                        "] has the same OLAS ID ["+
                        OCAFileWrappers.getValueString(file, "OLAS-ID")+
                        "] and MJD-OBS ["+
                        OCAFileWrappers.getValueString(file, "MJD-OBS")+
                        "] as file ["+
                        OCAFileWrappers.getValueString(currentTemplateFiles[index], "LINKNAME")+
                        "]. This is not permitted; dropping file ["+
                        leafFilename+"] from template.");
                return false;
            }
        }

        /**
         * <p>Creates a message requesting processing of the files in this
         * {@link Template}.
         *
         * @return
         * the new {@link DOMessage template message} requesting processing of
         * this {@link OCAFile} set, or <code>null</code> if the template is
         * empty.
         */
        DOMessage closeTemplate() {

            // Useful strings.
            String methodLogName;

            // Declare our logging identity.
            methodLogName = classLogName+"::closeTemplate() "+getTaskName();
            logger.trace(methodLogName);

            // Initialise variables.
            DOMessage message = null;

            // Check for empty template.
            if (currentTemplate.isEmpty()) {

                // We cannot send a template with no files.
                logger.error(methodLogName+" - template ["+this.templateName+
                        "] is empty. Aborting template closure.");
                return message;
            }

            // Report that the template is being closed.
            logger.info(methodLogName+" - closing template [" + this.templateName +
                    "] with "+currentTemplate.size()+
                    (currentTemplate.size()!=1?" exposures.":" exposure."));

            // Create the new DOMessage.
            message = new DOMessage(DOMessage.DO_MSG_TEMPLATE,
                    currentTemplate, this.templateName, false);

            // Return the message.
            return message;
        }

        /**
         * <p>Clears the contents of this template, without creating a message.
         */
        void clearTemplate() {

            // Useful strings.
            String methodLogName;

            // Declare our logging identity.
            methodLogName = classLogName+"::clearTemplate() "+getTaskName();
            logger.trace(methodLogName);

            // Report that the template is being cleared.
            logger.info(methodLogName+" - clearing template [" + this.templateName +
                    "].");

            // Drop the contents.
            currentTemplate.clear();

        }

        /**
         * <p>Compares this {@link Template} to that supplied by
         * <code>o</code> according to the command variable name.
         *
         * @param o
         * the {@link Object} to be compared to.
         *
         * @return
         * <ul>
         * <li>a strictly negative integer if this {@link Template} should
         * sort before <code>o</code>;
         * <li><code> 0</code> if this {@link Template} is equal to
         * <code>o</code>;
         * <li>a strictly positive integer if this {@link Template} should
         * sort after <code>o</code>.
         * </ul>
         *
         * @throws ClassCastException
         * if <code>o</code> is not a {@link Template}.
         */
        @Override
        public int compareTo(Object o) {
            // Ordering and equality come only from the command variable name; two templates with
            // the same name compare equal, so the TreeSet keeps just the first one added.
            return commandVariableName.compareTo(((Template) o).commandVariableName);
        }
    }
}

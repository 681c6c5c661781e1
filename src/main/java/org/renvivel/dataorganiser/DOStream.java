package org.renvivel.dataorganiser;

import java.util.List;

import org.apache.log4j.Logger;
import org.renvivel.util.stream.CrossOverTask;
import org.renvivel.util.stream.HoldingTask;
import org.renvivel.util.stream.Module;
import org.renvivel.util.stream.Stream;
import org.renvivel.util.stream.SystemPassThroughTask;

/**
 *
 * Description
 * ===========
 * The stream used by the Data Organiser.
 * For each frame selector, the standard template collator task is pushed before the
 * instrument-specific one, so that standard template rules are evaluated first.
 *
 */
public class DOStream
    extends Stream
{
    /** The logging facility. */
    static final Logger logger = Logger.getLogger(DOStream.class);
    private static final String classLogName = "DOStream";

    /** The configuration of the stream. */
    private final DOConfiguration configuration;

    /**
     * Initialises the stream.
     * @param configuration the command-line configuration object.
     * @exception NullPointerException if the configuration is null.
     * @exception RuntimeException is there is no instrument name in the configuration object.
     */
    DOStream(DOConfiguration configuration)
        throws RuntimeException
    {
        // initialise base class
        super();

        //validate parameters and throw exceptions if appropriate

        String methodLogName = classLogName + "::DOStream()";

        logger.trace(methodLogName);

        logger.debug(methodLogName + " - initialising DO stream.");

        if (configuration == null) {
            String message = methodLogName + " - configuration must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }

        this.configuration = configuration;

        //initialise the stream

        push(new Module(new CrossOverTask(), new FileReceiverTask(configuration)));
        logger.debug(methodLogName + " - pushed CrossOverTask/FileReceiverTask.");

        // Modules run in push order. The receiver comes first and the completion, pass-through and
        // holding modules come last, in both modes.
        List<String> instruments = configuration.getInstrumentNames();
        int numberOfInstruments = instruments.size();

        // The receiver module is already pushed, but this exception leaves the constructor, so no
        // stream is returned.
        if (numberOfInstruments == 0) {
            String message = methodLogName + " - no instruments found in configuration.";
            logger.fatal(message);
            throw new RuntimeException(message);
        }

        String taskIDSuffix = null;

        // Daytime mode pushes one RuleEvaluatorTask per instrument using only the default
        // selector, each followed by that instrument's RBFileWriterTask. No template collators or
        // VirtualProductTask are pushed.
        if (configuration.getBoolean("do.daytime.mode")) {

            //in this case (i.e., in daytime mode), we build an instance of RuleEvaluatorTask for each instrument,
            //using the instrument's default frame selector
            String instrumentName = null;

            FrameSelector selector = null;

            for (int i = 0; i < numberOfInstruments; i++) {
                instrumentName = instruments.get(i);
                selector = DOInstrumentConfiguration.getDefaultFrameSelector(instrumentName);
                if (selector == null) {
                    String message = methodLogName + " - no default frame selector found for instrument '" + instrumentName + "'.";
                    logger.fatal(message);
                    throw new RuntimeException(message);
                }
                // For instrument X this gives "[X][default]".
                taskIDSuffix = "[" + instrumentName + "][default]";
                push(new Module(null, new RuleEvaluatorTask("RuleEvaluatorTask " + taskIDSuffix, configuration, selector)));
                logger.debug(methodLogName + " - pushed RuleEvaluatorTask " + taskIDSuffix + ".");
                push(new Module(null, new RBFileWriterTask(configuration, instrumentName, "[" + instrumentName + "]")));
                logger.debug(methodLogName + " - pushed RBFileWriterTask.");
            }
        }
        else {

            //in this case (i.e., in daemon mode), we build the template collator tasks and an instance of RuleEvaluatorTask
            //for each instrument and each frame selector.

            String instrumentName = null;

            DOInstrumentConfiguration instrumentConfiguration = null;

            FrameSelector [] selectors = null;

            for (int i = 0; i < numberOfInstruments; i++) {

                instrumentName = instruments.get(i);

                instrumentConfiguration = configuration.getInstrumentConfiguration(instrumentName);

                selectors = instrumentConfiguration.getFrameSelectors();

                // An instrument with no frame selectors is fatal in daemon mode.
                if (selectors.length == 0) {
                    String message = methodLogName + " - no frame selectors found for instrument '" + instrumentName + "'.";
                    logger.fatal(message);
                    throw new RuntimeException(message);
                }

                for (int j = 0; j < selectors.length; j++) {

                    // Selector numbers in task IDs start at 1, so the first selector of instrument
                    // X gives "[X][1]".
                    taskIDSuffix = "[" + instrumentName + "][" + (j + 1) + "]";

                    // The standard collator is pushed before the instrument-specific one so
                    // standard rules are evaluated first. The OCA flag picks
                    // SoftTemplateCollatorTask with the standard rule set, otherwise
                    // HardTemplateCollatorTask.
                    if (instrumentConfiguration.getBoolean("do.instrument.use.standard.template.rules")) {
                        if (instrumentConfiguration.getBoolean("do.instrument.standard.template.rules.use.oca")) {
                            push(new Module(null, new SoftTemplateCollatorTask("SoftTemplateCollatorTask " + taskIDSuffix + "[STD]", configuration, selectors[j], configuration.getStandardTemplateRuleSet())));
                            logger.debug(methodLogName + " - pushed SoftTemplateCollatorTask " + taskIDSuffix + "[STD].");
                        }
                        else {
                            push(new Module(null, new HardTemplateCollatorTask("HardTemplateCollatorTask " + taskIDSuffix + "[STD]", configuration, selectors[j])));
                            logger.debug(methodLogName + " - pushed HardTemplateCollatorTask " + taskIDSuffix + "[STD].");
                        }
                    }

                    if (instrumentConfiguration.getBoolean("do.instrument.use.specific.template.rules")) {
                        push(new Module(null, new SoftTemplateCollatorTask("SoftTemplateCollatorTask " + taskIDSuffix + "[INS]", configuration, selectors[j], instrumentConfiguration.getTemplateRuleSet())));
                        logger.debug(methodLogName + " - pushed SoftTemplateCollatorTask " + taskIDSuffix + "[INS].");
                    }

                    // Each selector's evaluator follows that selector's collators.
                    push(new Module(null, new RuleEvaluatorTask("RuleEvaluatorTask " + taskIDSuffix, configuration, selectors[j])));
                    logger.debug(methodLogName + " - pushed RuleEvaluatorTask " + taskIDSuffix + ".");
                }

                //give the RBFileWriterTask also a task ID suffix, but with only the instrument
                String taskName = "[" + instrumentName + "]";
                // One writer per instrument, pushed after all of its selector modules. Its suffix
                // holds only the instrument, e.g. "[X]".
                push(new Module(null, new RBFileWriterTask(configuration, instrumentName, taskName)));
                logger.debug(methodLogName + " - pushed RBFileWriterTask.");

                //if requested, add the virtual product task
                if (instrumentConfiguration.getBoolean("do.instrument.use.virtual.products")) {
                    // The default selector is needed in daemon mode only when virtual products are
                    // enabled, and missing it is then fatal.
                    FrameSelector selector = DOInstrumentConfiguration.getDefaultFrameSelector(instrumentName);
                    if (selector == null) {
                        String message = methodLogName + " - no default frame selector found for instrument '" + instrumentName + "'.";
                        logger.fatal(message);
                        throw new RuntimeException(message);
                    }
                    taskIDSuffix = "[" + instrumentName + "][default]";
                    push(new Module(null, new VirtualProductTask("VirtualProductTask " + taskIDSuffix, configuration, selector)));
                    logger.debug(methodLogName + " - pushed VirtualProductTask " + taskIDSuffix + ".");
                }
            }
        }

        // Shared tail, pushed once after all instruments.
        push(new Module(null, new DOCompletionTask(configuration)));
        logger.debug(methodLogName + " - pushed DOCompletionTask.");

        push(new Module(null, new SystemPassThroughTask()));
        logger.debug(methodLogName + " - pushed SystemPassThroughTask.");

        push(new Module(null, new HoldingTask()));
        logger.debug(methodLogName + " - pushed HoldingTask.");

        logger.debug(methodLogName + " - DO stream initialisation complete.");
    }
}

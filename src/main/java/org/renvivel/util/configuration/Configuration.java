package org.renvivel.util.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.renvivel.util.filesystem.FileSystemOperations;

/**
 * A set of typed options declared by a meta configuration and given values by defaults, an
 * application properties file, the command line and the program itself.
 *
 * <p>The meta configuration is a properties file on the class path, named to the constructor. It
 * holds these keys (any other key makes it malformed):
 * <pre>
 * version.message=&lt;text&gt;            printed and logged as the version message (optional)
 * help.message=&lt;text&gt;               first line of the command line help (optional)
 * option.&lt;name&gt;.type=boolean|integer|string   required for every option
 * option.&lt;name&gt;.default=&lt;value&gt;     absent: no default; valueAvailable(name) is false until set
 * option.&lt;name&gt;.switch=-x           absent: the option is not settable on the command line
 * option.&lt;name&gt;.file=true|false     true: an application properties file may set it (absent: false)
 * option.&lt;name&gt;.help=&lt;text&gt;        help text for the command line help and the template file
 * </pre>
 * An option name may contain dots (<code>option.do.raw.directory.type</code> declares
 * <code>do.raw.directory</code>); the attribute is the part after the last dot. The meta
 * configuration is malformed, and the constructor throws {@link MetaConfigurationError}, when it
 * cannot be found or read, holds an unknown key or attribute, an option without a valid type, a
 * default not of the option's type, a <code>file</code> value other than true or false, or an
 * empty or repeated switch.
 *
 * <p>Values: booleans are <code>true</code> or <code>false</code> (any case), integers are
 * decimal <code>int</code> values (surrounding blanks ignored), strings are taken as written. The
 * getters return Boolean, Integer and String objects, or null while an option has no value.
 *
 * <p>Command line: a boolean option's switch given alone sets it true; the switch of an integer
 * or string option takes the next token as its value. Tokens that match no switch are kept for
 * {@link #getRemainingCommandLineArguments()}.
 *
 * <p>Application properties files use the plain option names as keys
 * (<code>ek.output.mode=DB</code>). A file is applied only as a whole: an unknown option, an
 * option a file may not set or a value of the wrong type rejects it.
 *
 * <p>Value sources, as {@link #getActualValueSource(String)} reports them: 0 no value, 1 the
 * default, 2 an application properties file, 3 the command line, 4 {@link #setValue(String,
 * Object)}. A properties file does not replace a value from the command line or from setValue,
 * so a command line switch wins over the same option in the file it names.
 */
public class Configuration {

    /**
     * Logger instance.
     */
    static final Logger logger = Logger.getLogger(Configuration.class);

    /**
     * Class name to display in log messages.
     */
    private static final String classLogName = "Configuration";

    /**
     * Value sources reported by getActualValueSource().
     */
    private static final int SOURCE_NONE = 0;
    protected static final int SOURCE_DEFAULT = 1;
    /**
     * The order of the sources is a priority. loadApplicationProperties() keeps every value whose
     * source is above SOURCE_FILE, and SOURCE_NAMES is indexed by source. So a new source must be
     * placed by its priority and given a name there.
     */
    private static final int SOURCE_FILE = 2;
    private static final int SOURCE_COMMAND_LINE = 3;
    private static final int SOURCE_SET_VALUE = 4;

    /**
     * Value source descriptions for log messages, indexed by source.
     */
    private static final String[] SOURCE_NAMES = { "no value", "default", "application properties file", "command line", "set by the program" };

    /**
     * Option types, indices into TYPE_NAMES and TYPE_CLASSES.
     */
    private static final int BOOLEAN = 0;
    private static final int INTEGER = 1;
    private static final int STRING = 2;
    /**
     * Each type constant indexes both arrays, so the three must keep the same order.
     */
    private static final String[] TYPE_NAMES = { "boolean", "integer", "string" };
    private static final Class<?>[] TYPE_CLASSES = { Boolean.class, Integer.class, String.class };

    /**
     * Key prefix of the option declarations in the meta configuration.
     */
    private static final String OPTION_PREFIX = "option.";

    /**
     * One declared option with its current value.
     */
    private static final class Option {
        final String name;
        /**
         * Stays -1 until a valid type entry is read. The constructor rejects an option still at
         * -1, so everywhere else type is a valid index.
         */
        int type = -1;
        /**
         * The default as written in the meta configuration. The template file repeats this text,
         * while defaultValue holds the parsed value.
         */
        String defaultText = null;
        Object defaultValue = null;
        String commandLineSwitch = null;
        boolean fileSettable = false;
        String help = "";
        Object value = null;
        int source = SOURCE_NONE;

        Option(String name) {
            this.name = name;
        }
    }

    /**
     * The class path location of the meta configuration.
     */
    private final String metaConfigurationPath;

    private String versionMessage = "";
    private String helpMessage = "";

    /**
     * The declared options by name, and those with a switch by their switch.
     */
    private final TreeMap<String, Option> options = new TreeMap<String, Option>();
    /**
     * Filled only once every option is declared, keyed by the trimmed switch text. Both maps are
     * sorted, so logs and the template list options by name, and the help lists them by switch.
     */
    private final TreeMap<String, Option> switches = new TreeMap<String, Option>();

    /**
     * Command line tokens of the last parseCommandLine() call that matched no switch.
     */
    private String[] remainingCommandLineArguments = new String[0];

    /**
     * Loads the meta configuration and puts every option's default in force.
     *
     * @param metaConfigurationPath  the class path location of the meta configuration
     * @throws NullPointerException    if metaConfigurationPath is null
     * @throws MetaConfigurationError  if the meta configuration cannot be read or is malformed
     */
    public Configuration(String metaConfigurationPath)
        throws NullPointerException, MetaConfigurationError {
        final String methodLogName = classLogName + "::Configuration()";
        logger.trace(methodLogName + " - called.");
        if (metaConfigurationPath == null) {
            final String message = methodLogName + " - metaConfigurationPath must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }
        this.metaConfigurationPath = metaConfigurationPath;
        final Properties meta = new Properties();
        // getResourceAsStream returns null, rather than throwing, when the resource is absent.
        final InputStream stream = Configuration.class.getClassLoader().getResourceAsStream(metaConfigurationPath);
        if (stream == null) {
            throw metaConfigurationError(methodLogName + " - meta configuration [" + metaConfigurationPath + "] could not be found on the class path.", null);
        }
        try {
            meta.load(stream);
        }
        catch (IOException | IllegalArgumentException e) {
            throw metaConfigurationError(methodLogName + " - meta configuration [" + metaConfigurationPath + "] could not be read [" + e.getMessage() + "].", e);
        }
        finally {
            try {
                stream.close();
            }
            catch (IOException e) {
                logger.warn(methodLogName + " - meta configuration [" + metaConfigurationPath + "] could not be closed.");
            }
        }
        // Entries come in no fixed order. That is why declare() only records texts, and every
        // check that spans attributes waits for the loop below.
        for (String key : meta.stringPropertyNames()) {
            declare(key, meta.getProperty(key));
        }
        // Defaults are parsed only now, when every option's type is known.
        for (Option option : options.values()) {
            if (option.type < 0) {
                throw metaConfigurationError(methodLogName + " - option [" + option.name + "] in [" + metaConfigurationPath + "] has no valid type.", null);
            }
            if (option.defaultText != null) {
                option.defaultValue = parseValue(option.type, option.defaultText);
                if (option.defaultValue == null) {
                    throw metaConfigurationError(methodLogName + " - default [" + option.defaultText + "] of option [" + option.name + "] in [" + metaConfigurationPath + "] is not of type " + TYPE_NAMES[option.type] + ".", null);
                }
                // The default is also the starting value, with source 1.
                option.value = option.defaultValue;
                option.source = SOURCE_DEFAULT;
            }
            // Map.put returns the option already stored under that switch, which is how a repeated
            // switch is found.
            if (option.commandLineSwitch != null && switches.put(option.commandLineSwitch, option) != null) {
                throw metaConfigurationError(methodLogName + " - switch [" + option.commandLineSwitch + "] in [" + metaConfigurationPath + "] is declared more than once.", null);
            }
        }
        logger.debug(methodLogName + " - " + options.size() + " options declared in meta configuration [" + metaConfigurationPath + "].");
    }

    /**
     * Takes one entry of the meta configuration into the option declarations.
     */
    private void declare(String key, String text) throws MetaConfigurationError {
        final String methodLogName = classLogName + "::declare()";
        logger.trace(methodLogName + " - called.");
        if ("version.message".equals(key)) {
            versionMessage = text;
            return;
        }
        if ("help.message".equals(key)) {
            helpMessage = text;
            return;
        }
        final int lastDot = key.lastIndexOf('.');
        // Example: option.do.raw.directory.type gives the name do.raw.directory and the attribute
        // type. The lastDot test rejects option.type (no name) and option..type (empty name).
        if (!key.startsWith(OPTION_PREFIX) || lastDot <= OPTION_PREFIX.length()) {
            throw metaConfigurationError(methodLogName + " - unknown key [" + key + "] in meta configuration [" + metaConfigurationPath + "].", null);
        }
        final String name = key.substring(OPTION_PREFIX.length(), lastDot);
        final String attribute = key.substring(lastDot + 1);
        // An option is created as soon as any of its attributes is read, and later entries with
        // the same name add to it.
        Option option = options.get(name);
        if (option == null) {
            option = new Option(name);
            options.put(name, option);
        }
        if ("type".equals(attribute)) {
            // An unknown or miscased type name leaves type at -1, which the constructor then
            // reports.
            for (int i = 0; i < TYPE_NAMES.length; i++) {
                if (TYPE_NAMES[i].equals(text.trim())) {
                    option.type = i;
                }
            }
        }
        else if ("default".equals(attribute)) {
            // Not trimmed here, so a string default keeps its blanks.
            option.defaultText = text;
        }
        else if ("switch".equals(attribute) && !"".equals(text.trim())) {
            option.commandLineSwitch = text.trim();
        }
        else if ("file".equals(attribute) && ("true".equals(text.trim()) || "false".equals(text.trim()))) {
            option.fileSettable = "true".equals(text.trim());
        }
        else if ("help".equals(attribute)) {
            option.help = text;
        }
        else {
            throw metaConfigurationError(methodLogName + " - invalid entry [" + key + "=" + text + "] in meta configuration [" + metaConfigurationPath + "].", null);
        }
    }

    /**
     * Logs a meta configuration fault and returns the error to throw.
     */
    private static MetaConfigurationError metaConfigurationError(String message, Throwable cause) {
        logger.fatal(message);
        // Returned rather than thrown, so callers write "throw" and the compiler sees that the
        // path ends.
        return new MetaConfigurationError(message, cause);
    }

    /**
     * Returns the value that text gives an option of the given type, or null if text is not a
     * value of that type.
     */
    private static Object parseValue(int type, String text) {
        if (type == BOOLEAN) {
            // Booleans ignore case and surrounding blanks, so " TRUE" gives true.
            if ("true".equalsIgnoreCase(text.trim())) {
                return Boolean.TRUE;
            }
            return "false".equalsIgnoreCase(text.trim()) ? Boolean.FALSE : null;
        }
        if (type == INTEGER) {
            try {
                // Values outside the int range, such as 3000000000, and fractions such as 1.5
                // throw NumberFormatException and so give null.
                return Integer.valueOf(text.trim());
            }
            catch (NumberFormatException e) {
                return null;
            }
        }
        // Any text is a valid string, blanks included, so a string value is never rejected.
        return text;
    }

    /**
     * Returns the declared option of the given name.
     *
     * @throws NullPointerException      if name is null
     * @throws IllegalArgumentException  if no option of that name is declared
     */
    private Option getOption(String name, String methodLogName)
        throws NullPointerException, IllegalArgumentException {
        if (name == null) {
            final String message = methodLogName + " - option name must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }
        final Option option = options.get(name);
        if (option == null) {
            final String message = methodLogName + " - option [" + name + "] is not declared in meta configuration [" + metaConfigurationPath + "].";
            logger.fatal(message);
            throw new IllegalArgumentException(message);
        }
        return option;
    }

    /**
     * Returns the value of an option of the given type.
     */
    private Object getValue(String name, int type, String methodLogName)
        throws NullPointerException, IllegalArgumentException {
        final Option option = getOption(name, methodLogName);
        // A getter of the wrong type is refused here rather than cast. So getInteger on a string
        // option fails at this point instead of with a ClassCastException at the caller.
        if (option.type != type) {
            final String message = methodLogName + " - option [" + name + "] is of type " + TYPE_NAMES[option.type] + ", not " + TYPE_NAMES[type] + ".";
            logger.fatal(message);
            throw new IllegalArgumentException(message);
        }
        return option.value;
    }

    /**
     * Gives an option a value and records where it came from.
     */
    private void assign(Option option, Object value, int source) {
        option.value = value;
        option.source = source;
        logger.debug(classLogName + "::assign() - [" + option.name + "] = [" + value + "] (" + SOURCE_NAMES[source] + ").");
    }

    /**
     * Sets options from the command line; see the class comment for the syntax. Every problem is
     * logged before the result is returned.
     *
     * @param arguments  the command line tokens
     * @return false if a switch lacks its value or its value is not of the option's type
     * @throws NullPointerException  if arguments is null
     */
    public synchronized boolean parseCommandLine(String[] arguments)
        throws NullPointerException {
        final String methodLogName = classLogName + "::parseCommandLine()";
        logger.trace(methodLogName + " - called.");
        if (arguments == null) {
            final String message = methodLogName + " - arguments must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }
        final ArrayList<String> remaining = new ArrayList<String>();
        boolean parsed = true;
        for (int i = 0; i < arguments.length; i++) {
            final Option option = switches.get(arguments[i]);
            if (option == null) {
                remaining.add(arguments[i]);
            }
            else if (option.type == BOOLEAN) {
                // A boolean switch takes no value and can only set the option true.
                assign(option, Boolean.TRUE, SOURCE_COMMAND_LINE);
            }
            else if (i + 1 == arguments.length) {
                logger.error(methodLogName + " - switch [" + arguments[i] + "] needs a value.");
                // Parsing goes on after an error so that every problem is logged. The valid
                // switches are still applied.
                parsed = false;
            }
            else {
                // The next token is taken as the value even if it is itself a switch: "-o -v"
                // gives -o the value "-v". The token is consumed even when its value is rejected,
                // so it never reaches the remaining arguments.
                final String text = arguments[++i];
                final Object value = parseValue(option.type, text);
                if (value == null) {
                    logger.error(methodLogName + " - value [" + text + "] of switch [" + option.commandLineSwitch + "] is not of type " + TYPE_NAMES[option.type] + ".");
                    parsed = false;
                }
                else {
                    // Overwrites a value from any source, setValue included. When a switch is
                    // repeated, the later occurrence wins.
                    assign(option, value, SOURCE_COMMAND_LINE);
                }
            }
        }
        // Replaced on every call, even when the call returns false.
        remainingCommandLineArguments = remaining.toArray(new String[remaining.size()]);
        return parsed;
    }

    /**
     * @return a copy of the tokens of the last parsed command line that matched no switch
     */
    public synchronized String[] getRemainingCommandLineArguments() {
        final String methodLogName = classLogName + "::getRemainingCommandLineArguments()";
        logger.trace(methodLogName + " - called.");
        // A copy, so the caller cannot change the stored tokens.
        return remainingCommandLineArguments.clone();
    }

    /**
     * Sets options from an application properties file, keyed by the plain option names. The file
     * is applied only if every entry is valid; every problem is logged.
     *
     * @param file  the properties file to read
     * @return false if the file cannot be read, or names an unknown option, an option a file may
     *         not set, or a value of the wrong type
     * @throws NullPointerException  if file is null
     */
    public synchronized boolean loadApplicationProperties(File file)
        throws NullPointerException {
        final String methodLogName = classLogName + "::loadApplicationProperties()";
        logger.trace(methodLogName + " - called.");
        if (file == null) {
            final String message = methodLogName + " - file must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }
        final Properties properties = new Properties();
        // try-with-resources closes the stream on every path.
        try (InputStream stream = new FileInputStream(file)) {
            properties.load(stream);
        }
        catch (IOException | IllegalArgumentException e) {
            logger.error(methodLogName + " - application properties file [" + file + "] could not be read [" + e.getMessage() + "].");
            return false;
        }
        boolean valid = true;
        // Values are collected first and applied only after every entry has passed. So a rejected
        // file leaves every option unchanged.
        final Map<Option, Object> values = new LinkedHashMap<Option, Object>();
        for (String key : properties.stringPropertyNames()) {
            final Option option = options.get(key);
            final Object value = (option == null) ? null : parseValue(option.type, properties.getProperty(key));
            if (option == null) {
                logger.error(methodLogName + " - unknown option [" + key + "] in file [" + file + "].");
                valid = false;
            }
            else if (!option.fileSettable) {
                logger.error(methodLogName + " - option [" + key + "] cannot be set in file [" + file + "].");
                valid = false;
            }
            else if (value == null) {
                logger.error(methodLogName + " - value [" + properties.getProperty(key) + "] of option [" + key + "] in file [" + file + "] is not of type " + TYPE_NAMES[option.type] + ".");
                valid = false;
            }
            else {
                values.put(option, value);
            }
        }
        if (!valid) {
            return false;
        }
        for (Map.Entry<Option, Object> entry : values.entrySet()) {
            final Option option = entry.getKey();
            // A file replaces a default or a value from an earlier file. It does not replace a
            // value from the command line or from setValue, which are exactly the sources above
            // SOURCE_FILE.
            if (option.source > SOURCE_FILE) {
                logger.debug(methodLogName + " - [" + option.name + "] keeps its value from the " + SOURCE_NAMES[option.source] + ".");
            }
            else {
                assign(option, entry.getValue(), SOURCE_FILE);
            }
        }
        return true;
    }

    /**
     * Sets an option's value from the program.
     *
     * @param name   the option name
     * @param value  a Boolean, Integer or String, as the option's type requires
     * @throws NullPointerException      if name or value is null
     * @throws IllegalArgumentException  if the option is not declared or value is not of its type
     */
    public synchronized void setValue(String name, Object value)
        throws NullPointerException, IllegalArgumentException {
        final String methodLogName = classLogName + "::setValue()";
        logger.trace(methodLogName + " - called.");
        // The name is checked before the value, so a null name gets its own message.
        final Option option = getOption(name, methodLogName);
        if (value == null) {
            final String message = methodLogName + " - value of [" + name + "] must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }
        // Only the exact wrapper type is accepted. An int argument is boxed to Integer, but a Long
        // given for an integer option is refused.
        if (!TYPE_CLASSES[option.type].isInstance(value)) {
            final String message = methodLogName + " - value [" + value + "] of [" + name + "] is not of type " + TYPE_NAMES[option.type] + ".";
            logger.fatal(message);
            throw new IllegalArgumentException(message);
        }
        // Like the command line, this replaces a value from any source.
        assign(option, value, SOURCE_SET_VALUE);
    }

    /**
     * @return the value of a boolean option, or null if it has none
     * @throws NullPointerException      if name is null
     * @throws IllegalArgumentException  if no boolean option of that name is declared
     */
    public synchronized Boolean getBoolean(String name)
        throws NullPointerException, IllegalArgumentException {
        return (Boolean) getValue(name, BOOLEAN, classLogName + "::getBoolean()");
    }

    /**
     * @return the value of an integer option, or null if it has none
     * @throws NullPointerException      if name is null
     * @throws IllegalArgumentException  if no integer option of that name is declared
     */
    public synchronized Integer getInteger(String name)
        throws NullPointerException, IllegalArgumentException {
        return (Integer) getValue(name, INTEGER, classLogName + "::getInteger()");
    }

    /**
     * @return the value of a string option, or null if it has none
     * @throws NullPointerException      if name is null
     * @throws IllegalArgumentException  if no string option of that name is declared
     */
    public synchronized String getString(String name)
        throws NullPointerException, IllegalArgumentException {
        return (String) getValue(name, STRING, classLogName + "::getString()");
    }

    /**
     * @return the option's default as a string, or null if it has no default
     * @throws NullPointerException      if name is null
     * @throws IllegalArgumentException  if the option is not declared
     */
    public synchronized String getDefaultString(String name)
        throws NullPointerException, IllegalArgumentException {
        final Option option = getOption(name, classLogName + "::getDefaultString()");
        return (option.defaultValue == null) ? null : option.defaultValue.toString();
    }

    /**
     * @return where the option's value came from: 0 no value, 1 default, 2 application properties
     *         file, 3 command line, 4 setValue
     * @throws NullPointerException      if name is null
     * @throws IllegalArgumentException  if the option is not declared
     */
    public synchronized int getActualValueSource(String name)
        throws NullPointerException, IllegalArgumentException {
        return getOption(name, classLogName + "::getActualValueSource()").source;
    }

    /**
     * @return true if the option has a value
     * @throws NullPointerException      if name is null
     * @throws IllegalArgumentException  if the option is not declared
     */
    public synchronized boolean valueAvailable(String name)
        throws NullPointerException, IllegalArgumentException {
        return getOption(name, classLogName + "::valueAvailable()").value != null;
    }

    /**
     * Checks that every option holds a value. Values are of their option's type, since every way of
     * setting one checks it. Subclasses add their own checks.
     *
     * @return true if every option has a value
     */
    protected synchronized boolean checkConfiguration() {
        final String methodLogName = classLogName + "::checkConfiguration()";
        logger.trace(methodLogName + " - called.");
        boolean checkPassed = true;
        for (Option option : options.values()) {
            // Only an option with no default and no later value can fail here.
            if (option.value == null) {
                logger.error(methodLogName + " - option [" + option.name + "] has no value.");
                checkPassed = false;
            }
        }
        return checkPassed;
    }

    /**
     * Logs every option with its value and the value's source.
     *
     * @param level  the log level to use
     */
    public synchronized void logConfiguration(Level level) {
        final String methodLogName = classLogName + "::logConfiguration()";
        logger.trace(methodLogName + " - called.");
        for (Option option : options.values()) {
            logger.log(level, methodLogName + " - [" + option.name + "] = [" + option.value + "] (" + SOURCE_NAMES[option.source] + ").");
        }
    }

    /**
     * Logs the version message of the meta configuration.
     *
     * @param level  the log level to use
     */
    public void logVersionMessage(Level level) {
        final String methodLogName = classLogName + "::logVersionMessage()";
        logger.trace(methodLogName + " - called.");
        logger.log(level, versionMessage);
    }

    /**
     * Prints the version message of the meta configuration on standard output.
     */
    public void printVersionMessage() {
        final String methodLogName = classLogName + "::printVersionMessage()";
        logger.trace(methodLogName + " - called.");
        System.out.println(versionMessage);
    }

    /**
     * Prints the help message of the meta configuration on standard output, followed by every
     * switch with its value type, help text and default.
     */
    public void printCommandLineHelpMessage() {
        final String methodLogName = classLogName + "::printCommandLineHelpMessage()";
        logger.trace(methodLogName + " - called.");
        final StringBuilder text = new StringBuilder(helpMessage).append(System.lineSeparator());
        // Only options with a switch appear, in switch order. Booleans show neither a value
        // placeholder nor a default, since their switch takes no value.
        for (Option option : switches.values()) {
            text.append("  ").append(option.commandLineSwitch);
            if (option.type != BOOLEAN) {
                text.append(" <").append(TYPE_NAMES[option.type]).append(">");
            }
            text.append(System.lineSeparator()).append("        ").append(option.help);
            if (option.type != BOOLEAN && option.defaultValue != null) {
                text.append(" (default: ").append(option.defaultValue).append(")");
            }
            text.append(System.lineSeparator());
        }
        System.out.print(text);
    }

    /**
     * Writes an application properties file that holds every option a file may set, with its help
     * text and type as a comment and its default as value; an option without a default is written
     * commented out. An existing file is not overwritten.
     *
     * @param outputFile  the file to write
     * @return true if the file was written
     * @throws NullPointerException  if outputFile is null
     */
    public synchronized boolean createTemplatePropertyFile(File outputFile)
        throws NullPointerException {
        final String methodLogName = classLogName + "::createTemplatePropertyFile()";
        logger.trace(methodLogName + " - called.");
        if (outputFile == null) {
            final String message = methodLogName + " - outputFile must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }
        // An existing file is refused rather than overwritten.
        if (FileSystemOperations.exists(outputFile)) {
            logger.error(methodLogName + " - file [" + outputFile + "] is already present.");
            return false;
        }
        final StringBuilder text = new StringBuilder("# Template application properties file (meta configuration " + metaConfigurationPath + ")\n");
        for (Option option : options.values()) {
            if (option.fileSettable) {
                // Each help line gets its own #, so a multi-line help text stays a comment.
                text.append("\n# ").append(option.help.replace("\n", "\n# ")).append(" (").append(TYPE_NAMES[option.type]).append(")\n");
                if (option.defaultText == null) {
                    // Commented out so that loading the template unchanged neither sets a string
                    // option to empty text nor rejects the file over an empty integer or boolean.
                    text.append("#").append(option.name).append("=\n");
                }
                else {
                    // The default is written as in the meta configuration, not as parsed.
                    // Backslash and newline are escaped so that Properties.load reads the text
                    // back as written: C:\data is written C:\\data.
                    text.append(option.name).append("=").append(option.defaultText.replace("\\", "\\\\").replace("\n", "\\n")).append("\n");
                }
            }
        }
        return FileSystemOperations.writeStringToFile(text.toString(), false, outputFile);
    }
}

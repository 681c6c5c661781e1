/*
 * These tests drive Configuration, built from the meta configuration named by META, through its
 * three ways of getting values: command line, property file and setValue. getActualValueSource
 * shows where each value came from. In these tests 0 means no value, 1 is what t.fixed has from
 * the start, 2 is a property file, 3 the command line and 4 setValue. A command-line value
 * outranks one from a file. A property file is applied whole or not at all.
 */
package org.renvivel.util.configuration;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest {

    private static final String META = "org/renvivel/util/configuration/TestMetaConfiguration.properties";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file(String text) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void commandLineSetsOptionsAndKeepsUnknownTokens() {
        Configuration configuration = new Configuration(META);
        assertFalse(configuration.valueAvailable("t.path"));
        // With nothing loaded, t.path has no value, and checkConfiguration fails until the command
        // line supplies values.
        assertEquals(0, configuration.getActualValueSource("t.path"));
        assertFalse(configuration.checkConfiguration());
        // -f takes no value, while -n and -p each take the next token. "extra" matches no option,
        // so it is kept for getRemainingCommandLineArguments instead of making the parse fail.
        assertTrue(configuration.parseCommandLine(new String[] { "-f", "-n", "7", "extra", "-p", "/x" }));
        assertEquals(Boolean.TRUE, configuration.getBoolean("t.flag"));
        assertEquals(Integer.valueOf(7), configuration.getInteger("t.count"));
        assertEquals("/x", configuration.getString("t.path"));
        assertArrayEquals(new String[] { "extra" }, configuration.getRemainingCommandLineArguments());
        assertEquals(3, configuration.getActualValueSource("t.count"));
        assertEquals(1, configuration.getActualValueSource("t.fixed"));
        assertTrue(configuration.checkConfiguration());
        configuration.setValue("t.flag", Boolean.FALSE);
        assertEquals(4, configuration.getActualValueSource("t.flag"));
        // Setting a value leaves the default in place: t.count now holds 7, and its default still
        // reads "5".
        assertEquals("5", configuration.getDefaultString("t.count"));
    }

    @Test
    public void commandLineRejectsWrongOrMissingValues() {
        // The parse fails both when the value does not fit the option's type and when -n is the
        // last token and has no value.
        assertFalse(new Configuration(META).parseCommandLine(new String[] { "-n", "seven" }));
        assertFalse(new Configuration(META).parseCommandLine(new String[] { "-n" }));
        try {
            // setValue checks the Java type of the value: an integer option wants an Integer, not
            // a String holding digits.
            new Configuration(META).setValue("t.count", "7");
            fail("a String was accepted for an integer option");
        }
        catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void propertyFileIsAppliedBelowTheCommandLine() throws Exception {
        Configuration configuration = new Configuration(META);
        assertTrue(configuration.parseCommandLine(new String[] { "-n", "7" }));
        assertTrue(configuration.loadApplicationProperties(file("t.count=9\nt.path=/y\n")));
        assertEquals("/y", configuration.getString("t.path"));
        assertEquals(2, configuration.getActualValueSource("t.path"));
        assertEquals(Integer.valueOf(7), configuration.getInteger("t.count"));
    }

    @Test
    public void propertyFileIsRejectedAsAWhole() throws Exception {
        Configuration configuration = new Configuration(META);
        // Each file has a valid t.path line next to a bad one: an unknown key, a change to the
        // fixed option, or a count that is not a number. A missing file fails too.
        assertFalse(configuration.loadApplicationProperties(file("t.path=/y\nt.unknown=1\n")));
        assertFalse(configuration.loadApplicationProperties(file("t.path=/y\nt.fixed=other\n")));
        assertFalse(configuration.loadApplicationProperties(file("t.path=/y\nt.count=nine\n")));
        assertFalse(configuration.loadApplicationProperties(new File(folder.getRoot(), "missing")));
        // No line of any rejected file got through, not even t.path=/y, and t.count keeps its
        // default 5.
        assertFalse(configuration.valueAvailable("t.path"));
        assertEquals(Integer.valueOf(5), configuration.getInteger("t.count"));
    }

    @Test
    public void templateHoldsFileOptionsAndLoadsBack() throws Exception {
        File template = new File(folder.getRoot(), "template.properties");
        assertTrue(new Configuration(META).createTemplatePropertyFile(template));
        String text = new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8);
        // The template holds each option that can come from a file. It has the option's
        // description and type as a comment, then key=default. An option without a default is
        // written commented out with an empty value, and t.fixed is left out.
        assertTrue(text.contains("# A count. (integer)\nt.count=5\n"));
        assertTrue(text.contains("\n#t.path=\n"));
        assertFalse(text.contains("t.fixed"));
        Configuration configuration = new Configuration(META);
        assertTrue(configuration.loadApplicationProperties(template));
        // The default "C:\data" comes back with its backslash after the round trip through the
        // properties file. It is marked as coming from a file (2).
        assertEquals("C:\\data", configuration.getString("t.dir"));
        assertEquals(2, configuration.getActualValueSource("t.dir"));
        // A template is never written over an existing file.
        assertFalse(new Configuration(META).createTemplatePropertyFile(template));
    }
}

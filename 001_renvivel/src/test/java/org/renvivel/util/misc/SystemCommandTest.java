package org.renvivel.util.misc;

import static org.junit.Assert.*;

import org.junit.Test;

public class SystemCommandTest {

    @Test
    public void executeReturnsExitStatusAndOutput() throws Exception {
        SystemCommand command = new SystemCommand();
        command.setCommandLine("echo 'out put'; echo err >&2; exit 3");
        assertEquals(3, command.execute());
        assertEquals("out put\n", command.getStandardOutputString());
        assertEquals("err\n", command.getStandardErrorString());
    }

    @Test(expected = IllegalStateException.class)
    public void executeWithoutCommandLineFails() throws Exception {
        new SystemCommand().execute();
    }
}

/*
 * Runs the Data Organiser as a whole, in two ways. Tests that go through DataOrganiser.main start
 * it in a child JVM with DOTestData.start and check its exit code, its do.log and the files it
 * leaves in rb and the raw subfolders. Tests of configuration call DOConfiguration.configure in
 * this JVM and search the log4j output caught by an appender on the root logger. The process field
 * keeps the last child, so that stop() can end it after each test or partway through one.
 */
package org.renvivel.dataorganiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.renvivel.dataorganiser.DOTestData.*;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the Data Organiser, run as DataOrganiser.main joins its classes: in a child JVM
 * where main ends the JVM, in this one where configuration stops the start.
 */
public class DataOrganiserTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final StringWriter log = new StringWriter();
	/**
	 * Collects everything logged in this JVM during one test; assertConfigurationFails searches
	 * this text for the reason.
	 */
	private final WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
	private Process process;

	@Before
	public void captureLog()
	{
		Logger.getRootLogger().addAppender(appender);
	}

	@After
	public void stop() throws Exception
	{
		// The appender is removed after each test so that the next test's captured log starts
		// empty.
		Logger.getRootLogger().removeAppender(appender);
		if (process != null)
		{
			// The child is ended and waited for, so it does not keep running after the test that
			// started it.
			process.destroy();
			process.waitFor();
		}
	}

	/** @return the cards of exposure expno of a two-exposure template of category catg, then more */
	private static Object[] template(String catg, int expno, Object... more)
	{
		// Example: template("SCIENCE", 1, "DET.CHIP1.Y", 1) gives the eight template entries
		// followed by the two extra ones, ten values in all.
		Object[] cards = { "DPR.CATG", catg, "TPL.START", "2020-01-01", "TPL.NEXP", 2, "TPL.EXPNO", expno };
		Object[] all = Arrays.copyOf(cards, cards.length + more.length);
		System.arraycopy(more, 0, all, cards.length, more.length);
		return all;
	}

	private int run(File dir, String... args) throws Exception
	{
		// Kept in the field so that stop() can end a child that does not exit by itself.
		process = start(dir, args);
		return process.waitFor();
	}

	@Test
	public void helpAndVersionPrintAndExitZero() throws Exception
	{
		File dir = tmp.getRoot();
		assertEquals(0, run(dir, "-h"));
		assertTrue(log(dir).contains("Usage: java") && log(dir).contains("-i <string>"));
		// ProcessBuilder.redirectOutput(File) truncates do.log on each start, so this check sees
		// only the -v run's output.
		assertEquals(0, run(dir, "-v"));
		assertTrue(log(dir).contains("Data Organiser 1.0"));
	}

	@Test
	public void templatesAreWrittenToTheWorkingFolderAndTheRuleCopyIsNotOverwritten() throws Exception
	{
		File dir = tmp.getRoot();
		assertEquals(0, run(dir, "-t", "-s"));
		String template = new String(Files.readAllBytes(new File(dir, "DOInstrumentConfiguration.properties").toPath()));
		assertTrue(template.contains("do.instrument.standard.template.rules.use.oca=true"));
		File rules = new File(dir, "standard.tpl.oca");
		assertTrue(new String(Files.readAllBytes(rules.toPath())).contains("DO.TEMPLATE.STANDARD"));
		// Overwrites the copied rule file so the next run can show it is kept rather than
		// rewritten.
		write(rules, "mine");
		assertEquals(0, run(dir, "-s"));
		assertTrue(log(dir).contains("is already present"));
		assertEquals("mine", new String(Files.readAllBytes(rules.toPath())));
	}

	private void assertConfigurationFails(String reason, String... args)
	{
		assertFalse(new DOConfiguration().configure(args));
		// The log also holds text from earlier calls in the same test, so a reason logged earlier
		// would match too; a failure prints the whole log.
		assertTrue(log.toString(), log.toString().contains(reason));
	}

	@Test
	public void configurationErrorsStopTheStartWithTheirReason() throws Exception
	{
		File root = layout(tmp.getRoot(), "fors1");
		assertConfigurationFails("[-z] were not recognised", args(root, "-d", "-i", "fors1", "-z"));
		assertConfigurationFails("[do.erase.processed.files] is not available", args(root, "-d", "-i", "fors1", "-e"));
		assertConfigurationFails("[do.no.frame.recovery] is not available", args(root, "-d", "-i", "fors1", "-n"));
		assertConfigurationFails("[do.polling.interval] is not available", args(root, "-d", "-i", "fors1", "-p", "2"));
		assertConfigurationFails("must specify at least one instrument", args(root, "-d"));
		// The raw directory is redirected to a folder that does not exist.
		assertConfigurationFails("required raw file directory", args(root, "-d", "-i", "fors1", "-r", root + "/none"));
		// Without -d the layout has no rule file for uves, so parsing its reduction rules fails.
		assertConfigurationFails("unable to parse reduction rules", args(root, "-i", "fors1,uves"));
		write(new File(root, "calib/fors1/rules/fors1.oca"), "if DPR.CATG == then { }");
		assertConfigurationFails("could not be parsed", args(root, "-d", "-i", "fors1"));
	}

	@Test
	public void instrumentConfigurationFileChangesItsInstrumentsOptions() throws Exception
	{
		File root = layout(tmp.getRoot(), "fors1", "uves");
		// Only uves gets a configuration file and its own .tpl.oca rule file; fors1 keeps the
		// defaults it is compared against.
		write(new File(root, "config/uves.properties"), "do.instrument.standard.template.rules.use.oca=false\n");
		write(new File(root, "calib/uves/rules/uves.tpl.oca"), "if OBS.ID is integer then { DO.TEMPLATE.OB = \"ADD\"; }\n");
		DOConfiguration configuration = new DOConfiguration();
		assertTrue(configuration.configure(args(root, "-i", "fors1,uves")));
		// own template rules by default only from <instrument>.tpl<extension>, never the reduction rules
		assertTrue(configuration.getInstrumentBoolean("uves", "do.instrument.use.specific.template.rules"));
		assertFalse(configuration.getInstrumentBoolean("fors1", "do.instrument.use.specific.template.rules"));
		assertFalse(configuration.getInstrumentBoolean("uves", "do.instrument.standard.template.rules.use.oca"));
		assertTrue(configuration.getInstrumentBoolean("uves", "do.instrument.use.configuration.file"));
		assertTrue(configuration.getInstrumentBoolean("fors1", "do.instrument.standard.template.rules.use.oca"));
	}

	@Test
	public void daytimeRunWritesAReductionBlockPerValidBlockOfEachInstrument() throws Exception
	{
		File root = layout(tmp.getRoot(), "fors1", "uves");
		// The fors1 master bias sits under calib, where the SCI action's calibration selection
		// finds it; uves gets none.
		frame(new File(root, "calib/fors1/fmb.fits"), "FORS1", 54999.0, "PRO.CATG", "MASTER_BIAS");
		frame(new File(root, "raw/fs1.fits"), "FORS1", 55000.1, "DPR.CATG", "SCIENCE");
		frame(new File(root, "raw/fs2.fits"), "FORS1", 55000.2, "DPR.CATG", "SCIENCE");
		frame(new File(root, "raw/ub1.fits"), "UVES", 55000.3, "DPR.CATG", "BIAS");
		frame(new File(root, "raw/ub2.fits"), "UVES", 55000.4, "DPR.CATG", "BIAS");
		frame(new File(root, "raw/us1.fits"), "UVES", 55000.5, "DPR.CATG", "SCIENCE");
		// Started in root, so its do.log goes there; the run must end by itself with exit code 0.
		assertEquals(0, run(root, args(root, "-d", "-i", "fors1,uves")));
		// uves has no master bias, so its science block is invalid
		assertEquals(Arrays.asList("fs1.ab", "ub1.ab"), names(new File(root, "rb")));
		String rb = new String(Files.readAllBytes(new File(root, "rb/fs1.ab").toPath()));
		assertTrue(rb, rb.contains("fs2.fits") && rb.contains("fmb.fits"));
	}

	@Test
	public void daemonCollatesTemplatesEachWayAndFilesTheLinks() throws Exception
	{
		File root = layout(tmp.getRoot(), "fors1", "uves", "giraffe");
		for (String instrument : new String[] { "FORS1", "UVES", "GIRAFFE" })
			frame(new File(root, "calib/" + instrument.toLowerCase() + "/mb.fits"), instrument, 54999.0,
				"PRO.CATG", "MASTER_BIAS", "DET.CHIP1.Y", 1);
		// uves takes its standard template rules from somewhere other than the .oca form, and
		// giraffe uses only ob.tpl.oca, which groups by OBS.ID and closes on OBS.LAST, so each
		// instrument collates its template a different way.
		write(new File(root, "config/uves.properties"), "do.instrument.standard.template.rules.use.oca=false\n");
		write(new File(root, "config/giraffe.properties"), "do.instrument.use.standard.template.rules=false\n"
			+ "do.instrument.oca.template.rule.file=" + root + "/ob.tpl.oca\n");
		write(new File(root, "ob.tpl.oca"), "if OBS.ID is integer then { DO.TEMPLATE.OB = \"ADD\"; }\n"
			+ "if OBS.LAST == T then { DO.TEMPLATE.OB = \"ADD CLOSE CLEAR\"; }\n");
		link(root, "f1", "FORS1", 55000.1, template("SCIENCE", 1, "DET.CHIP1.Y", 1));
		link(root, "f2", "FORS1", 55000.2, template("SCIENCE", 2, "DET.CHIP1.Y", 1));
		link(root, "u1", "UVES", 55000.1, template("SCIENCE", 1));
		link(root, "u2", "UVES", 55000.2, template("SCIENCE", 2));
		link(root, "g1", "GIRAFFE", 55000.1, "DPR.CATG", "SCIENCE", "OBS.ID", 7, "OBS.LAST", false);
		link(root, "g2", "GIRAFFE", 55000.2, "DPR.CATG", "SCIENCE", "OBS.ID", 7, "OBS.LAST", true);
		write(new File(root, "raw/notes.txt"), "no link");
		process = start(root, args(root, "-i", "fors1,uves,giraffe", "-p", "1"));
		final File processed = new File(root, "raw/processed");
		// Waits for all six links to reach raw/processed; the rb check expects one block per frame
		// plus one _tpl block per instrument.
		assertTrue(until(() -> processed.exists() && processed.list().length == 6));
		assertEquals(Arrays.asList("f1.ab", "f1_tpl.ab", "f2.ab", "g1.ab", "g1_tpl.ab", "g2.ab", "u1.ab", "u1_tpl.ab", "u2.ab"),
			names(new File(root, "rb")));
		assertEquals(Arrays.asList("notes.txt"), names(new File(root, "raw/rejected")));
		assertEquals(0, new File(root, "raw/processing").list().length);
	}

	@Test
	public void daemonStartRecoversPendingFramesUnlessSwitchedOff() throws Exception
	{
		File root = layout(tmp.getRoot(), "fors1");
		File processing = new File(root, "raw/processing");
		link(root, "p1", "FORS1", 55000.1, "DET.CHIP1.Y", 1);
		link(root, "p2", "FORS1", 55000.2, "DET.CHIP1.Y", 1);
		processing.mkdirs();
		Files.move(new File(root, "raw/p1.link").toPath(), new File(processing, "p1.link").toPath());
		// Copying with NOFOLLOW_LINKS makes the copy a link too, so p2.link is pending in
		// raw/processing and still waits in raw.
		Files.copy(new File(root, "raw/p2.link").toPath(), new File(processing, "p2.link").toPath(),
			java.nio.file.LinkOption.NOFOLLOW_LINKS);
		process = start(root, args(root, "-i", "fors1", "-n", "-p", "1"));
		assertTrue(until(() -> log(root).contains("ready to receive frames")));
		// After -n the daemon is stopped once ready, and both links must still be in processing,
		// since none was recovered.
		stop();
		assertEquals(Arrays.asList("p1.link", "p2.link"), names(processing));

		// With -e the second start is expected to recover both frames and to erase processed
		// links, so raw keeps only its three folders and processed and processing end up empty.
		process = start(root, args(root, "-i", "fors1", "-e", "-p", "1"));
		assertTrue(until(() -> log(root).contains("complete for single file [p2.link]")));
		assertTrue(log(root).contains("2 frames recovered") && log(root).contains("complete for single file [p1.link]"));
		assertEquals(Arrays.asList("processed", "processing", "rejected"), names(new File(root, "raw")));
		assertEquals(0, processing.list().length + new File(root, "raw/processed").list().length);
	}

	@Test
	public void virtualProductsServeLaterFramesUntilTheyExpire() throws Exception
	{
		File root = layout(tmp.getRoot(), "fors1");
		link(root, "b1", "FORS1", 55000.1, template("BIAS", 1, "DET.CHIP1.Y", 1));
		link(root, "b2", "FORS1", 55000.2, template("BIAS", 2, "DET.CHIP1.Y", 1));
		link(root, "s1", "FORS1", 55000.3, "DET.CHIP1.Y", 1, "DPR.CATG", "SCIENCE");
		// Run with -u fors1 and -x 2; the test waits until the log reports b1_MASTER_BIAS.fits
		// removed.
		process = start(root, args(root, "-i", "fors1", "-u", "fors1", "-x", "2", "-p", "1"));
		assertTrue(until(() -> log(root).contains("removed file [b1_MASTER_BIAS.fits]")));
		String rb = new String(Files.readAllBytes(new File(root, "rb/s1.ab").toPath()));
		// s1 took the bias product made from b1 and b2, as the layout has no master bias under
		// calib.
		assertTrue(rb, rb.contains("b1_MASTER_BIAS.fits MASTER_BIAS"));
		link(root, "s2", "FORS1", 55000.4, "DET.CHIP1.Y", 1, "DPR.CATG", "SCIENCE");
		assertTrue(until(() -> log(root).contains("complete for single file [s2.link]")));
		// Once that product is removed, the new science frame s2 finds no master bias, so no block
		// is written for it.
		assertFalse(new File(root, "rb/s2.ab").exists());
	}
}

/*
 * Tests the Data Organiser's building blocks one at a time against a configuration that
 * configure() rebuilds before each test from a fresh temporary layout with rule files for three
 * instruments. Some tests read FITS frames written to disk and check the per-instrument frame
 * selectors. Others build OCAFile objects straight from key/value tables and check the
 * OCAFileComparator order, the checks in the DOMessage constructors, and the output of two
 * template collators fed frame by frame through collate(). One test configures a separate daemon
 * and drives FileReceiverTask.process once by hand.
 */
package org.renvivel.dataorganiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvivel.oca.fits.DefaultFileFilter;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.OCAFileFactory;
import org.renvivel.util.stream.Message;

/**
 * The parts the Data Organiser's jobs rest on: frame selection, file order, message rules and
 * template collation.
 */
public class DOTasksTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DOConfiguration configuration;

	@Before
	public void configure() throws Exception
	{
		// Only fors2, vimos and uves get rule files, so only those three can be named with -i;
		// assertTrue stops every test here if configuration fails.
		File root = DOTestData.layout(tmp.newFolder("do"), "fors2", "vimos", "uves");
		configuration = new DOConfiguration();
		assertTrue(configuration.configure(DOTestData.args(root, "-i", "fors2,vimos,uves")));
	}

	/**
	 * Arguments alternate key then value, so an odd count runs off the array and a non-String key
	 * fails the cast; Hashtable also refuses null keys and values.
	 */
	private static OCAFile file(Object... keyValues)
	{
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2)
			table.put((String) keyValues[i], keyValues[i + 1]);
		return new OCAFile(table);
	}

	/**
	 * One entry per selector, in the instrument's selector order, so the expected lists compare
	 * selector by selector.
	 */
	private static List<Boolean> selections(FrameSelector[] selectors, OCAFile frame)
	{
		List<Boolean> selected = new ArrayList<Boolean>();
		for (FrameSelector selector : selectors)
			selected.add(selector.selects(frame));
		return selected;
	}

	@Test
	public void specialSelectorsMatchIntegerDetectorValuesReadFromHeaders() throws Exception
	{
		File dir = tmp.newFolder("frames");
		// a.fits carries the card as an integer and b.fits as the real 2.0, because
		// DOTestData.frame writes Integer as long and Double as double.
		DOTestData.frame(new File(dir, "a.fits"), "FORS2", 55000.1, "DET.CHIP1.Y", 2);
		DOTestData.frame(new File(dir, "b.fits"), "FORS2", 55000.2, "DET.CHIP1.Y", 2.0);
		DOTestData.frame(new File(dir, "c.fits"), "VIMOS", 55000.3, "OCS.CON.QUAD", 3);
		OCAFile[] frames = new OCAFileFactory(dir.getPath()).createOCAFiles(0,
			DOInstrumentConfiguration.getFrameSelectorKeywords(), new DefaultFileFilter());
		// Sorting by OLAS-ID first puts both FORS2 frames ahead of VIMOS, and MJD-OBS then orders
		// them, giving a, b, c in frames[0..2].
		Arrays.sort(frames, OCAFileComparator.instance());
		FrameSelector[] fors2 = configuration.getInstrumentConfiguration("fors2").getFrameSelectors();
		FrameSelector[] vimos = configuration.getInstrumentConfiguration("vimos").getFrameSelectors();
		assertEquals(Arrays.asList(false, true), selections(fors2, frames[0]));
		// a real value is not the integer detector number
		assertEquals(Arrays.asList(false, false), selections(fors2, frames[1]));
		assertEquals(Arrays.asList(false, false, true, false), selections(vimos, frames[2]));
		assertEquals(Arrays.asList(false, false, false, false), selections(vimos, frames[0]));
		// uves is expected to end up with a single selector.
		assertEquals(1, configuration.getInstrumentConfiguration("uves").getFrameSelectors().length);
	}

	@Test
	public void filesAreOrderedByOlasIdThenNumericMjdThenPipefile()
	{
		OCAFile b = file("OLAS-ID", "B", "MJD-OBS", new BigDecimal("1"));
		OCAFile late = file("OLAS-ID", "A", "MJD-OBS", new BigDecimal("10.25"));
		OCAFile none = file("OLAS-ID", "A", "MJD-OBS", new BigDecimal("9.5"));
		OCAFile y = file("OLAS-ID", "A", "MJD-OBS", new BigDecimal("9.50"), "PIPEFILE", "y");
		OCAFile x = file("OLAS-ID", "A", "MJD-OBS", new BigDecimal("9.5"), "PIPEFILE", "x");
		OCAFile noMjd = file("OLAS-ID", "A", "PIPEFILE", "z");
		OCAFile[] files = { b, late, y, none, x, noMjd };
		// Trace: B sorts after every A, so b is last; among the A files noMjd leads; 9.5 and 9.50
		// are equal as numbers, so none, x and y are split by PIPEFILE, with none (no PIPEFILE)
		// before x and x before y; 10.25 follows.
		Arrays.sort(files, OCAFileComparator.instance());
		// a file without MJD-OBS comes first within its instrument
		assertEquals(Arrays.asList(noMjd, none, x, y, late, b), Arrays.asList(files));
		// between two files without MJD-OBS nothing can be told apart
		assertEquals(0, OCAFileComparator.instance().compare(file("OLAS-ID", "A"), noMjd));
	}

	@Test
	public void pollingFilesNonLinksButNotTheSubdirectoriesOfARawDirectoryGivenWithASeparator() throws Exception
	{
		File root = DOTestData.layout(tmp.newFolder("slash"), "uves");
		DOTestData.link(root, "u1", "UVES", 55000.1);
		DOTestData.write(new File(root, "raw/notes.txt"), "no link");
		String[] args = DOTestData.args(root, "-i", "uves");
		// args[1] is the raw directory path that follows "-r", so this appends a trailing
		// separator to it.
		args[1] += File.separator;
		DOConfiguration daemon = new DOConfiguration();
		assertTrue(daemon.configure(args));
		FileReceiverTask receiver = new FileReceiverTask(daemon);
		Thread.sleep(5);
		List<Message> messages = new ArrayList<Message>();
		// A single poll into an empty list: the link is expected to become one message and move to
		// raw/processing, and the plain file to go to raw/rejected.
		receiver.process(messages);
		assertEquals(1, messages.size());
		assertEquals(Arrays.asList("notes.txt"), DOTestData.names(new File(root, "raw/rejected")));
		assertEquals(Arrays.asList("u1.link"), DOTestData.names(new File(root, "raw/processing")));
	}

	/**
	 * fail() throws an AssertionError, which is not an Exception, so it gets past the catch and
	 * fails the test; the class is compared exactly, so a subclass of the expected exception also
	 * fails.
	 */
	private static void assertRefused(Class<? extends Exception> expected, Runnable construction)
	{
		try
		{
			construction.run();
			fail("accepted");
		}
		catch (Exception e)
		{
			assertEquals(expected, e.getClass());
		}
	}

	@Test
	public void messagesKeepTheirConstructionRules()
	{
		TreeSet<OCAFile> set = new TreeSet<OCAFile>(OCAFileComparator.instance());
		set.add(file("OLAS-ID", "A", "MJD-OBS", new BigDecimal("1")));
		TreeSet<OCAFile> empty = new TreeSet<OCAFile>(OCAFileComparator.instance());
		assertRefused(IllegalArgumentException.class, () -> new DOMessage(5, set, null, false));
		assertRefused(IllegalArgumentException.class, () -> new DOMessage(10, set, null, false));
		assertRefused(NullPointerException.class, () -> new DOMessage(8, null, null, false));
		assertRefused(IllegalArgumentException.class, () -> new DOMessage(8, empty, null, false));
		assertRefused(IllegalArgumentException.class, () -> new DOMessage(7, set, "", false));
		assertRefused(IllegalArgumentException.class, () -> new DOMessage(6, set, "T", false));
		assertRefused(IllegalArgumentException.class, () -> new DOMessage(7, set, "T", true));
		assertRefused(IllegalArgumentException.class, () -> new DOMessage(8, set, null, true));
		// Of the virtual cases above, only type 9 is accepted.
		DOMessage expiry = new DOMessage(9, set, null, true);
		set.add(file("OLAS-ID", "A", "MJD-OBS", new BigDecimal("2")));
		// Adding to the set after construction leaves the message's set at one file, so the
		// message does not hold the caller's set.
		assertTrue(expiry.isVirtual() && expiry.fileSet.size() == 1);
		assertRefused(IllegalStateException.class, () -> new DOMessage(set.first(), true).makeTemplateElement());
		assertRefused(UnsupportedOperationException.class, () -> new DOMessage(7, set, "T", false).makeTemplateElement());
		DOMessage single = new DOMessage(set.first(), false);
		single.makeTemplateElement();
		assertTrue(single.isTemplateElement() && single.getTemplateName() == null);
	}

	/**
	 * Feeds frames (TPL.START, TPL.EXPNO, TPL.NEXP; null: no template) one by one to the collator.
	 * @return for each template it closed, its TPL.START and size; then, per frame, whether it
	 * became a template element
	 */
	private static List<String> collate(Consumer<List<Message>> collator, Object[][] frames)
	{
		List<String> templates = new ArrayList<String>();
		String elements = "";
		for (int i = 0; i < frames.length; i++)
		{
			// A null entry gives a frame with no TPL keys; TPL.EXPNO and TPL.NEXP are stored as
			// BigInteger, and the casts need Integer entries.
			OCAFile frame = frames[i][0] == null
				? file("OLAS-ID", "UVES", "MJD-OBS", new BigDecimal(i + 1), "LINKNAME", i + ".link")
				: file("OLAS-ID", "UVES", "MJD-OBS", new BigDecimal(i + 1), "LINKNAME", i + ".link",
					"TPL.START", frames[i][0], "TPL.EXPNO", BigInteger.valueOf((Integer) frames[i][1]),
					"TPL.NEXP", BigInteger.valueOf((Integer) frames[i][2]));
			DOMessage message = new DOMessage(frame, false);
			List<Message> list = new ArrayList<Message>(Arrays.asList(message));
			collator.accept(list);
			// The collator may add messages to the list; type 7 entries are the templates it
			// closed on this call.
			for (Message m : list)
				if (m.getMessageType() == 7)
					templates.add(OCAFileWrappers.getValueString(((DOMessage) m).fileSet.first(), "TPL.START")
						+ ":" + ((DOMessage) m).fileSet.size());
			elements += message.isTemplateElement() ? "T" : "-";
		}
		templates.add(elements);
		return templates;
	}

	@Test
	public void standardRulesCollateAsTheHardCollatorClosingEarlyOnANewTplStart()
	{
		// Trace: B's new TPL.START closes A after two frames; B ends as a template of two; the
		// four C frames, despite a changed NEXP and a repeated EXPNO, form one template of four; D
		// is a template of one; E (EXPNO 3 of NEXP 2) and the frame without TPL keys stay single,
		// which gives TTTT-TTTTT-.
		Object[][] frames = {
			{ "A", 1, 3 }, { "A", 2, 3 },
			{ "B", 1, 2 }, { "B", 2, 2 },
			{ null },
			{ "C", 1, 2 }, { "C", 2, 3 }, { "C", 2, 2 }, { "C", 3, 3 },
			{ "D", 1, 1 },
			{ "E", 3, 2 } };
		List<String> expected = Arrays.asList("A:2", "B:2", "C:4", "D:1", "TTTT-TTTTT-");
		FrameSelector selector = DOInstrumentConfiguration.getDefaultFrameSelector("uves");
		assertEquals(expected, collate(new HardTemplateCollatorTask("hard", configuration, selector)::process, frames));
		// The soft collator with the standard rule set must give exactly the hard collator's
		// result.
		assertEquals(expected, collate(new SoftTemplateCollatorTask("soft", configuration, selector,
			configuration.getStandardTemplateRuleSet())::process, frames));
	}
}

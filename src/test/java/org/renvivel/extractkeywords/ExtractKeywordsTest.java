/*
 * Runs the keyword extractor end to end on FITS files and header listings built in a temporary
 * folder, and checks what each output mode stores. Each test writes its inputs with fits or hdr
 * and a properties file with config or dbConfig, then calls run, which builds EKConfiguration and
 * ExtractKeywords and returns the status of execute. File output is read back with lines, and
 * database rows are read with count against an H2 database that database creates. The last tests
 * call Keyword, TypedHeaderCard and KeywordsDAOBcp directly, and one test starts main in a child
 * JVM to see its exit status.
 */
package org.renvivel.extractkeywords;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.ImageHDU;
import nom.tam.fits.header.Compression;
import nom.tam.image.compression.hdu.CompressedImageHDU;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvivel.extractkeywords.dal.Keyword;
import org.renvivel.extractkeywords.dal.KeywordsDAO;
import org.renvivel.extractkeywords.dal.KeywordsDAOBcp;
import org.renvivel.extractkeywords.dal.KeywordsDAOSyb;
import org.renvivel.extractkeywords.dal.KeywordsDAOSybStaging;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.util.dal.DAOException;

/**
 * Runs Extract Keywords as main joins EKConfiguration and ExtractKeywords, on files made here, in
 * each output mode (H2 stands in for the Sybase server), and checks the rules the modes rest on.
 */
public class ExtractKeywordsTest
{
	/**
	 * A fresh folder for each test, so output directories and the database file always start
	 * empty.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Output file names and the dp time and instrument columns are derived from these ids: DP_B
	 * gives instrument INS and time 2011-05-06 07:08:09.100.
	 */
	private static final String DP_A = "INS.2010-01-02T03:04:05.678";
	private static final String DP_B = "INS.2011-05-06T07:08:09.100";

	/** Writes a FITS file: a primary image with ARCFILE (if given), and an image extension. */
	private File fits(File file, String arcfile) throws Exception
	{
		Fits f = new Fits();
		// A 2 by 3 int array gives a primary header of SIMPLE, BITPIX, NAXIS, NAXIS1, NAXIS2 and
		// EXTEND before the added cards, which is why ARCFILE lands at index 6 in the file-mode
		// test.
		BasicHDU<?> primary = Fits.makeHDU(new int[2][3]);
		// A null arcfile leaves ARCFILE out, for the case where such a file must fail.
		if (arcfile != null)
			primary.getHeader().addValue("ARCFILE", arcfile, "archive file");
		primary.getHeader().addValue("EXPTIME", 12.5, "exposure");
		primary.getHeader().addValue("DATE-OBS", "2010-01-02T03:04:05.6789", "date");
		f.addHDU(primary);
		BasicHDU<?> extension = Fits.makeHDU(new float[2][2]);
		extension.getHeader().addValue("EXTNAME", "CHIP1", "extension");
		f.addHDU(extension);
		f.write(file);
		f.close();
		return file;
	}

	/** Writes a header listing: the card lines, ending in END. */
	private File hdr(File file, String... cards) throws Exception
	{
		try (PrintWriter w = new PrintWriter(file))
		{
			for (String card : cards)
				w.println(card);
			// END is written last, so it takes the highest keyword index, as index 3 in b.hdr.
			w.println("END");
		}
		return file;
	}

	private File config(String... lines) throws Exception
	{
		File file = folder.newFile();
		Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}

	/** Does what main does, returning its status instead of ending the JVM. */
	private boolean run(File configFile, File input) throws Exception
	{
		EKConfiguration config = new EKConfiguration();
		// -i is passed only when an input is given, so a null input leaves the input unset for the
		// configuration-error case.
		config.initConfig(input == null ? new String[] {"-c", configFile.getPath()}
			: new String[] {"-c", configFile.getPath(), "-i", input.getPath()});
		ExtractKeywords ek = new ExtractKeywords(config.getKeywordsDAO(), config.getSupportedHdrExtensions(),
			config.getSupportedFitsExtensions(), config.mustUncompressHeaders(), config.getAllowDuplicatedKeywords());
		return ek.execute(config.getFileNames());
	}

	/** Creates the stand-in database from the shipped schema and returns its URL. */
	private String database() throws Exception
	{
		String url = "jdbc:h2:" + folder.getRoot() + "/ek";
		// The INIT script runs on this first connection and builds the tables from the schema; the
		// database lives in a file under the temporary folder, so later connections with the plain
		// URL see the same tables.
		DriverManager.getConnection(url + ";INIT=RUNSCRIPT FROM 'classpath:org/renvivel/extractkeywords/schema.sql'", "sa", "").close();
		return url;
	}

	private int count(String url, String table, String dpId) throws Exception
	{
		// The table name is concatenated because JDBC binds only values; the dp id is bound.
		try (Connection c = DriverManager.getConnection(url, "sa", "");
			PreparedStatement s = c.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE dp_id = ?"))
		{
			s.setString(1, dpId);
			ResultSet rs = s.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	private File dbConfig(String url, String mode) throws Exception
	{
		// Process id ek1 is the key that staging mode looks up in keywords_selection to find its
		// target table.
		return config("ek.output.mode=" + mode, "ek.database.url=" + url, "ek.database.username=sa",
			"ek.database.password=", "ek.database.table=keywords", "ek.database.selection.table=keywords_selection",
			"ek.database.process.id=ek1");
	}

	/** Returns columns from to to (0 dp time, 3 ext_id, 4 kw_ind, 5 kw_name ...) of each line, joined by |. */
	private List<String> lines(File out, String dpId, int from, int to) throws Exception
	{
		List<String> result = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(out, dpId).toPath()))
		{
			// The -1 limit keeps trailing empty fields, so empty columns such as a missing date
			// value still count toward from and to.
			String[] f = line.split("\t", -1);
			result.add(String.join("|", Arrays.copyOfRange(f, from, to)));
		}
		return result;
	}

	@Test
	public void fileModeWritesOneFilePerDpIdInHeaderOrderAndSkipsWrittenOnes() throws Exception
	{
		File in = folder.newFolder("in");
		File out = folder.newFolder("out");
		// A text file in the input folder yields no output: only three files appear below.
		folder.newFile("in/notes.txt");
		fits(new File(in, "a.fits"), DP_A + ".fits");
		hdr(new File(in, "b.hdr"), "SIMPLE  =                    T", "ARCFILE = '" + DP_B + ".fits'",
			"MJD-OBS =       55687.29733912 / MJD");
		// after b.hdr: a dp id without a timestamp has no instrument and time of its own
		hdr(new File(in, "c.hdr"), "SIMPLE  =                    T", "ARCFILE = 'PLAIN.fits'");
		File cfg = config("ek.output.mode=FILE", "ek.output.dir=" + out);

		assertTrue(run(cfg, in));
		// File.list has no set order, so the names are sorted before comparing.
		assertEquals(Arrays.asList(DP_A, DP_B, "PLAIN"), Arrays.asList(out.list()).stream().sorted().toList());
		// PLAIN has no timestamp, so its dp time and instrument columns, 0 and 1, are empty;
		// get(1) is its ARCFILE line.
		assertEquals("||PLAIN|0|1|ARCFILE", lines(out, "PLAIN", 0, 6).get(1));
		// Columns 3 to 11 hold extension, index, name, value, comment, type, numeric value, date
		// value and one more field.
		List<String> a = lines(out, DP_A, 3, 12);
		assertEquals("0|6|ARCFILE|" + DP_A + ".fits|archive file|C|||0", a.get(6));
		assertEquals("0|7|EXPTIME|12.5|exposure|F|12.5||0", a.get(7));
		// The date value is cut to milliseconds, not rounded: 05.6789 gives 05.678, not 05.679.
		assertEquals("0|8|DATE-OBS|2010-01-02T03:04:05.6789|date|T||2010-01-02 03:04:05.678|0", a.get(8));
		// Extension cards are numbered from 0 again, with ext_id 1; EXTNAME is the next-to-last
		// card, before END, so the primary's 10 cards plus the extension's 9 give the 19 rows of
		// the database tests.
		assertEquals("1|7|EXTNAME|CHIP1|extension|C|||0", a.get(a.size() - 2));
		// Each line of DP_B carries the time and instrument taken from its dp id.
		assertEquals(Arrays.asList("2011-05-06 07:08:09.100|INS|" + DP_B + "|0|0|SIMPLE",
			"2011-05-06 07:08:09.100|INS|" + DP_B + "|0|1|ARCFILE"), lines(out, DP_B, 0, 6).subList(0, 2));
		assertEquals(Arrays.asList("0|2|MJD-OBS|55687.29733912|MJD|F|55687.29733912||0", "0|3|END|||C|||0"),
			lines(out, DP_B, 3, 12).subList(2, 4));

		// Replacing DP_A's output with marker text shows that the second run skips a dp id whose
		// file already exists instead of rewriting it, and still reports success.
		Files.writeString(new File(out, DP_A).toPath(), "kept");
		assertTrue(run(cfg, in));
		assertEquals("kept", Files.readString(new File(out, DP_A).toPath()));
	}

	@Test
	public void dbModeStoresEachPackageOnceInTheKeywordTable() throws Exception
	{
		String url = database();
		File in = fits(folder.newFile("a.fits"), DP_A + ".fits");
		assertTrue(run(dbConfig(url, "DB"), in));
		// 19 rows: the 10 primary cards and 9 extension cards counted in the file-mode test.
		assertEquals(19, count(url, "keywords", DP_A));
		// A second run over the same package succeeds and leaves the count at 19, so the rows are
		// not added twice.
		assertTrue(run(dbConfig(url, "DB"), in));
		assertEquals(19, count(url, "keywords", DP_A));
	}

	@Test
	public void stagingModeWritesToTheTableTheSelectionTableNames() throws Exception
	{
		String url = database();
		File in = fits(folder.newFile("a.fits"), DP_A + ".fits");
		// no row for the process yet: the file fails
		assertFalse(run(dbConfig(url, "STAGING"), in));
		// Maps process ek1 to keywords_staging, the table the rows must then go to.
		try (Connection c = DriverManager.getConnection(url, "sa", "");
			PreparedStatement s = c.prepareStatement("INSERT INTO keywords_selection VALUES (?, ?)"))
		{
			s.setString(1, "ek1");
			s.setString(2, "keywords_staging");
			s.executeUpdate();
		}
		assertTrue(run(dbConfig(url, "STAGING"), in));
		assertEquals(19, count(url, "keywords_staging", DP_A));
		// Nothing reaches the main keyword table in staging mode.
		assertEquals(0, count(url, "keywords", DP_A));
	}

	@Test
	public void failedBatchIsRolledBackInBothDatabaseModes() throws Exception
	{
		String url = database();
		List<Keyword> keywords = new ArrayList<Keyword>();
		for (String card : new String[] {"OBJECT  = 'one'", "OBJECT2 = 'two'"})
		{
			Keyword kw = Keyword.fromCard(new TypedHeaderCard(card));
			kw.setDpId("DP1");
			kw.setDpTime(Timestamp.valueOf("2010-01-02 03:04:05.678"));
			keywords.add(kw); // both at index 0 of extension 0: the second row breaks the key
		}
		// The staging DAO finds its table through the selection row, which is inserted below
		// before insert is called.
		KeywordsDAOSybStaging staging = new KeywordsDAOSybStaging(url, "sa", "", "keywords_selection", "ek1");
		try (Connection c = DriverManager.getConnection(url, "sa", ""))
		{
			c.createStatement().execute("INSERT INTO keywords_selection VALUES ('ek1', 'keywords_staging')");
		}
		// Each DAO gets the same two rows; the second row breaks the key after the first went in,
		// so the zero counts below show that the first row was rolled back.
		for (KeywordsDAO dao : new KeywordsDAO[] {new KeywordsDAOSyb(url, "sa", "", "keywords"), staging})
		{
			try
			{
				dao.insert(keywords);
				// fail throws AssertionError, which the DAOException catch does not take, so a DAO
				// that returns normally fails the test.
				fail("a failed batch must raise DAOException");
			} catch (DAOException e)
			{
				// expected
			}
		}
		assertEquals(0, count(url, "keywords", "DP1"));
		assertEquals(0, count(url, "keywords_staging", "DP1"));
	}

	@Test
	public void uncompressHeaderStoresTheKeywordsOfTheUncompressedImage() throws Exception
	{
		// An 8 by 8 image is compressed with Rice as one 8 by 8 tile; the file then holds the
		// compressed table, whose header carries Z keywords.
		ImageHDU image = (ImageHDU) Fits.makeHDU(new int[8][8]);
		image.getHeader().addValue("ARCFILE", DP_A + ".fits", "archive file");
		CompressedImageHDU compressed = CompressedImageHDU.fromImageHDU(image, 8, 8);
		compressed.setCompressAlgorithm(Compression.ZCMPTYPE_RICE_1);
		compressed.compress();
		Fits f = new Fits();
		f.addHDU(compressed);
		File in = folder.newFile("c.fits");
		f.write(in);
		f.close();
		File out = folder.newFolder("out");

		// No output mode is set and files still appear in out; with uncompress on, the stored
		// cards are those of the rebuilt image header, indices 0 to 7 ending at END.
		assertTrue(run(config("ek.output.dir=" + out, "ek.uncompress.header=true"), in));
		assertEquals(Arrays.asList("0|0|SIMPLE|T", "0|1|BITPIX|32", "0|2|NAXIS|2", "0|3|NAXIS1|8", "0|4|NAXIS2|8",
			"0|5|EXTEND|T", "0|6|ARCFILE|" + DP_A + ".fits", "0|7|END|"), lines(out, DP_A, 3, 7));

		File raw = folder.newFolder("raw");
		// Without the option, the compressed table's own cards, such as ZIMAGE, ZSIMPLE, ZNAXIS1
		// and TFORM1, are stored as read.
		assertTrue(run(config("ek.output.dir=" + raw), in));
		assertTrue(lines(raw, DP_A, 5, 6).containsAll(Arrays.asList("ZIMAGE", "ZSIMPLE", "ZNAXIS1", "TFORM1")));
	}

	@Test
	public void duplicatedKeywordsFailTheFileUnlessAllowed() throws Exception
	{
		File in = hdr(folder.newFile("d.hdr"), "SIMPLE  =                    T", "ARCFILE = '" + DP_A + ".fits'", "OBJECT  = 'one'",
			"OBJECT  = 'two'");
		File out = folder.newFolder("out");
		// A refused duplicate fails the whole file, and nothing is written to out.
		assertFalse(run(config("ek.output.dir=" + out, "ek.allow.duplicated.keywords=false"), in));
		assertEquals(0, out.list().length);
		assertTrue(run(config("ek.output.dir=" + out, "ek.allow.duplicated.keywords=true"), in));
		// When duplicates are allowed, both OBJECT cards are kept in header order.
		assertEquals(Arrays.asList("SIMPLE", "ARCFILE", "OBJECT", "OBJECT", "END"), lines(out, DP_A, 5, 6));
	}

	@Test
	public void configurationErrorsStopTheRun() throws Exception
	{
		File in = fits(folder.newFile("a.fits"), DP_A + ".fits");
		File out = folder.newFolder("out");
		// neither -i nor ek.input.file: the input is NULL, so no files are found
		String[] noInput = {"ek.output.dir=" + out};
		// The cases are an unknown mode, file mode without an output directory, a FITS extension
		// setting of fz, and no input.
		String[][] cases = {
			{"ek.output.mode=TAPE", "ek.output.dir=" + out},
			{"ek.output.mode=FILE"},
			{"ek.output.dir=" + out, "ek.supported.fits.extensions=fz"},
			noInput};
		for (String[] c : cases)
		{
			try
			{
				// The reference comparison picks out the noInput row, the only case run without
				// -i.
				run(config(c), c == noInput ? null : in);
				// fail throws an AssertionError, an Error and not an Exception, so it passes the
				// catch below and fails the test.
				fail(String.join(",", c) + " must fail");
			} catch (Exception e)
			{
				// Every configuration error surfaces as an exception carrying this same message
				// text.
				assertTrue(e.getMessage(), e.getMessage().contains("unable to perform internal configuration"));
			}
		}
		// a file without ARCFILE fails on its own and writes nothing
		assertFalse(run(config("ek.output.dir=" + out), fits(folder.newFile("e.fits"), null)));
		assertEquals(0, out.list().length);
	}

	@Test
	public void mainEndsWithStatusMinusOneWithoutConfigurationFile() throws Exception
	{
		// Starts main in a child JVM with this test's class path and only -i, so the configuration
		// file is missing and main can end its own JVM without ending the test.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
			System.getProperty("java.class.path"), ExtractKeywords.class.getName(), "-i", folder.getRoot().getPath())
			.redirectErrorStream(true).start();
		// Output is read to its end before waitFor, so a full pipe cannot block the child; stderr
		// is merged into the same stream.
		String output = new String(p.getInputStream().readAllBytes());
		// An exit status of -1 is seen as 255, its low eight bits.
		assertEquals(255, p.waitFor());
		assertTrue(output, output.contains("no configuration file was specified"));
	}

	@Test
	public void keywordTypesAndValues() throws Exception
	{
		String[][] cases = {
			// card, type, numeric value, date value
			{"A       = '123'", "C", null, null}, {"A       = 255", "U", "255.0", null},
			{"A       = 256", "S", "256.0", null}, {"A       = -1", "S", "-1.0", null},
			{"A       = 70000", "I", "70000.0", null}, {"A       = 3000000000", "L", "3.0E+9", null},
			{"A       = 1.25E-3", "F", "0.00125", null}, {"A       = 0.1234567890123456", "P", "0.123456789012346", null},
			{"A       = 12345.1234567890123456", "P", "12345.123456789011", null},
			{"A       = 1.0E20", "R", null, null}, {"A       = 1000000000000000", "R", null, null},
			{"A       = F", "B", null, null},
			{"A       = '2001-02-03'", "T", null, "2001-02-03 00:00:00.0"}, {"A       = 'INF'", "C", null, null}};
		for (String[] c : cases)
		{
			Keyword kw = Keyword.fromCard(new TypedHeaderCard(c[0]));
			// Comparing each case row with one rebuilt from the keyword checks the type and both
			// values in one assertion, and the card text heads both arrays.
			assertArrayEquals(c[0], c, new String[] {c[0], kw.getType(),
				kw.getValueNumeric() == null ? null : kw.getValueNumeric().toString(),
				kw.getValueDateTime() == null ? null : kw.getValueDateTime().toString()});
		}
		// TypedHeaderCard holds commentary text as its comment, but Keyword stores that text as
		// the value and leaves the comment null.
		Keyword comment = Keyword.fromCard(new TypedHeaderCard("COMMENT some text"));
		assertEquals("some text", comment.getValue());
		assertNull(comment.getComment());
		// BigDecimal.equals also compares scale, so this checks that 12.5 keeps scale 1.
		assertEquals(new BigDecimal("12.5"), Keyword.fromCard(new TypedHeaderCard("A       = 12.5")).getValueNumeric());
	}

	@Test
	public void bcpRunsTheCommandOnTheTemporaryFileAndReportsItsFailure() throws Exception
	{
		File tmp = folder.newFolder("tmp");
		File copy = new File(folder.getRoot(), "copy");
		Keyword kw = Keyword.fromCard(new TypedHeaderCard("OBJECT  = 'one' / target"));
		kw.setDpId("DP1");
		kw.setDpTime(Timestamp.valueOf("2010-01-02 03:04:05.678"));
		List<Keyword> keywords = Arrays.asList(kw);

		// $FILE, $TABLE, $SRV and $USER in the command are replaced, and the copy's name,
		// copy-kw-SRV-me, shows each substitution.
		new KeywordsDAOBcp("cp $FILE " + copy + "-$TABLE-$SRV-$USER", "SRV", "me", "pw", "kw", tmp.getPath()).insert(keywords);
		// The temporary file holds one toString line per keyword.
		assertEquals(kw.toString() + "\n", Files.readString(new File(copy + "-kw-SRV-me").toPath()));
		// The temporary file is deleted after the command succeeds.
		assertEquals(0, tmp.list().length);
		try
		{
			// The command writes the substituted password to stderr and exits non-zero; the
			// assertion checks that p$1\w reaches the exception message with its dollar sign and
			// backslash unchanged.
			new KeywordsDAOBcp("echo '$PASSWORD' >&2; false", "SRV", "me", "p$1\\w", "kw", tmp.getPath()).insert(keywords);
			fail("a failing command must raise DAOException");
		} catch (DAOException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("stderr = [p$1\\w"));
		}
		// The temporary file is also deleted when the command fails.
		assertEquals(0, tmp.list().length);
	}
}

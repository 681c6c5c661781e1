/*
 * These tests run rule text through the whole chain: parse it into a tree, classify files by
 * setting meta cards, organize the inputs into association blocks, associate calibration files,
 * and write a reduction block file. Each test starts from a string, not a file. parse turns the
 * string into a parser tree. file builds an OCAFile from alternating key and value arguments. The
 * two association tests share associateScience, which runs organize and then associate on a fixed
 * set of science and calibration frames.
 */
package org.renvivel.oca.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvivel.oca.backend.ABVisitorException;
import org.renvivel.oca.backend.AssociationBlock;
import org.renvivel.oca.backend.RBFileWriter;
import org.renvivel.oca.fits.OCAFile;

/**
 * The rule engine as the Data Organiser uses it: parse a rule file, classify, organize,
 * associate, write the reduction blocks.
 */
public class RuleEngineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static ASTStart parse(String rules) throws ParseException {
		// The rule text is fed to the parser as UTF-8 bytes, and Start() returns the root of the
		// parsed tree.
		return new OcaParser(new ByteArrayInputStream(rules.getBytes(StandardCharsets.UTF_8))).Start();
	}

	/** A file with the given header cards (key, value, key, value, ...). */
	static OCAFile file(Object... cards) {
		OCAFile file = new OCAFile(new Hashtable<String, Object>());
		// Cards must come in pairs with a String key first. An odd count throws
		// ArrayIndexOutOfBoundsException on cards[i + 1], and a non-String key throws
		// ClassCastException.
		for (int i = 0; i < cards.length; i += 2) {
			file.setCard((String) cards[i], cards[i + 1]);
		}
		return file;
	}

	@Test
	public void errorsNameTheirRuleFilePosition() throws Exception {
		try {
			// Column 13 is the semicolon in "  DO.CATG = ;". The two spaces, the 7-character key,
			// a space, "=" and another space fill columns 1 to 12, so the error points where the
			// value was expected.
			parse("if DPR.TYPE == \"BIAS\" then {\n  DO.CATG = ;\n}");
			fail("parsed a definition without a value");
		} catch (ParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("line 2, column 13"));
		}
		OCAFile[] files = { file("DPR.TYPE", "BIAS") };
		try {
			// The first rule's condition names a card, T, that no file has, and no error is
			// expected from it. The error comes from the second line, at column 3 where its "if"
			// starts after two spaces, because DPR.TYPE holds a string, not a truth value.
			parse("if T then { A = 1; }\n  if DPR.TYPE then { DO.CATG = \"X\"; }").classify(files);
			fail("a string condition was accepted");
		} catch (InterpretationException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("[line 2, column 3] "));
		}
		// A failure inside an operator rule reaches the caller as an InterpretationException:
		try {
			// "(" is not a valid regular expression. Column 13 is the regexp operator: "if", a
			// space and the 8-character DPR.TYPE take columns 1 to 12.
			parse("if DPR.TYPE regexp \"(\" then { A = 1; }").classify(files);
			fail("a malformed pattern was accepted");
		} catch (InterpretationException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("[line 1, column 13] "));
		}
	}

	@Test
	public void classificationSetsMetaCardsThatLaterRulesSee() throws Exception {
		// Rules run in order, so the third rule sees the DO.CATG that the first rule set on the
		// bias file. "FLAT,LAMP" matches like 'FLAT%'. The science file matches no rule and gets
		// no meta cards.
		ASTStart rules = parse("# classification\n"
				+ "if DPR.TYPE == \"BIAS\" and EXPTIME == 0 then { DO.CATG = \"BIAS\"; }\n"
				+ "if DPR.TYPE like 'FLAT%' then { DO.CATG = \"FLAT\"; }\n"
				+ "if DO.CATG == \"BIAS\" then { DO.TAG = DO.CATG + \"_RAW\"; }\n");
		OCAFile bias = file("DPR.TYPE", "BIAS", "EXPTIME", 0);
		OCAFile flat = file("DPR.TYPE", "FLAT,LAMP", "EXPTIME", 5);
		OCAFile science = file("DPR.TYPE", "OBJECT", "EXPTIME", new BigDecimal("0.5"));
		OCAFile[] files = { bias, flat, science };

		// classify hands back the same array it was given, with the files changed in place.
		assertSame(files, rules.classify(files));
		assertEquals("BIAS", bias.getDoClass());
		assertEquals("BIAS_RAW", bias.getMetaCards().get("DO.TAG"));
		assertEquals("FLAT", flat.getDoClass());
		assertFalse(flat.getMetaCards().containsKey("DO.TAG"));
		assertTrue(science.getMetaCards().isEmpty());

		// These are the card keys read by the conditions, DO.CATG among them. The expected order
		// is sorted, not the order of first use (DPR.TYPE, EXPTIME, DO.CATG).
		assertArrayEquals(new String[] { "DO.CATG", "DPR.TYPE", "EXPTIME" }, rules.getRequestedData());
		// Only the keys that rules assign count here.
		assertEquals("[DO.CATG, DO.TAG]", rules.getMetaKeywordCorpus().toString());
	}

	@Test
	public void organizeGroupsByTwoKeywords() throws Exception {
		ASTStart rules = parse("select execute(BIAS_ACT) from inputFiles where DO.CATG == \"BIAS\" group by INS.MODE, DET.BINX;");
		OCAFile b1 = file("DO.CATG", "BIAS", "INS.MODE", "A", "DET.BINX", 1);
		OCAFile b2 = file("DO.CATG", "BIAS", "INS.MODE", "A", "DET.BINX", 2);
		OCAFile b3 = file("DO.CATG", "BIAS", "INS.MODE", "A", "DET.BINX", 1);
		OCAFile b4 = file("DO.CATG", "BIAS", "INS.MODE", "B", "DET.BINX", 1);
		OCAFile flat = file("DO.CATG", "FLAT", "INS.MODE", "A", "DET.BINX", 1);

		// The FLAT file fails the where clause. The four BIAS files fall into three (INS.MODE,
		// DET.BINX) groups: (A,1) holds b1 and b3, (A,2) holds b2, (B,1) holds b4. Inside a group
		// the files keep their input order.
		AssociationBlock[] abs = rules.organize(new OCAFile[] { b1, b2, flat, b3, b4 });

		assertEquals(3, abs.length);
		assertArrayEquals(new OCAFile[] { b1, b3 }, abs[0].getInputFiles());
		assertArrayEquals(new OCAFile[] { b2 }, abs[1].getInputFiles());
		assertArrayEquals(new OCAFile[] { b4 }, abs[2].getInputFiles());
		assertEquals("BIAS_ACT", abs[0].getAction());
	}

	/**
	 * minRet and maxRet bound how many files of each association type a block keeps. The FLAT
	 * select is tied to the input frame's own INS.MODE through inputFile.
	 */
	static final String SCIENCE_RULES = "select execute(SCI) from inputFiles where DO.CATG == \"SCIENCE\" group by INS.MODE;\n"
			+ "action SCI {\n"
			+ "  minRet = 1; maxRet = 2;\n"
			+ "  select file as MASTER_BIAS from calibFiles where DO.CATG == \"MASTER_BIAS\" order by MJD-OBS;\n"
			+ "  select file as FLAT from calibFiles where DO.CATG == \"FLAT\" and INS.MODE == inputFile.INS.MODE;\n"
			+ "  recipe sci_reduce \"--mode=fast\" 3;\n"
			+ "  product SCI_REDUCED { PRO.TECH = inputFile.INS.MODE; }\n"
			+ "}\n";

	static OCAFile frame(String name, String catg, String mode, String mjd) {
		return file("FILENAME", name, "DO.CATG", catg, "INS.MODE", mode, "MJD-OBS", new BigDecimal(mjd));
	}

	/** Two science frames, modes A and B; only mode A has a flat. */
	static AssociationBlock[] associateScience() throws Exception {
		ASTStart rules = parse(SCIENCE_RULES);
		OCAFile[] inputs = { frame("/raw/a.fits", "SCIENCE", "A", "100.0"), frame("/raw/b.fits", "SCIENCE", "B", "101.0") };
		for (int i = 0; i < inputs.length; i++) {
			// 8640 s of exposure move the modified MJD-OBS 0.05 days on:
			inputs[i].setCard("EXPTIME", 8640);
			// Frame i gets ARCFILE "INS.A.fits" or "INS.B.fits". The product name
			// INS.A_SCI_REDUCED.fits and the block name INS.A.ab checked later match this ARCFILE
			// without its ".fits".
			inputs[i].setCard("ARCFILE", "INS." + (char) ('A' + i) + ".fits");
			inputs[i].setCard("INSTRUME", "INS");
			inputs[i].setCard("OLAS-ID", "ins");
		}
		// Frame A sits at 100.05. The master bias distances from it are 0.01 (b10004), 0.05
		// (b10010), 0.08 (b9997) and 2.05 (b9800). With maxRet = 2 the first two are kept.
		// Measured from 100.0 instead, b9997 (0.03) would beat b10010 (0.10).
		OCAFile[] calibs = { frame("/cal/b9997.fits", "MASTER_BIAS", "A", "99.97"), frame("/cal/b10010.fits", "MASTER_BIAS", "A", "100.10"),
				frame("/cal/flatA.fits", "FLAT", "A", "100.0"), frame("/cal/b10004.fits", "MASTER_BIAS", "A", "100.04"),
				frame("/cal/b9800.fits", "MASTER_BIAS", "A", "98.0") };
		return rules.associate(rules.organize(inputs), inputs, calibs);
	}

	@Test
	public void associationKeepsClosestFilesAndInvalidatesIncompleteBlocks() throws Exception {
		AssociationBlock[] abs = associateScience();
		// There is one block per INS.MODE group, A first and then B.
		assertEquals(2, abs.length);
		AssociationBlock a = abs[0];
		assertTrue(a.isValid());
		// Closest to the modified MJD-OBS 100.05, not to MJD-OBS 100.0:
		OCAFile[] associated = a.getAssociatedFiles();
		assertEquals(3, associated.length);
		String[] expected = { "/cal/b10004.fits", "/cal/b10010.fits", "/cal/flatA.fits" };
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i], associated[i].getFilename());
			assertEquals(i < 2 ? "MASTER_BIAS" : "FLAT", associated[i].getAlias());
		}
		assertArrayEquals(new String[] { "MASTER_BIAS", "FLAT" }, a.getAssociationTypes());
		// All four master biases pass the select; only the association is cut down to maxRet.
		assertEquals(4, a.getSelectionBlockForType("MASTER_BIAS").getSelectedFiles().length);
		assertEquals("sci_reduce", a.getRecipe());
		// The quoted option and the number 3 after the recipe name both come back as string
		// parameters.
		assertArrayEquals(new String[] { "--mode=fast", "3" }, a.getRecipeParams());

		OCAFile[] products = a.getProductFiles();
		assertEquals(1, products.length);
		assertTrue(products[0].isVirtual());
		assertEquals("SCI_REDUCED", products[0].getProCatg());
		assertEquals("INS.A_SCI_REDUCED.fits", products[0].getPipefile());
		assertEquals("A", products[0].getKeywordValue("PRO.TECH"));
		assertEquals("ins", products[0].getKeywordValue("OLAS-ID"));
		// The product takes the input's unmodified MJD-OBS, 100.0, not the shifted 100.05.
		assertEquals(new BigDecimal("100.0"), products[0].getMjdObs());
		assertEquals("INS.A.ab", products[0].getKeywordValue("AB.NAME"));

		// Mode B has no flat, fewer than minRet:
		assertFalse(abs[1].isValid());
	}

	@Test
	public void reductionBlockFileListsTheBlock() throws Exception {
		AssociationBlock a = associateScience()[0];
		a.setProductDir("/products");
		File dir = tmp.newFolder("rb");
		// The writer names the file after the block's AB.NAME, INS.A.ab, inside the given
		// directory. Each line is a keyword and its values, in the order instrument, recipe,
		// product directory, inputs, associated files, products.
		new RBFileWriter(dir.getPath()).visit(a);
		assertEquals("INSTRUMENT INS\n"
				+ "RECIPE sci_reduce --mode=fast 3\n"
				+ "PRODUCT_DIR /products\n"
				+ "INPUT /raw/a.fits SCIENCE\n"
				+ "ASSOCIATED /cal/b10004.fits MASTER_BIAS\n"
				+ "ASSOCIATED /cal/b10010.fits MASTER_BIAS\n"
				+ "ASSOCIATED /cal/flatA.fits FLAT\n"
				+ "PRODUCT INS.A_SCI_REDUCED.fits SCI_REDUCED\n", new String(Files.readAllBytes(new File(dir, "INS.A.ab").toPath()), StandardCharsets.UTF_8));
		try {
			// Writing into a directory that does not exist ends in an ABVisitorException, not a
			// silent skip.
			new RBFileWriter(new File(dir, "missing").getPath()).visit(a);
			fail("wrote into a missing directory");
		} catch (ABVisitorException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("could not be written"));
		}
	}
}

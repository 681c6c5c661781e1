package org.renvivel.dataorganiser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;

/**
 * Test input of the Data Organiser tests: FITS frames, the folder layout with rule files, and
 * Data Organiser runs in a child JVM.
 */
class DOTestData
{
	/** Reduction rules of every test instrument. */
	static final String RULES =
		"if DPR.CATG == \"SCIENCE\" then { DO.CATG = \"SCIENCE\"; }\n"
		+ "if DPR.CATG == \"BIAS\" then { DO.CATG = \"BIAS\"; }\n"
		+ "if PRO.CATG == \"MASTER_BIAS\" then { DO.CATG = \"MASTER_BIAS\"; }\n"
		+ "select execute(SCI) from inputFiles where DO.CATG == \"SCIENCE\" and SIG.TEMPLATE == 0;\n"
		+ "select execute(TPL) from inputFiles where DO.CATG == \"SCIENCE\" and SIG.TEMPLATE == 1;\n"
		+ "select execute(BIAS) from inputFiles where DO.CATG == \"BIAS\" and SIG.FRAME == 0;\n"
		+ "action SCI { select file as MASTER_BIAS from calibFiles where DO.CATG == \"MASTER_BIAS\";\n"
		+ "  recipe sci; product SCI_REDUCED { PRO.CATG = \"SCI_REDUCED\"; } }\n"
		+ "action TPL { recipe tpl; }\n"
		+ "action BIAS { recipe bias; product MASTER_BIAS { PRO.CATG = \"MASTER_BIAS\"; } }\n";

	/**
	 * Writes a frame of the instrument (OLAS-ID and INSTRUME) with the given MJD-OBS and
	 * further key/value pairs (dotted keys become HIERARCH ESO keys); its ARCFILE is the file name,
	 * so its reduction block is named after the file.
	 */
	static File frame(File file, String instrument, double mjd, Object... more) throws Exception
	{
		// This is a process-wide nom.tam.fits switch, and it must be on before the dotted keys
		// below are added as HIERARCH cards. It stays on for every later frame written in this
		// JVM.
		FitsFactory.setUseHierarch(true);
		BasicHDU<?> hdu = Fits.makeHDU(new short[1][1]);
		Header h = hdu.getHeader();
		h.addValue("OLAS-ID", instrument, "");
		h.addValue("INSTRUME", instrument, "");
		h.addValue("MJD-OBS", mjd, "");
		h.addValue("ARCFILE", file.getName(), "");
		h.addValue("EXPTIME", 10.0, "");
		// more holds key/value pairs. An odd length throws ArrayIndexOutOfBoundsException at
		// more[i + 1].
		for (int i = 0; i < more.length; i += 2)
		{
			String key = (String) more[i];
			// For example, "DPR.CATG" is written as "HIERARCH.ESO.DPR.CATG", while "ARCFILE" stays
			// a plain card.
			key = key.contains(".") ? "HIERARCH.ESO." + key : key;
			Object v = more[i + 1];
			// Integers are widened to long to reach the long overload. Any value that is not an
			// Integer, Double or Boolean is cast to String, so a Long throws ClassCastException.
			if (v instanceof Integer)
				h.addValue(key, ((Integer) v).longValue(), "");
			else if (v instanceof Double)
				h.addValue(key, (Double) v, "");
			else if (v instanceof Boolean)
				h.addValue(key, (Boolean) v, "");
			else
				h.addValue(key, (String) v, "");
		}
		// Frames go to folders that layout does not make, such as store and calib/<instrument>.
		file.getParentFile().mkdirs();
		try (Fits fits = new Fits())
		{
			fits.addHDU(hdu);
			fits.write(file);
		}
		return file;
	}

	/** Writes a frame into root/store and its .link symbolic link into root/raw. */
	static void link(File root, String name, String instrument, double mjd, Object... more) throws Exception
	{
		File target = frame(new File(root, "store/" + name + ".fits"), instrument, mjd, more);
		// The link is made only after its frame is written, so a daemon reading raw never meets a
		// link to a file that is not there yet. raw must exist and the link must not exist
		// already.
		Files.createSymbolicLink(new File(root, "raw/" + name + ".link").toPath(), target.toPath());
	}

	/** Makes raw, rb, products, config and calib/<instrument>/rules/<instrument>.oca under root. */
	static File layout(File root, String... instruments) throws Exception
	{
		for (String dir : new String[] { "raw", "rb", "products", "config" })
			new File(root, dir).mkdirs();
		for (String instrument : instruments)
			write(new File(root, "calib/" + instrument + "/rules/" + instrument + ".oca"), RULES);
		return root;
	}

	static void write(File file, String text) throws Exception
	{
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
	}

	/** @return the directory options of the layout under root followed by more */
	static String[] args(File root, String... more)
	{
		List<String> args = new ArrayList<String>();
		// Each option is followed by its folder under root. calib exists only if layout was given
		// an instrument.
		String[][] dirs = { { "-r", "raw" }, { "-c", "calib" }, { "-b", "rb" }, { "-o", "products" }, { "-g", "config" } };
		for (String[] dir : dirs)
			args.addAll(Arrays.asList(dir[0], new File(root, dir[1]).getPath()));
		args.addAll(Arrays.asList(more));
		return args.toArray(new String[args.size()]);
	}

	/** Starts DataOrganiser.main in a child JVM in dir, its output going to dir/do.log. */
	static Process start(File dir, String... args) throws Exception
	{
		// The child runs the same java binary and class path, so it loads these test and main
		// classes.
		List<String> command = new ArrayList<String>(Arrays.asList(
			new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), DataOrganiser.class.getName()));
		command.addAll(Arrays.asList(args));
		// Redirecting to the file truncates it, so do.log only ever holds the last child started
		// in dir.
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
			.redirectOutput(new File(dir, "do.log")).start();
	}

	/** @return the output of the last child JVM started in dir */
	static String log(File dir) throws Exception
	{
		return new String(Files.readAllBytes(new File(dir, "do.log").toPath()), StandardCharsets.UTF_8);
	}

	/** Waits up to 30 s until the condition holds. */
	static boolean until(Callable<Boolean> condition) throws Exception
	{
		// 300 polls at 100 ms each give the 30 s. An exception from the condition ends the wait at
		// once.
		for (int i = 0; i < 300; i++)
		{
			if (condition.call())
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	/** @return the sorted names in dir */
	static List<String> names(File dir)
	{
		// list returns null for a missing directory, and sort then throws NullPointerException.
		String[] names = dir.list();
		Arrays.sort(names);
		return Arrays.asList(names);
	}
}

package com.siemens.icn.hipath.loader.languages;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class ConsistencyCheckTest {

	/**
	 * Runs the check in a loader that finds the test's languages table (adding fr_FR, whose texts
	 * lack keys) before the project's texts.
	 */
	@Test
	public void namesTheGermanKeysThatALanguageLacks() throws Exception {
		URL[] path = {getClass().getResource("/consistency/"),
				ConsistencyCheck.class.getProtectionDomain().getCodeSource().getLocation()};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try (URLClassLoader loader = new URLClassLoader(path, null)) {
			loader.loadClass(ConsistencyCheck.class.getName()).getMethod("main", String[].class)
					.invoke(null, (Object) new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String report = out.toString("UTF-8");
		String english = section(report, "en_US");
		String french = section(report, "fr_FR");
		assertFalse(report, english.contains("Missing"));
		assertTrue(report, french.contains("Missing: http.404\n"));
		assertTrue(report, french.contains("Missing: errorReportValve.errorReport\n"));
		assertFalse(report, french.contains("Missing: errorReportValve.productName\n"));
	}

	/** The lines that the check prints for one locale; the order of the locales may vary. */
	private static String section(String report, String locale) {
		int start = report.indexOf("Checking: " + locale);
		int end = report.indexOf("Checking: ", start + 1);
		return report.substring(start, end < 0 ? report.length() : end);
	}
}

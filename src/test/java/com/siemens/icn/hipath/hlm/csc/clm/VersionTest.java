/*
 * Captures what Version.main prints for each version flag and compares stdout and stderr
 * separately.
 */
package com.siemens.icn.hipath.hlm.csc.clm;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest {

	/** Runs Version with args and gives what it printed, as "out|err". */
	static String run(String... args) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		PrintStream stderr = System.err;
		// Both streams are swapped for buffers and restored in finally, so a main that throws
		// still leaves the console in place for later tests.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		System.setErr(new PrintStream(err, true, "UTF-8"));
		try {
			Version.main(args);
		} finally {
			System.setOut(stdout);
			System.setErr(stderr);
		}
		// Line separators become \n so the expected strings hold on any platform; for example
		// run() gives "|V1 R8.0.0\n", meaning empty stdout and the version on stderr.
		return (out.toString("UTF-8") + "|" + err.toString("UTF-8")).replace(System.lineSeparator(), "\n");
	}

	@Test
	public void eachFlagPrintsItsVersion() throws Exception {
		// With no flag, -v or an unknown flag the text goes to stderr; the other flags print to
		// stdout.
		assertEquals("|V1 R8.0.0\n", run());
		assertEquals("|TB-CLM.36.065\n", run("-v"));
		assertEquals("TB-CLM.36.065\n|", run("-vo"));
		assertEquals("TB-CLM.P1.065\n|", run("-vclp"));
		assertEquals("1.8.0.0\n|", run("-msivo"));
		assertEquals("1.8.0.0\n|", run("-vrpmversion"));
		assertEquals("0001\n|", run("-vrpmrelease"));
		assertEquals("V1 R8.0.0\n|", run("-vdisplay"));
		assertEquals("|V1 R8.0.0\n", run("-unknown"));
	}
}

/*
 * Exercises Debug's tracing: messages filtered by the instance level, XML trace files that rotate
 * after the stored entry count, an in-memory list capped at 50, levels kept across instances, and
 * concurrent XML output. Debug starts only once per JVM, so layOutStoredSettings must lay out the
 * settings file and trace base before any Debug exists. Each test uses its own creator class so
 * that files and kept settings stay apart.
 */
package com.siemens.icn.hipath.hlm.csc.clm.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Debug's static start runs once per JVM: the stored settings (200 entries per trace file) and a
 * trace base with a level kept ten runs ago are laid out before it.
 */
public class DebugTest {

	/**
	 * Each marker class is a distinct creator, so trace file names and kept settings do not
	 * collide between tests.
	 */
	static class Job {}
	static class Rotating {}
	static class Kept {}
	static class KeptEarlier {}

	private static File traceBase;

	@BeforeClass
	public static void layOutStoredSettings() throws Exception {
		// PersistentData reads this file from the working directory, and its 200 entries per trace
		// file set the rotation point tested below.
		Files.write(new File("PersistentData.properties").toPath(),
				"traceEntries=200\n".getBytes(StandardCharsets.ISO_8859_1));
		traceBase = new File(System.getProperty("java.io.tmpdir"), "web_comp_trace");
		// Clearing the trace base first keeps files from earlier runs out of traceFile's search.
		delete(traceBase);
		File config = new File(traceBase, "config");
		config.mkdirs();
		Files.write(new File(config, KeptEarlier.class.getName() + ".properties").toPath(),
				"level=2\nbeVisible=true\nbeVerbose=true\n".getBytes(StandardCharsets.ISO_8859_1));
		// Backdating config by an hour and adding ten newer run directories makes KeptEarlier's
		// level look ten runs old.
		config.setLastModified(System.currentTimeMillis() - 3600000);
		for (int run = 0; run < 10; run++)
			new File(traceBase, "date_" + run).mkdir();
	}

	private static void delete(File f) {
		// listFiles gives null for a plain file or a missing path, so the recursion stops there.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	/** The trace file number n of the Debug whose entries carry id. */
	private static String traceFile(String shortCreator, Debug debug, int n) throws Exception {
		// For example "DebugTest$Job" + id + ".1.xml"; every directory under the trace base is
		// searched, and "" comes back when none holds the file, so the asserts fail and show the
		// text.
		String name = shortCreator + debug.getMessageEntryAt(0).getID() + "." + n + ".xml";
		for (File run : traceBase.listFiles()) {
			File f = new File(run, name);
			if (f.isFile())
				return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
		}
		return "";
	}

	@Test
	public void messageWithinTheInstanceLevelIsKeptAndWrittenAsXml() throws Exception {
		Debug debug = new Debug(new Job(), Debug.TRC_LVL_COMPONENT);
		debug.msg("kept <&>", Debug.TRC_LVL_SYSTEM_CTRL);
		debug.msg("dropped", Debug.TRC_LVL_DATA);

		// The count includes entry 0, which exists before any msg call, plus the kept message; the
		// dropped one adds nothing.
		assertEquals(2, debug.sizeOfEntries());
		assertEquals("kept <&>", debug.getMessageEntryAt(1).getMessage());
		String xml = traceFile("DebugTest$Job", debug, 1);
		assertTrue(xml, xml.contains("<level>2</level>\n        <msg><![CDATA[kept <&>]]></msg>"));
		assertTrue(xml, xml.endsWith("</DebugEntryBlock>\n</DebugEntryList>\n"));
		assertFalse(xml, xml.contains("dropped"));
	}

	@Test
	public void traceFilesRotateAfterTheStoredNumberOfEntriesAndMemoryKeepsTheLast50() throws Exception {
		Debug debug = new Debug(new Rotating(), Debug.TRC_LVL_COMPONENT);
		for (int i = 1; i <= 200; i++)
			debug.msg("m" + i, Debug.TRC_LVL_EXCEPTION);

		String first = traceFile("DebugTest$Rotating", debug, 1);
		String second = traceFile("DebugTest$Rotating", debug, 2);
		assertTrue(first.contains("<entryNo>199</entryNo>"));
		assertFalse(first.contains("<entryNo>200</entryNo>"));
		assertTrue(second, second.contains("<entryNo>200</entryNo>"));

		// Only the last 50 entries stay in memory: out of 200 messages that leaves m151 as the
		// oldest, and entry 0 is gone as well.
		assertEquals(50, debug.sizeOfEntries());
		assertEquals("m151", debug.getMessageEntryAt(0).getMessage());
		assertEquals("m200", debug.getMessageEntryAt(49).getMessage());
	}

	@Test
	public void aKeptLevelWinsOverTheConstructorsLevelAlsoAfterTenRuns() throws Exception {
		new Debug(new Kept(), Debug.TRC_LVL_MANY_DETAILS).setTraceLevel(Debug.TRC_LVL_SYSTEM_CTRL);

		// The level set on the first Kept instance applies to this one despite its constructor
		// level.
		Debug next = new Debug(new Kept(), Debug.TRC_LVL_MANY_DETAILS);
		next.msg("above the kept level", Debug.TRC_LVL_COMPONENT);
		next.msg("within the kept level", Debug.TRC_LVL_SYSTEM_CTRL);
		assertEquals(2, next.sizeOfEntries());
		assertEquals("within the kept level", next.getMessageEntryAt(1).getMessage());

		Debug earlier = new Debug(new KeptEarlier(), Debug.TRC_LVL_MANY_DETAILS);
		earlier.msg("above the level kept ten runs ago", Debug.TRC_LVL_COMPONENT);
		// Only entry 0 remains, because KeptEarlier's level 2 from setup still drops the COMPONENT
		// message.
		assertEquals(1, earlier.sizeOfEntries());
	}

	@Test
	public void twoInstancesWriteTheirEntryDatesCorrectlyAtTheSameTime() throws Exception {
		Debug first = new Debug(new Job(), Debug.TRC_LVL_COMPONENT);
		// Sleeping over a second makes the two entries' dates differ in their seconds, so an
		// output carrying the other instance's date counts as wrong.
		Thread.sleep(1100);
		Debug second = new Debug(new Job(), Debug.TRC_LVL_COMPONENT);
		AtomicInteger wrong = new AtomicInteger();
		Thread[] writers = new Thread[4];
		for (int t = 0; t < writers.length; t++) {
			Debug.Entry entry = (t % 2 == 0 ? first : second).getMessageEntryAt(0);
			// Each thread's expected date is formatted here, with its own formatter, before that
			// thread starts.
			String date = "<date>" + new SimpleDateFormat("dd.MM.yyyy 'at' HH:mm:ss")
					.format(entry.getTimeStamp()) + "</date>";
			writers[t] = new Thread(() -> {
				for (int i = 0; i < 20000; i++)
					if (!entry.toXML().contains(date))
						wrong.incrementAndGet();
			});
			writers[t].start();
		}
		for (Thread writer : writers)
			writer.join();
		assertEquals(0, wrong.get());
	}
}

package com.siemens.icn.hipath.hlm.csc.clm.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Debug's static start runs once per JVM: the stored settings (200 entries per trace file) and a
 * trace base without kept settings are laid out before it.
 */
public class DebugTest {

	static class Job {}
	static class Rotating {}
	static class Kept {}

	private static File traceBase;

	@BeforeClass
	public static void layOutStoredSettings() throws Exception {
		Files.write(new File("PersistentData.properties").toPath(),
				"traceEntries=200\n".getBytes(StandardCharsets.ISO_8859_1));
		traceBase = new File(System.getProperty("java.io.tmpdir"), "web_comp_trace");
		delete(traceBase);
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	/** The trace file number n of the Debug whose entries carry id. */
	private static String traceFile(String shortCreator, Debug debug, int n) throws Exception {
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

		assertEquals(50, debug.sizeOfEntries());
		assertEquals("m151", debug.getMessageEntryAt(0).getMessage());
		assertEquals("m200", debug.getMessageEntryAt(49).getMessage());
	}

	@Test
	public void aKeptLevelWinsOverTheConstructorsLevel() throws Exception {
		new Debug(new Kept(), Debug.TRC_LVL_MANY_DETAILS).setTraceLevel(Debug.TRC_LVL_SYSTEM_CTRL);

		Debug next = new Debug(new Kept(), Debug.TRC_LVL_MANY_DETAILS);
		next.msg("above the kept level", Debug.TRC_LVL_COMPONENT);
		next.msg("within the kept level", Debug.TRC_LVL_SYSTEM_CTRL);
		assertEquals(2, next.sizeOfEntries());
		assertEquals("within the kept level", next.getMessageEntryAt(1).getMessage());
	}
}

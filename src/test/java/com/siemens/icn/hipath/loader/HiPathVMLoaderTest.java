/*
 * Checks that HiPathVMLoader.main loads the named class through itself and calls its main with the
 * remaining arguments, and that an empty argument list is refused with USAGE.
 */
package com.siemens.icn.hipath.loader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HiPathVMLoaderTest {

	public static class Launched {
		public static void main(String[] args) {
			// Records the simple class name of the loader that loaded Launched, so the test can
			// see which loader ran it.
			System.setProperty("launched", Launched.class.getClassLoader().getClass().getSimpleName()
					+ " " + String.join(",", args));
		}
	}

	@Test
	public void launchesTheMainClassThroughItselfWithItsArguments() {
		HiPathVMLoader.TRACE = true;
		HiPathVMLoader.main(new String[] {Launched.class.getName(), "a", "b"});
		assertEquals("HiPathVMLoader a,b", System.getProperty("launched"));
	}

	@Test
	public void withoutArgumentsItNamesTheUsage() {
		try {
			HiPathVMLoader.main(new String[0]);
		} catch (IllegalArgumentException e) {
			assertEquals(HiPathVMLoader.USAGE, e.getMessage());
			return;
		}
		throw new AssertionError("no usage error");
	}
}

/*
 * Checks that CLP arguments given to Version reach ConManMain in constructor order, as shown by
 * the line that ConManMain.go prints.
 */
package com.siemens.icn.hipath.hlm.csc.clm;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/** Version parses CLP once per JVM (WorkIndex is static), so this class holds that one run. */
public class VersionClpTest {

	/**
	 * Port 0 lets the system pick an unused loopback port, which is released again on return.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	@Test
	public void clpValuesReachConManInOrderWithTimeoutsInMilliseconds() throws Exception {
		int port1 = freePort();
		int port2 = freePort();
		// The test expects PORT1 to still match, the misspelled conections1 and timeout1=abc to
		// leave 8 and 180000, and timeout2=20 seconds to print as 20000.
		String printed = VersionTest.run("CLP", "PORT1=" + port1, "conections1=3", "timeout1=abc",
				"port2=" + port2, "connections2=4", "timeout2=20");
		assertTrue(printed, printed.contains("port1=" + port1 + " connections1=8 timeout1=180000 port2=" + port2
				+ " connections2=4 timeout2=20000\n"));
	}
}

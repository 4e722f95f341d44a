/*
 * STAND-IN: the licence server's connection manager is not part of this project and is not
 * rebuilt here. This plain stand-in only lets the CLP start run: it prints the values it was
 * given, listens on both ports of this machine and refuses every connection.
 */
package com.siemens.icn.hipath.hlm.csc.clm.clp.connection;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ConManMain {

	private final int[] values;

	public ConManMain(int port1, int connections1, int timeout1,
			int port2, int connections2, int timeout2) {
		values = new int[] {port1, connections1, timeout1, port2, connections2, timeout2};
	}

	/** Opens both listeners and returns; their threads keep the program running. */
	public void go() {
		System.out.println("ConManMain stand-in: port1=" + values[0] + " connections1=" + values[1]
				+ " timeout1=" + values[2] + " port2=" + values[3] + " connections2=" + values[4]
				+ " timeout2=" + values[5]);
		listen(values[0], values[1]);
		listen(values[3], values[4]);
	}

	private void listen(int port, int backlog) {
		final ServerSocket server;
		try {
			server = new ServerSocket(port, backlog, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			System.err.println("ConManMain stand-in: cannot listen on port " + port + ": " + e);
			return;
		}
		System.out.println("ConManMain stand-in: listening on " + server.getLocalSocketAddress());
		new Thread("ConManMain-" + port) {
			public void run() {
				while (true) {
					try (Socket s = server.accept()) {
						OutputStream out = s.getOutputStream();
						out.write("REFUSED: licence server stand-in\n".getBytes("US-ASCII"));
						out.flush();
					} catch (IOException e) {
						System.err.println("ConManMain stand-in: " + e);
					}
				}
			}
		}.start();
	}
}

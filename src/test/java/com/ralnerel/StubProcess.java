package com.ralnerel;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts a stand-in from stubs/ as its README command does (java stubs/Name.java args...) and waits
 * until it listens on the given port on 127.0.0.1. A port already taken (say by a stand-in started by
 * hand) fails at once, since the tests read what their own stand-in logs.
 */
public class StubProcess implements AutoCloseable {
	private Process process;

	public StubProcess(String stubFile, int port, String... args) throws Exception {
		if (listening(port))
			throw new IllegalStateException("port " + port + " on 127.0.0.1 is taken: stop the " + stubFile
					+ " started by hand before running the tests");
		List<String> cmd = new ArrayList<String>();
		// The java of the JVM running the tests launches the single-file source.
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("stubs/" + stubFile);
		for (String a : args)
			cmd.add(a);
		process = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(new File("logs/" + stubFile + ".out")).start();
		// Waits at most 200 × 100 ms, about 20 s. If the port never opens, the constructor still
		// returns and the test fails later.
		for (int i = 0; i < 200 && !listening(port); i++) {
			if (!process.isAlive())
				throw new IllegalStateException(stubFile + " exited, see logs/" + stubFile + ".out");
			Thread.sleep(100);
		}
	}

	private static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void close() {
		if (process != null) {
			process.destroy();
			try {
				// Waiting for exit lets the next test find the port free.
				process.waitFor();
			} catch (InterruptedException e) {
			}
		}
	}
}

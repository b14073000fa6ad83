/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools.eyes;

public class StdoutLogHandler {
	private final boolean verbose;

	public StdoutLogHandler(boolean verbose) {
		this.verbose = verbose;
	}

	void log(String message) {
		if (verbose) System.out.println("[eyes] " + message);
	}
}

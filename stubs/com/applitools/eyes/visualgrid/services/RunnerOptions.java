/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools.eyes.visualgrid.services;

public class RunnerOptions {
	int testConcurrency = 1;

	public RunnerOptions testConcurrency(int testConcurrency) {
		this.testConcurrency = testConcurrency;
		return this;
	}
}

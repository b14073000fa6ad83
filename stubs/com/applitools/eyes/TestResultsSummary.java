/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools.eyes;

public class TestResultsSummary {
	private final TestResultContainer[] results;

	TestResultsSummary(TestResultContainer[] results) {
		this.results = results;
	}

	public TestResultContainer[] getAllResults() {
		return results;
	}
}

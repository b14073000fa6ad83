/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools.eyes;

public class TestResultContainer {
	private final TestResults testResults;

	TestResultContainer(TestResults testResults) {
		this.testResults = testResults;
	}

	public TestResults getTestResults() {
		return testResults;
	}
}

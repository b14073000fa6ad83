/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools.eyes;

import java.util.ArrayList;
import java.util.List;

/** The runners keep the results of the tests that their Eyes closed. */
public abstract class EyesRunner {
	private final List<TestResults> results = new ArrayList<>();

	public synchronized void addResults(TestResults testResults) {
		results.add(testResults);
	}

	public synchronized TestResultsSummary getAllTestResults(boolean shouldThrowException) {
		TestResultContainer[] containers = new TestResultContainer[results.size()];
		for (int i = 0; i < containers.length; i++) {
			containers[i] = new TestResultContainer(results.get(i));
		}
		return new TestResultsSummary(containers);
	}
}

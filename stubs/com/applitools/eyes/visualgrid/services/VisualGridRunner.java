/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools.eyes.visualgrid.services;

import com.applitools.eyes.EyesRunner;
import com.applitools.eyes.ProxySettings;

/** Renders each configured browser with the local browser, one session per browser. */
public class VisualGridRunner extends EyesRunner {
	private final RunnerOptions options;
	private ProxySettings proxy;
	private boolean dontCloseBatches;

	public VisualGridRunner(RunnerOptions options) {
		this.options = options;
	}

	public void setProxy(ProxySettings proxy) {
		this.proxy = proxy;
	}

	public void setDontCloseBatches(boolean dontCloseBatches) {
		this.dontCloseBatches = dontCloseBatches;
	}
}

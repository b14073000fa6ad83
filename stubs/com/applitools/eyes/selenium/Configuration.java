/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools.eyes.selenium;

public class Configuration extends com.applitools.eyes.config.Configuration {
	public Configuration() {
	}

	public Configuration(com.applitools.eyes.config.Configuration other) {
		super(other);
	}
}

/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools.eyes.selenium;

public enum BrowserType {
	CHROME, FIREFOX, SAFARI, EDGE_CHROMIUM, IE_11
}

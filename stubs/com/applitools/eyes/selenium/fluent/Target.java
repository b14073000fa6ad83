/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools.eyes.selenium.fluent;

import org.openqa.selenium.WebElement;

public class Target {
	public static SeleniumCheckSettings window() {
		return new SeleniumCheckSettings(null, "window");
	}

	public static SeleniumCheckSettings region(WebElement element) {
		return new SeleniumCheckSettings(element, "region");
	}

	public static SeleniumCheckSettings frame(WebElement frame) {
		return new SeleniumCheckSettings(frame, "frame");
	}
}

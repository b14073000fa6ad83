/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools.eyes.config;

import com.applitools.eyes.AccessibilitySettings;
import com.applitools.eyes.RectangleSize;
import com.applitools.eyes.selenium.BrowserType;
import com.applitools.eyes.visualgrid.model.DeviceName;
import com.applitools.eyes.visualgrid.model.IosDeviceInfo;
import com.applitools.eyes.visualgrid.model.ScreenOrientation;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only the browser list, the browser-fetching flag and the accessibility settings; the SDK's
 * class holds many more settings.
 */
public class Configuration {
	private final List<Browser> browsers = new ArrayList<>();
	private boolean disableBrowserFetching;
	private AccessibilitySettings accessibilityValidation;

	public Configuration() {
	}

	public Configuration(Configuration other) {
		browsers.addAll(other.browsers);
		disableBrowserFetching = other.disableBrowserFetching;
		accessibilityValidation = other.accessibilityValidation;
	}

	public void setDisableBrowserFetching(boolean disableBrowserFetching) {
		this.disableBrowserFetching = disableBrowserFetching;
	}

	public void addBrowser(int width, int height, BrowserType browserType) {
		browsers.add(new Browser(browserType.toString(), new RectangleSize(width, height)));
	}

	public void addBrowser(IosDeviceInfo device) {
		browsers.add(new Browser(device.toString(), null));
	}

	public void addDeviceEmulation(DeviceName deviceName, ScreenOrientation orientation) {
		browsers.add(new Browser(deviceName + " " + orientation, null));
	}

	public void setAccessibilityValidation(AccessibilitySettings accessibilityValidation) {
		this.accessibilityValidation = accessibilityValidation;
	}

	public AccessibilitySettings getAccessibilityValidation() {
		return accessibilityValidation;
	}

	public List<Browser> getBrowsers() {
		return browsers;
	}

	/** A rendering target: a desktop browser has a size, a device is captured as the browser is. */
	public static class Browser {
		public final String name;
		public final RectangleSize size;

		Browser(String name, RectangleSize size) {
			this.name = name;
			this.size = size;
		}
	}
}

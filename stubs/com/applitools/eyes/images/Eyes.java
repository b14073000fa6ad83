/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools.eyes.images;

import com.applitools.eyes.EyesBase;
import com.applitools.eyes.RectangleSize;
import com.applitools.eyes.TestResults;
import com.applitools.eyes.config.Configuration;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import org.json.JSONObject;

/** Checks images that the caller hands in. */
public class Eyes extends EyesBase {
	private String sessionId;

	public Eyes() {
		configuration = new Configuration();
	}

	public void setServerUrl(URI serverUrl) {
		this.serverUrl = serverUrl.toString();
	}

	public Configuration getConfiguration() {
		return new Configuration(configuration);
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = new Configuration(configuration);
	}

	public void open(String appName, String testName, RectangleSize viewportSize) throws IOException {
		sessionId = openSession(appName, testName, viewportSize, null);
	}

	public boolean checkImage(BufferedImage image) throws IOException {
		return sendStep(sessionId, "", prepare(image, new ArrayList<>()), null, new ArrayList<>(), new ArrayList<>(), new JSONObject());
	}

	public boolean getIsOpen() {
		return sessionId != null;
	}

	/**
	 * shouldThrowException is ignored here; the SDK's close(true) throws when differences are
	 * found or the test is new.
	 */
	public TestResults close(boolean shouldThrowException) throws IOException {
		TestResults results = closeSession(sessionId, false);
		sessionId = null;
		return results;
	}
}

/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools.eyes;

import java.io.IOException;

import org.json.JSONObject;

public class TestResults {
	private final JSONObject results;
	private final EyesBase eyes;

	TestResults(JSONObject results, EyesBase eyes) {
		this.results = results;
		this.eyes = eyes;
	}

	public String getUrl() {
		return results.getString("url");
	}

	public ApiUrls getApiUrls() {
		return new ApiUrls();
	}

	public void delete() throws IOException {
		eyes.request("DELETE", results.getString("batchUrl") + "/" + results.getString("id"), null);
	}

	public class ApiUrls {
		public String getBatch() {
			return results.getString("batchUrl");
		}
	}
}

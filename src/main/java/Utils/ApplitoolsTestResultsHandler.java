/*
 * Parses the result URL of one test into server, batch and session once, then each download call
 * fetches that session's JSON from the server's sessions API with the view key and saves the step
 * images of one kind as PNG files. The three public download methods differ only in the JSON field
 * and the file prefix they pass, and every call fetches the session JSON again.
 */
package Utils;

import com.applitools.eyes.TestResults;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a test's results from the visual-testing server and downloads the images of its steps.
 * The server, batch and session are taken from the result URL: {server}/app/batches/{batch}/{session}.
 */
public class ApplitoolsTestResultsHandler {

	protected String serverURL;
	protected String batchID;
	protected String sessionID;
	protected String applitolsViewKey;

	public ApplitoolsTestResultsHandler(TestResults testResults, String viewKey) throws Exception {
		// Drops the query first, so for "S/app/batches/111/222?x=1" the split sees "111/222",
		// giving server "S", batch "111" and session "222"; a URL with nothing after the batch id
		// throws ArrayIndexOutOfBoundsException at ids[1].
		String url = testResults.getUrl().replaceAll("\\?.*", "");
		int batchesIndex = url.indexOf("/app/batches/");
		String[] ids = url.substring(batchesIndex + "/app/batches/".length()).split("/");
		this.serverURL = url.substring(0, batchesIndex);
		this.batchID = ids[0];
		this.sessionID = ids[1];
		this.applitolsViewKey = viewKey;
	}

	public void downloadBaselineImages(String location) throws Exception {
		downloadImages(location, "baselineImage", "Baseline");
	}

	public void downloadCurrentImages(String location) throws Exception {
		downloadImages(location, "currentImage", "Current");
	}

	public void downloadDiffs(String location) throws Exception {
		downloadImages(location, "diffImage", "Diff");
	}

	/**
	 * Saves the image of the given kind of every step that has one as
	 * {location}/{session}/{prefix}_step_{n}.png.
	 */
	private void downloadImages(String location, String kind, String prefix) throws Exception {
		File folder = new File(location, sessionID);
		folder.mkdirs();
		// One request returns every step of the session; the image links are read from it.
		JSONArray steps = new JSONObject(readUrl(getSessionUrl())).getJSONArray("steps");
		for (int i = 0; i < steps.length(); i++) {
			JSONObject step = steps.getJSONObject(i);
			// Steps without a field of this kind are skipped, so a run can save fewer files than
			// there are steps.
			if (step.has(kind)) {
				try (InputStream image = new URL(step.getString(kind)).openStream()) {
					// The number comes from the step's own "index" field, not the loop position,
					// and a file from an earlier run with the same name is overwritten.
					Files.copy(image, new File(folder, prefix + "_step_" + step.getInt("index") + ".png").toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private String getSessionUrl() {
		// With server S, batch 111, session 222 and key K this gives
		// "S/api/sessions/batches/111/222/?ApiKey=K&format=json".
		return String.format(serverURL + "/api/sessions/batches/%s/%s/?ApiKey=%s&format=json", this.batchID, this.sessionID, this.applitolsViewKey);
	}

	private String readUrl(String url) throws IOException {
		try (InputStream is = new URL(url).openStream()) {
			return readAll(new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)));
		}
	}

	protected String readAll(Reader rd) throws IOException {
		StringBuilder sb = new StringBuilder();
		int cp;
		// Reads one char at a time until read returns -1 at end of stream; readUrl has already
		// decoded the bytes as UTF-8.
		while ((cp = rd.read()) != -1) {
			sb.append((char) cp);
		}
		return sb.toString();
	}
}

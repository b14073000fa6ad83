/*
 * Closes a batch with one HTTP DELETE: the key is URL-encoded as UTF-8, so API URI B and key K
 * give "B/close?apiKey=K". A status of 400 or above is only printed with the batch id; nothing is
 * thrown.
 */
package Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Sends commands to the visual-testing server's REST API.
 */
public class CurlHandler {

	/**
	 * Closes a batch: DELETE {batch API URL}/close.
	 */
	public static void sendCloseBatchCommand(BatchClosureConig batchClosureConig) throws IOException {
		// String.valueOf turns a null key into the text "null" before encoding.
		String url = batchClosureConig.getApiBatchUri() + "/close?apiKey="
				+ URLEncoder.encode(String.valueOf(batchClosureConig.getApiKey()), StandardCharsets.UTF_8);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("DELETE");
		int responseCode = connection.getResponseCode();
		if (responseCode >= 400) {
			System.out.println("Batch " + batchClosureConig.getBatchId() + " could not be closed: HTTP " + responseCode);
		}
		connection.disconnect();
	}
}

/*
 * Downloads the JSON results of one Eyes test session and saves them to a file.
 * `downloadJsonResult` builds the session URL from the batch, session, server and view key held by
 * the superclass. It then fetches the body over HTTPS, creates the target folder if needed and
 * writes the text to "<name>.json".
 */
package Utils;

import com.applitools.eyes.TestResults;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;

import sun.security.ssl.SSLSocketFactoryImpl;

public class ASTRApplitoolsTestResultsHandler extends ApplitoolsTestResultsHandler{

	public ASTRApplitoolsTestResultsHandler(TestResults testResults, String viewkey)  throws Exception {
		super(testResults, viewkey);
	}

	public void downloadJsonResult(String location, String name) throws Exception {
		String testResultsUrl = getTestResultsUrl();
        String json = readJsonStringFromUrl(testResultsUrl);

        File folder = new File(location);
        if(!folder.exists()) {
            folder.mkdirs();
        }

        // The file is written as "<location>/<name>.json"; PrintWriter replaces any file already
        // there, and println adds a line separator after the JSON.
        String filePath = new File(folder.getAbsolutePath(), name + ".json").getAbsolutePath();
        PrintWriter writer = new PrintWriter(filePath, "UTF-8");
        writer.println(json);
        writer.close();
	}

    private String readJsonStringFromUrl(String url) throws Exception {
        // This sets the default socket factory for every later HttpsURLConnection in the process,
        // not just this request.
        HttpsURLConnection.setDefaultSSLSocketFactory(new SSLSocketFactoryImpl());
        InputStream is = new URL(url).openStream();
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            return readAll(rd);
        } finally {
            // Closing in finally releases the connection even when reading or decoding fails.
            is.close();
        }
    }
    
	public String getTestResultsUrl() {
        // For batch "b1", session "s1" and key "k" this gives serverURL +
        // "/api/sessions/batches/b1/s1/?ApiKey=k&format=json".
        return String.format(serverURL + "/api/sessions/batches/%s/%s/?ApiKey=%s&format=json", this.batchID, this.sessionID, this.applitolsViewKey);
    }
    

    
}

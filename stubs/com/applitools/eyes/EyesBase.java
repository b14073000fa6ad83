/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools.eyes;

import com.applitools.eyes.config.Configuration;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * The settings that both Eyes share, and their sessions on the visual-testing server: a session is
 * opened, gets one PNG per step and is closed or aborted.
 */
public abstract class EyesBase {
	protected String serverUrl;
	protected Configuration configuration;
	private String agentId;
	private String apiKey;
	private String hostOS = System.getProperty("os.name");
	private String hostApp;
	private String baselineEnvName;
	private String branchName;
	private String parentBranchName;
	private StdoutLogHandler logHandler;
	private ProxySettings proxy;
	private MatchLevel matchLevel = MatchLevel.STRICT;
	private FixedCutProvider imageCut;
	private double scaleRatio = 1;
	private boolean ignoreCaret;
	private int matchTimeout;
	private boolean saveFailedTests;
	private boolean saveNewTests = true;
	private BatchInfo batch;
	private final JSONObject properties = new JSONObject();

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public void setLogHandler(StdoutLogHandler logHandler) {
		this.logHandler = logHandler;
	}

	public void setProxy(ProxySettings proxy) {
		this.proxy = proxy;
	}

	public void setMatchLevel(MatchLevel matchLevel) {
		this.matchLevel = matchLevel;
	}

	public void setHostOS(String hostOS) {
		this.hostOS = hostOS;
	}

	public void setHostApp(String hostApp) {
		this.hostApp = hostApp;
	}

	public void setBaselineEnvName(String baselineEnvName) {
		this.baselineEnvName = baselineEnvName;
	}

	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	public void setParentBranchName(String parentBranchName) {
		this.parentBranchName = parentBranchName;
	}

	public void setMatchTimeout(int matchTimeout) {
		this.matchTimeout = matchTimeout;
	}

	public void setImageCut(FixedCutProvider imageCut) {
		this.imageCut = imageCut;
	}

	public void setScaleRatio(double scaleRatio) {
		this.scaleRatio = scaleRatio;
	}

	public void setIgnoreCaret(boolean ignoreCaret) {
		this.ignoreCaret = ignoreCaret;
	}

	public void setSaveFailedTests(boolean saveFailedTests) {
		this.saveFailedTests = saveFailedTests;
	}

	public void setSaveNewTests(boolean saveNewTests) {
		this.saveNewTests = saveNewTests;
	}

	public void setBatch(BatchInfo batch) {
		this.batch = batch;
	}

	public void addProperty(String name, String value) {
		properties.put(name, value);
	}

	protected String openSession(String appName, String testName, RectangleSize viewport, String device) throws IOException {
		BatchInfo sessionBatch = batch != null ? batch : new BatchInfo(testName);
		JSONObject environment = new JSONObject().put("hostOS", hostOS).put("hostApp", hostApp)
				.put("viewport", viewport == null ? "" : viewport.toString()).put("device", device)
				.put("baselineEnvName", baselineEnvName);
		JSONObject start = new JSONObject().put("appName", appName).put("testName", testName)
				.put("environment", environment).put("branchName", branchName).put("parentBranchName", parentBranchName)
				.put("batch", new JSONObject().put("id", sessionBatch.getId()).put("name", sessionBatch.getName())
						.put("notifyOnCompletion", sessionBatch.isNotifyOnCompletion()))
				.put("agentId", agentId).put("properties", properties).put("matchLevel", matchLevel)
				.put("saveNewTests", saveNewTests).put("saveFailedTests", saveFailedTests)
				.put("ignoreCaret", ignoreCaret).put("matchTimeout", matchTimeout)
				.put("accessibility", Objects.toString(configuration.getAccessibilityValidation(), null));
		// A null key sends no key at all, where the SDK falls back to the APPLITOOLS_API_KEY
		// environment variable.
		String query = apiKey == null ? "" : "?apiKey=" + URLEncoder.encode(apiKey, StandardCharsets.UTF_8);
		return request("POST", server() + "/api/sessions/running" + query, start.toString()).getString("id");
	}

	/** Cuts and scales a screenshot as configured, moving the regions with it. */
	protected BufferedImage prepare(BufferedImage image, List<Rectangle> regions) {
		if (imageCut != null) {
			image = imageCut.cut(image);
			regions.forEach(r -> r.translate(-imageCut.left, -imageCut.header));
		}
		if (scaleRatio != 1) {
			int width = (int) Math.round(image.getWidth() * scaleRatio), height = (int) Math.round(image.getHeight() * scaleRatio);
			BufferedImage scaled = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = scaled.createGraphics();
			graphics.drawImage(image, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
			graphics.dispose();
			image = scaled;
			regions.forEach(r -> r.setBounds((int) (r.x * scaleRatio), (int) (r.y * scaleRatio), (int) (r.width * scaleRatio), (int) (r.height * scaleRatio)));
		}
		return image;
	}

	/**
	 * One screenshot is uploaded and the server's answer returned; the SDK retries matching within
	 * the match timeout, which this stub only passes along when the session starts.
	 */
	protected boolean sendStep(String sessionId, String name, BufferedImage image, MatchLevel level,
			List<Rectangle> ignore, List<Rectangle> layout, JSONObject settings) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		String query = "?name=" + URLEncoder.encode(name == null ? "" : name, StandardCharsets.UTF_8)
				+ "&matchLevel=" + (level != null ? level : matchLevel) + "&ignore=" + regions(ignore) + "&layout=" + regions(layout)
				+ "&settings=" + URLEncoder.encode(settings.toString(), StandardCharsets.UTF_8);
		return request("POST", server() + "/api/sessions/running/" + sessionId + "/steps" + query, png.toByteArray())
				.getBoolean("asExpected");
	}

	protected TestResults closeSession(String sessionId, boolean aborted) throws IOException {
		String action = aborted ? "/abort" : "/close";
		return new TestResults(request("POST", server() + "/api/sessions/running/" + sessionId + action, null), this);
	}

	private static String regions(List<Rectangle> regions) {
		StringBuilder text = new StringBuilder();
		for (Rectangle r : regions) {
			text.append(text.length() == 0 ? "" : ";").append(r.x).append(',').append(r.y).append(',').append(r.width).append(',').append(r.height);
		}
		return text.toString();
	}

	/**
	 * Throws when neither a server setting nor APPLITOOLS_SERVER_URL is given, where the SDK falls
	 * back to its default public server.
	 */
	private String server() {
		String url = serverUrl != null ? serverUrl : System.getenv("APPLITOOLS_SERVER_URL");
		if (url == null || url.isEmpty()) {
			throw new IllegalStateException("No visual-testing server is set: give <server> in applitoolsConf.xml or the APPLITOOLS_SERVER_URL environment variable.");
		}
		return url.replaceAll("/+$", "");
	}

	JSONObject request(String method, String url, Object body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy == null ? Proxy.NO_PROXY : proxy.toProxy());
		if (proxy != null && proxy.authorization() != null) {
			connection.setRequestProperty("Proxy-Authorization", proxy.authorization());
		}
		connection.setRequestMethod(method);
		log("-> " + method + " " + url + (body instanceof String ? " " + body : ""));
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", body instanceof String ? "application/json" : "image/png");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8) : (byte[]) body);
			}
		}
		int code = connection.getResponseCode();
		InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
		String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		log("<- " + code + " " + answer);
		if (code >= 400) {
			throw new IOException("The visual-testing server refused " + method + " " + url.replaceAll("\\?.*", "") + ": " + answer);
		}
		return answer.isEmpty() ? new JSONObject() : new JSONObject(answer);
	}

	private void log(String message) {
		if (logHandler != null) logHandler.log(message);
	}
}

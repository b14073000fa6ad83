import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import standin.EyesServer;

/**
 * Runs the program as a user does, "java -jar" in a project folder, against pages served on
 * loopback and the visual-testing stand-in server.
 */
public class JobRunner {
	static final String HEADLESS = "<chromeOptions name=\"headless\"><argument>--headless</argument><argument>--no-sandbox</argument>"
			+ "<argument>--disable-gpu</argument><argument>--disable-background-networking</argument></chromeOptions>";
	static Path site;
	static int sitePort;
	static String eyesUrl;

	static synchronized void start() throws IOException {
		if (site != null) return;
		site = Files.createTempDirectory("site");
		HttpServer pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		pages.createContext("/", exchange -> {
			Path file = site.resolve(exchange.getRequestURI().getPath().substring(1));
			byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		pages.start();
		sitePort = pages.getAddress().getPort();
		eyesUrl = "http://localhost:" + EyesServer.start(0, Files.createTempDirectory("eyes").toFile()).getAddress().getPort();
	}

	/** Serves a page and gives its URL. */
	static String page(String name, String html) throws IOException {
		start();
		Files.writeString(site.resolve(name), html);
		return "http://localhost:" + sitePort + "/" + name;
	}

	/** A project folder with the headless chromeOptions and an applitoolsConf.xml pointing at the stand-in server. */
	static Path project(String settings) throws IOException {
		start();
		Path dir = Files.createTempDirectory("project");
		write(dir, "definitions.xml", "<definitions>" + HEADLESS + "</definitions>");
		write(dir, "applitoolsConf.xml", "<settings><apikey>KEY</apikey><server>" + eyesUrl + "</server>" + settings + "</settings>");
		return dir;
	}

	/** A job of one test on headless Chrome at 600x400. */
	static String job(String batch, String test, String configuration, String actions) {
		return "<job>\n<load>definitions.xml</load>\n<batch name=\"" + batch + "\" id=\"" + batch + "\">\n<test appname=\"app\" testname=\"" + test + "\">\n"
				+ "<configuration>\n<applitools>applitoolsConf.xml</applitools>\n<driver useChromeOptions=\"headless\">chrome</driver>\n"
				+ "<viewport width=\"600\" height=\"400\"/>\n" + configuration + "</configuration>\n<execute>\n" + actions + "\n</execute>\n</test>\n</batch>\n</job>";
	}

	static Path write(Path dir, String name, String text) throws IOException {
		return Files.writeString(dir.resolve(name), text);
	}

	/** Runs the jar in the folder with the given standard input and gives all it printed. */
	static String run(Path dir, String input, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList("java", "-jar", Paths.get(System.getProperty("astr.jar", "target/astr.jar")).toAbsolutePath().toString()));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
		builder.environment().remove("APPLITOOLS_SERVER_URL");
		Process process = builder.start();
		try (OutputStream in = process.getOutputStream()) {
			in.write(input.getBytes(StandardCharsets.UTF_8));
		}
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor(3, TimeUnit.MINUTES);
		return output;
	}

	/** The stand-in server's JSON at a path. */
	static JSONObject eyes(String path) throws IOException {
		try (InputStream in = new URL(eyesUrl + path).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The statuses of a batch's sessions, in order. */
	static List<String> statuses(String batchId) throws IOException {
		List<String> statuses = new ArrayList<>();
		eyes("/api/sessions/batches/" + batchId).getJSONArray("sessions").forEach(s -> statuses.add(((JSONObject) s).optString("status")));
		return statuses;
	}
}

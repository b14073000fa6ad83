/*
 * Stand-in for the visual-testing service, which cannot be reached here: a small HTTP server on a
 * loopback port that keeps baselines in a folder and compares the screenshots that the SDK
 * stand-in sends. Start it with: java -cp target/astr.jar standin.EyesServer <port> <folder>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class EyesServer {
	private static final int TOLERANCE = 24;
	private final File folder;
	/**
	 * Sessions and batches live only in this process's memory and are gone after a restart, while
	 * baselines in the folder remain; the real service keeps its results.
	 */
	private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
	private final Map<String, JSONObject> batches = new ConcurrentHashMap<>();

	public EyesServer(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 1 ? args[1] : "eyes-server");
		HttpServer server = start(Integer.parseInt(args[0]), folder);
		System.out.println("Visual-testing stand-in on http://localhost:" + server.getAddress().getPort()
				+ ", baselines in " + folder.getAbsolutePath());
	}

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		EyesServer eyesServer = new EyesServer(folder);
		server.createContext("/", eyesServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		Object answer;
		try {
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
			String[] path = exchange.getRequestURI().getPath().replaceAll("/+$", "").split("/");
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			byte[] body = exchange.getRequestBody().readAllBytes();
			String method = exchange.getRequestMethod();
			String route = path.length > 3 ? path[1] + "/" + path[2] + "/" + path[3] : "";
			if (route.equals("api/sessions/running") && path.length == 4) {
				answer = open(new JSONObject(new String(body, StandardCharsets.UTF_8)), query.get("apiKey"), base);
			} else if (route.equals("api/sessions/running") && path.length == 6) {
				JSONObject session = find(sessions, path[4]);
				answer = path[5].equals("steps") ? step(session, query, body) : close(session, path[5].equals("abort"), base);
			} else if (route.equals("api/sessions/batches") && path.length == 5) {
				answer = find(batches, path[4]);
			} else if (route.equals("api/sessions/batches") && path[5].equals("close")) {
				// Closing a batch here only sets a flag. The stored notifyOnCompletion value
				// triggers nothing, whereas the service notifies on batch completion when it is
				// set.
				answer = find(batches, path[4]).put("closed", true);
				System.out.println("Batch closed: " + path[4]);
			} else if (route.equals("api/sessions/batches") && method.equals("DELETE")) {
				answer = delete(find(sessions, path[5]));
			} else if (route.equals("api/sessions/batches")) {
				answer = describe(find(sessions, path[5]), base);
			} else if (path.length == 5 && path[1].equals("api") && path[2].equals("images")) {
				answer = Files.readAllBytes(new File(sessionFolder(path[3]), path[4].replaceAll("[^\\w.-]", "")).toPath());
			} else {
				throw new IllegalArgumentException("No such resource");
			}
		} catch (IllegalArgumentException | IOException e) {
			code = 404;
			answer = new JSONObject().put("error", e.getMessage());
		} catch (SecurityException e) {
			code = 401;
			answer = new JSONObject().put("error", e.getMessage());
		} catch (Exception e) {
			code = 400;
			answer = new JSONObject().put("error", String.valueOf(e));
		}
		byte[] bytes = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "image/png" : "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JSONObject open(JSONObject start, String apiKey, String base) throws Exception {
		// Any non-empty key is accepted here, whereas the real service rejects a key that does not
		// belong to an account.
		if (apiKey == null || apiKey.isEmpty()) {
			throw new SecurityException("The API key is missing: set <apikey> in applitoolsConf.xml.");
		}
		JSONObject environment = start.getJSONObject("environment");
		String env = environment.optString("baselineEnvName", "");
		if (env.isEmpty()) {
			env = environment.optString("hostOS") + "|" + environment.optString("hostApp") + "|" + environment.optString("viewport")
					+ "|" + environment.optString("device");
		}
		String branch = start.optString("branchName", "default");
		String key = start.getString("appName") + "|" + start.optString("testName") + "|" + env + "|";
		File target = baseline(key + branch);
		File from = target;
		if (!from.exists()) {
			from = baseline(key + start.optString("parentBranchName", "default"));
		}
		JSONObject batchStart = start.getJSONObject("batch");
		JSONObject batch = batches.computeIfAbsent(batchStart.getString("id"), id -> new JSONObject().put("id", id)
				.put("name", batchStart.optString("name")).put("notifyOnCompletion", batchStart.optBoolean("notifyOnCompletion"))
				.put("closed", false).put("sessions", new JSONArray()));
		String id = UUID.randomUUID().toString();
		JSONObject session = start.put("id", id).put("batchId", batch.getString("id")).put("baselineFrom", from.getPath())
				.put("baselineTo", target.getPath()).put("baselineKey", key + branch).put("isNew", !from.exists())
				.put("status", "Running").put("steps", new JSONArray());
		sessions.put(id, session);
		batch.getJSONArray("sessions").put(new JSONObject().put("id", id).put("testName", start.optString("testName")));
		return new JSONObject().put("id", id).put("batchId", batch.getString("id")).put("url", base + "/app/batches/" + batch.getString("id") + "/" + id);
	}

	private synchronized JSONObject step(JSONObject session, Map<String, String> query, byte[] png) throws IOException {
		JSONArray steps = session.getJSONArray("steps");
		int index = steps.length() + 1;
		File sessionFolder = sessionFolder(session.getString("id"));
		sessionFolder.mkdirs();
		BufferedImage current = ImageIO.read(new ByteArrayInputStream(png));
		ImageIO.write(current, "png", new File(sessionFolder, index + "-current.png"));
		String level = query.getOrDefault("matchLevel", "STRICT");
		File baselineFile = new File(session.getString("baselineFrom"), index + ".png");
		boolean asExpected = session.getBoolean("isNew");
		if (baselineFile.exists()) {
			Files.copy(baselineFile.toPath(), new File(sessionFolder, index + "-baseline.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
			List<Rectangle> excluded = regions(query.get("ignore"));
			excluded.addAll(regions(query.get("layout")));
			asExpected = compare(ImageIO.read(baselineFile), current, level, excluded, new File(sessionFolder, index + "-diff.png"));
		}
		steps.put(new JSONObject().put("index", index).put("name", query.getOrDefault("name", "")).put("matchLevel", level)
				.put("asExpected", asExpected).put("settings", new JSONObject(query.getOrDefault("settings", "{}"))));
		return new JSONObject().put("asExpected", asExpected);
	}

	/** Compares two screenshots at a match level, leaving the excluded regions out; marks the differing pixels in red. */
	static boolean compare(BufferedImage baseline, BufferedImage current, String level, List<Rectangle> excluded, File diffFile) throws IOException {
		if (level.equals("NONE")) return true;
		if (baseline.getWidth() != current.getWidth() || baseline.getHeight() != current.getHeight()) return false;
		// LAYOUT passes here as soon as both images have the same size, whereas the service's
		// layout level checks where the page's elements are placed.
		if (level.equals("LAYOUT")) return true;
		// Pixels are compared one by one against a fixed per-channel or grey-level tolerance. The
		// service instead judges differences with its own visual matching rather than raw pixel
		// distances.
		int tolerance = level.equals("EXACT") ? 0 : TOLERANCE;
		BufferedImage diff = new BufferedImage(current.getWidth(), current.getHeight(), BufferedImage.TYPE_INT_RGB);
		int differing = 0;
		for (int y = 0; y < current.getHeight(); y++) {
			for (int x = 0; x < current.getWidth(); x++) {
				int a = baseline.getRGB(x, y), b = current.getRGB(x, y);
				int distance = level.equals("CONTENT") ? Math.abs(grey(a) - grey(b)) : Math.max(Math.abs((a >> 16 & 255) - (b >> 16 & 255)),
						Math.max(Math.abs((a >> 8 & 255) - (b >> 8 & 255)), Math.abs((a & 255) - (b & 255))));
				boolean left = false;
				for (Rectangle region : excluded) left |= region.contains(x, y);
				if (distance > tolerance && !left) {
					differing++;
					diff.setRGB(x, y, 0xFF0000);
				} else {
					diff.setRGB(x, y, 0xC0C0C0 + grey(b) / 4 * 0x010101);
				}
			}
		}
		ImageIO.write(diff, "png", diffFile);
		return differing == 0;
	}

	private static int grey(int rgb) {
		return ((rgb >> 16 & 255) * 30 + (rgb >> 8 & 255) * 59 + (rgb & 255) * 11) / 100;
	}

	private synchronized JSONObject close(JSONObject session, boolean aborted, String base) throws Exception {
		JSONArray steps = session.getJSONArray("steps");
		int matches = 0;
		for (int i = 0; i < steps.length(); i++) {
			if (steps.getJSONObject(i).getBoolean("asExpected")) matches++;
		}
		File from = new File(session.getString("baselineFrom"));
		int baselineSteps = from.exists() ? from.list((dir, name) -> name.endsWith(".png")).length : 0;
		int missing = Math.max(0, baselineSteps - steps.length());
		boolean isNew = session.getBoolean("isNew");
		String status = isNew ? "New" : matches == steps.length() && missing == 0 ? "Passed" : "Unresolved";
		// A baseline is written only here, at close, for a new test with saveNewTests or an
		// unresolved one with saveFailedTests. There is no later step to accept results, as the
		// service's dashboard offers.
		if (!aborted && (isNew && session.getBoolean("saveNewTests") || status.equals("Unresolved") && session.getBoolean("saveFailedTests"))) {
			saveBaseline(session, steps.length());
		}
		String batchId = session.getString("batchId");
		session.put("status", aborted ? "Aborted" : status);
		for (Object item : batches.get(batchId).getJSONArray("sessions")) {
			if (((JSONObject) item).getString("id").equals(session.getString("id"))) ((JSONObject) item).put("status", session.getString("status"));
		}
		JSONObject results = new JSONObject().put("id", session.getString("id")).put("batchId", batchId).put("status", status)
				.put("isNew", isNew).put("steps", steps.length()).put("matches", matches).put("mismatches", steps.length() - matches)
				.put("missing", missing).put("aborted", aborted).put("url", base + "/app/batches/" + batchId + "/" + session.getString("id"))
				.put("batchUrl", base + "/api/sessions/batches/" + batchId);
		System.out.println("Session " + (aborted ? "aborted" : "closed") + ": " + session.getString("appName") + " / "
				+ session.optString("testName") + " [" + session.getJSONObject("environment").optString("viewport") + "] " + status
				+ " (steps " + steps.length() + ", matches " + matches + ", mismatches " + (steps.length() - matches) + ", missing " + missing + ")");
		return results;
	}

	private void saveBaseline(JSONObject session, int steps) throws IOException {
		File target = new File(session.getString("baselineTo"));
		target.mkdirs();
		for (File old : target.listFiles()) old.delete();
		Files.writeString(new File(target, "key.txt").toPath(), session.getString("baselineKey"));
		for (int i = 1; i <= steps; i++) {
			Files.copy(new File(sessionFolder(session.getString("id")), i + "-current.png").toPath(), new File(target, i + ".png").toPath());
		}
	}

	private JSONObject describe(JSONObject session, String base) {
		JSONArray steps = new JSONArray();
		String images = base + "/api/images/" + session.getString("id") + "/";
		File sessionFolder = sessionFolder(session.getString("id"));
		for (Object item : session.getJSONArray("steps")) {
			JSONObject step = new JSONObject(item.toString());
			int index = step.getInt("index");
			step.put("currentImage", images + index + "-current.png");
			if (new File(sessionFolder, index + "-baseline.png").exists()) step.put("baselineImage", images + index + "-baseline.png");
			if (new File(sessionFolder, index + "-diff.png").exists()) step.put("diffImage", images + index + "-diff.png");
			steps.put(step);
		}
		return new JSONObject().put("id", session.getString("id")).put("batchId", session.getString("batchId"))
				.put("appName", session.getString("appName")).put("testName", session.optString("testName"))
				.put("status", session.getString("status")).put("isNew", session.getBoolean("isNew"))
				.put("environment", session.getJSONObject("environment")).put("properties", session.getJSONObject("properties"))
				.put("steps", steps);
	}

	private JSONObject delete(JSONObject session) {
		sessions.remove(session.getString("id"));
		File sessionFolder = sessionFolder(session.getString("id"));
		if (sessionFolder.exists()) {
			for (File image : sessionFolder.listFiles()) image.delete();
			sessionFolder.delete();
		}
		for (Object item : batches.get(session.getString("batchId")).getJSONArray("sessions")) {
			JSONObject listed = (JSONObject) item;
			if (listed.getString("id").equals(session.getString("id"))) listed.put("deleted", true);
		}
		System.out.println("Session deleted: " + session.getString("id"));
		return new JSONObject().put("deleted", session.getString("id"));
	}

	private File baseline(String key) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
		return new File(folder, "baselines/" + hex);
	}

	private File sessionFolder(String id) {
		return new File(folder, "sessions/" + id.replaceAll("[^\\w-]", ""));
	}

	private static <T> T find(Map<String, T> map, String id) {
		T found = map.get(id);
		if (found == null) throw new IllegalArgumentException("Not found: " + id);
		return found;
	}

	private static List<Rectangle> regions(String text) {
		List<Rectangle> regions = new ArrayList<>();
		if (text == null || text.isEmpty()) return regions;
		for (String region : text.split(";")) {
			String[] r = region.split(",");
			regions.add(new Rectangle(Integer.parseInt(r[0]), Integer.parseInt(r[1]), Integer.parseInt(r[2]), Integer.parseInt(r[3])));
		}
		return regions;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw == null) return query;
		for (String pair : raw.split("&")) {
			int at = pair.indexOf('=');
			if (at > 0) query.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
		}
		return query;
	}
}

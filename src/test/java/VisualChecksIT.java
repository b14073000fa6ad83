/*
 * Checks the visual checks of a job against the local visual-testing server: statuses across
 * repeated runs, what each check target captures, match levels, branches, saved failures, missing
 * settings, and logging through a proxy. Most tests write a job, run it once or several times
 * while changing the served page between runs, then read statuses with JobRunner.statuses or steps
 * with the private steps helper. Captured sizes are measured by downloading each step's current
 * image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class VisualChecksIT {

	private static String checkOf(String url, String action) {
		// Prefixes the given action with a navigate to the URL, so each check runs on a freshly
		// loaded page.
		return "<action type=\"navigate\">" + url + "</action>" + action;
	}

	@Test
	public void checkWindowIsNewThenPassedThenUnresolvedWithADiff() throws Exception {
		String url = JobRunner.page("changing.html", "<h1>Before</h1>");
		Path dir = JobRunner.project("");
		// The same test name in three batches: the first run is expected to be New, the second to
		// match it and pass, and the third, after the change, to be Unresolved with a diff image.
		for (String batch : new String[] {"cw1", "cw2", "cw3"}) {
			if (batch.equals("cw3")) JobRunner.page("changing.html", "<h1>After</h1>");
			JobRunner.write(dir, "job.xml", JobRunner.job(batch, "window", "", checkOf(url, "<action type=\"checkwindow\">page</action>")));
			JobRunner.run(dir, "", "job.xml");
		}
		assertEquals(Arrays.asList("New"), JobRunner.statuses("cw1"));
		assertEquals(Arrays.asList("Passed"), JobRunner.statuses("cw2"));
		assertEquals(Arrays.asList("Unresolved"), JobRunner.statuses("cw3"));
		assertTrue(steps("cw3", 0).getJSONObject(0).has("diffImage"));
	}

	@Test
	public void eachCheckSendsWhatItsTargetSays() throws Exception {
		// Absolutely placed elements of known size, so each region or frame check can be verified
		// by its image size: box 100x50, iframe 200x100, canvas 40x30.
		String url = JobRunner.page("targets.html", "<body style=\"margin:0\">"
				+ "<div id=\"box\" style=\"position:absolute;left:10px;top:20px;width:100px;height:50px;background:red\"></div>"
				+ "<div id=\"clock\" style=\"position:absolute;left:200px;top:20px;width:80px;height:30px\">12:00</div>"
				+ "<iframe id=\"fr\" name=\"fr\" srcdoc=\"<b>frame</b>\" style=\"position:absolute;left:10px;top:100px;width:200px;height:100px;border:0\"></iframe>"
				+ "<canvas id=\"pic\" width=\"40\" height=\"30\" style=\"position:absolute;left:300px;top:100px\"></canvas></body>");
		String other = JobRunner.page("other.html", "<h2>Other</h2>");
		// The project-wide settings give every step CONTENT and an overlap of 33 unless the action
		// says otherwise. The first check sets layout itself.
		Path dir = JobRunner.project("<matchlevel>content</matchlevel><stitchoverlap>33</stitchoverlap>");
		JobRunner.write(dir, "job.xml", JobRunner.job("targets", "targets", "", checkOf(url,
				"<action type=\"check\" target=\"window\" stepname=\"win\" matchlevel=\"layout\"><add type=\"ignoreRegion\" by=\"id\" selector=\"clock\"/></action>"
				+ "<action type=\"check\" target=\"region\" by=\"id\" selector=\"box\" stepname=\"reg\"/>"
				+ "<action type=\"check\" target=\"frame\" by=\"id\" selector=\"fr\" stepname=\"frm\"/>"
				+ "<action type=\"checkregion\" by=\"region\" left=\"10\" top=\"20\" width=\"30\" height=\"40\">coords</action>"
				+ "<action type=\"checkregion\" by=\"id\" selector=\"box\" stitchContent=\"false\">elem</action>"
				+ "<action type=\"checkframe\" name=\"fr\">cf</action>"
				+ "<action type=\"checkimage\" createSeparateTest=\"true\" testname=\"img\" by=\"id\" selector=\"pic\">pic</action>"
				+ "<action type=\"compare\" testName=\"cmp\"><baseline url=\"" + url + "\">\n\t<action type=\"checkwindow\">b</action>\n</baseline>"
				+ "<current url=\"" + other + "\"><action type=\"checkwindow\">c</action></current></action>")));
		JobRunner.run(dir, "", "job.xml");
		List<String> tests = new ArrayList<>();
		JobRunner.eyes("/api/sessions/batches/targets").getJSONArray("sessions").forEach(s -> tests.add(((JSONObject) s).getString("testName")));
		// Four sessions: the main test, the separate image test, then one for the baseline and one
		// for the current side of compare, both named "cmp".
		assertEquals(Arrays.asList("targets", "img", "cmp", "cmp"), tests);
		// Takes only the fourth status, the current side of compare, whose page differs from the
		// baseline's.
		assertEquals(Arrays.asList("Unresolved"), JobRunner.statuses("targets").subList(3, 4));
		JSONArray steps = steps("targets", 0);
		assertEquals("LAYOUT", steps.getJSONObject(0).getString("matchLevel"));
		assertEquals("CONTENT", steps.getJSONObject(1).getString("matchLevel"));
		assertEquals(33, steps.getJSONObject(1).getJSONObject("settings").getInt("stitchOverlap"));
		// In order: the 600x400 viewport, the box, the iframe, the 30x40 given by the region's
		// coordinates, the box again, and the frame named "fr".
		String[] sizes = {"600x400", "100x50", "200x100", "30x40", "100x50", "200x100"};
		for (int i = 0; i < sizes.length; i++) {
			assertEquals(sizes[i], size(steps.getJSONObject(i)));
		}
		// The canvas check went into its own session, index 1.
		assertEquals("40x30", size(steps("targets", 1).getJSONObject(0)));
	}

	@Test
	public void matchLevelsNoneAndExactGiveDifferentVerdictsOnASmallChange() throws Exception {
		String url = JobRunner.page("grey.html", "<div style=\"width:50px;height:50px;background:#808080\"></div>");
		Path dir = JobRunner.project("");
		// Two settings files that differ only in matchlevel. Each test below loads one of them by
		// its file name.
		for (String level : new String[] {"NONE", "EXACT"}) {
			JobRunner.write(dir, level + ".xml", "<settings><apikey>K</apikey><server>" + JobRunner.eyesUrl + "</server><matchlevel>" + level + "</matchlevel></settings>");
		}
		for (String batch : new String[] {"ml1", "ml2"}) {
			// Grey #808080 becomes #828282, a slight shade change. NONE is expected to pass it and
			// EXACT to flag it.
			if (batch.equals("ml2")) JobRunner.page("grey.html", "<div style=\"width:50px;height:50px;background:#828282\"></div>");
			JobRunner.write(dir, "job.xml", "<job><load>definitions.xml</load><batch name=\"" + batch + "\" id=\"" + batch + "\">"
					+ levelTest("NONE", url) + levelTest("EXACT", url) + "</batch></job>");
			JobRunner.run(dir, "", "job.xml");
		}
		// The statuses follow the test order in the batch, NONE first.
		assertEquals(Arrays.asList("Passed", "Unresolved"), JobRunner.statuses("ml2"));
	}

	private static String levelTest(String level, String url) {
		return "<test appname=\"app\" testname=\"level " + level + "\"><configuration><applitools>" + level + ".xml</applitools>"
				+ "<driver useChromeOptions=\"headless\">chrome</driver><viewport width=\"300\" height=\"200\"/></configuration><execute>"
				+ checkOf(url, "<action type=\"checkwindow\">s</action>") + "</execute></test>";
	}

	@Test
	public void branchesAndBaselineEnvNameChooseTheBaseline() throws Exception {
		String url = JobRunner.page("branch.html", "<h1>Branch</h1>");
		String check = checkOf(url, "<action type=\"checkwindow\">s</action>");
		// br1 creates the baseline on the default branch under the shared environment name.
		Path main = JobRunner.project("<baselineEnvName>shared env</baselineEnvName>");
		JobRunner.write(main, "job.xml", JobRunner.job("br1", "branched", "", check));
		JobRunner.run(main, "", "job.xml");
		Path branch = JobRunner.project("<baselineEnvName>shared env</baselineEnvName><branch>feature</branch><parentBranch>default</parentBranch>");
		// The feature branch reads from its parent "default". The width changes to 500, but the
		// shared environment name still links this run to br1's baseline, so it is expected to be
		// Unresolved.
		JobRunner.write(branch, "job.xml", JobRunner.job("br2", "branched", "", check).replace("width=\"600\"", "width=\"500\""));
		JobRunner.run(branch, "", "job.xml");
		// A branch without a parent and without the shared name finds no baseline, so br3 is
		// expected to be New.
		Path other = JobRunner.project("<branch>other</branch>");
		JobRunner.write(other, "job.xml", JobRunner.job("br3", "branched", "", check));
		JobRunner.run(other, "", "job.xml");
		assertEquals(Arrays.asList("New"), JobRunner.statuses("br1"));
		assertEquals(Arrays.asList("Unresolved"), JobRunner.statuses("br2"));
		assertEquals(Arrays.asList("New"), JobRunner.statuses("br3"));
	}

	@Test
	public void saveFailedTestsAndOverrideBaselineReplaceTheBaseline() throws Exception {
		String url = JobRunner.page("saved.html", "<h1>One</h1>");
		Path dir = JobRunner.project("<savefailedtests>true</savefailedtests>");
		// sf1 records the baselines. In sf2 the changed page fails both tests, but with
		// savefailedtests and overridebaseline they become the new baselines. So in sf3 the
		// unchanged second page passes both.
		for (String batch : new String[] {"sf1", "sf2", "sf3"}) {
			if (batch.equals("sf2")) JobRunner.page("saved.html", "<h1>Two</h1>");
			JobRunner.write(dir, "job.xml", JobRunner.job(batch, "saved", "", checkOf(url, "<action type=\"checkwindow\">s</action>"
					+ "<action type=\"checkwindow\" createSeparateTest=\"true\" testname=\"overridden\" overridebaseline=\"true\">o</action>")));
			JobRunner.run(dir, "", "job.xml");
		}
		assertEquals(Arrays.asList("Unresolved", "Unresolved"), JobRunner.statuses("sf2"));
		assertEquals(Arrays.asList("Passed", "Passed"), JobRunner.statuses("sf3"));
	}

	@Test
	public void aMissingApiKeyOrServerStopsTheTestWithAClearMessage() throws Exception {
		Path dir = JobRunner.project("");
		String job = JobRunner.job("missing", "missing", "", checkOf(JobRunner.page("m.html", "m"), "<action type=\"checkwindow\">s</action>"));
		JobRunner.write(dir, "job.xml", job);
		// Drops only the apikey, then in the next step only the server, so each message is checked
		// on its own.
		JobRunner.write(dir, "applitoolsConf.xml", "<settings><server>" + JobRunner.eyesUrl + "</server></settings>");
		assertTrue(JobRunner.run(dir, "", "job.xml").contains("The API key is missing"));
		JobRunner.write(dir, "applitoolsConf.xml", "<settings><apikey>K</apikey></settings>");
		assertTrue(JobRunner.run(dir, "", "job.xml").contains("No visual-testing server is set"));
	}

	@Test
	public void applitoolsLogsPrintAndTheProxyCarriesTheTraffic() throws Exception {
		// The free port is chosen once and written into the proxy element. Its credentials are
		// only passed through; the proxy's configuration below does not check them.
		Path dir = JobRunner.project("<proxy username=\"user\" password=\"secret\">http://localhost:" + DriversIT.freePort() + "</proxy>");
		// Reads the chosen port back out of the written settings file, so the proxy listens where
		// the jar will connect.
		String proxyPort = Files.readString(dir.resolve("applitoolsConf.xml")).replaceAll("(?s).*localhost:(\\d+)</proxy>.*", "$1");
		Path log = dir.resolve("tinyproxy.log");
		// LogLevel Connect makes the proxy log each request line to the file read below.
		JobRunner.write(dir, "tinyproxy.conf", "Port " + proxyPort + "\nListen 127.0.0.1\nAllow 127.0.0.1\nLogLevel Connect\nLogFile \"" + log + "\"\n");
		Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", dir.resolve("tinyproxy.conf").toString()).start();
		try {
			// Gives the proxy process time to open its port before the jar starts.
			Thread.sleep(500);
			JobRunner.write(dir, "job.xml", JobRunner.job("logs", "logs", "", checkOf(JobRunner.page("l.html", "l"), "<action type=\"checkwindow\">s</action>")));
			// The -applitoolslogs flag makes the program print each server request with an
			// "[eyes]" prefix.
			String output = JobRunner.run(dir, "", "job.xml", "-applitoolslogs");
			assertTrue(output.contains("[eyes] -> POST " + JobRunner.eyesUrl + "/api/sessions/running"));
			// The same POST in the proxy log shows the traffic passed through the proxy.
			assertTrue(Files.readString(log).contains("POST " + JobRunner.eyesUrl + "/api/sessions/running"));
			assertEquals(Arrays.asList("New"), JobRunner.statuses("logs"));
		} finally {
			// Stops the proxy even when an assertion fails.
			proxy.destroy();
		}
	}

	private static JSONArray steps(String batch, int session) throws Exception {
		// Picks the session by its position in the batch list, then fetches that session's steps.
		String id = JobRunner.eyes("/api/sessions/batches/" + batch).getJSONArray("sessions").getJSONObject(session).getString("id");
		return JobRunner.eyes("/api/sessions/batches/" + batch + "/" + id + "/").getJSONArray("steps");
	}

	private static String size(JSONObject step) throws Exception {
		// Downloads the step's current image and reports its pixel size as "WxH".
		java.awt.image.BufferedImage image = ImageIO.read(new URL(step.getString("currentImage")));
		return image.getWidth() + "x" + image.getHeight();
	}
}

/*
 * Writes job files that use batches, tests, definitions, text-value expressions, crawls and
 * SmartSplit, runs each job once through JobRunner, and compares the server's sessions with the
 * expected summaries. The helpers first list a batch's session ids and then fetch each session in
 * full. steps turns each session into a one-line "test: step | step" string, and the tests sort
 * these strings so the order in which sessions run does not matter. Some tests also check the
 * printed output or files the job writes in its folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;

/** Job files run as a user runs them: java -jar astr.jar job.xml, against local pages and the stand-in server. */
public class JobsIT {
	/**
	 * The configuration body shared by tests that need only the default headless driver at
	 * 600x400. Callers wrap it in their own configuration element.
	 */
	static final String CONF = "<applitools>applitoolsConf.xml</applitools><driver useChromeOptions=\"headless\">chrome</driver><viewport width=\"600\" height=\"400\"/>";

	/** The server's view of every session of a batch, in opening order. */
	static List<JSONObject> sessions(String batch) throws Exception {
		List<JSONObject> sessions = new ArrayList<>();
		// Makes one request for the batch's list, then one request per session id. The result
		// keeps the order of that list.
		for (Object s : JobRunner.eyes("/api/sessions/batches/" + batch).getJSONArray("sessions"))
			sessions.add(JobRunner.eyes("/api/sessions/batches/" + batch + "/" + ((JSONObject) s).getString("id") + "/"));
		return sessions;
	}

	/**
	 * Gives "testName: a | b", e.g. "viewports: small | desk". A session with no steps gives the
	 * name, a colon and a space with nothing after it, and the split test expects this for its
	 * failing page.
	 */
	static String steps(JSONObject session) {
		List<String> names = new ArrayList<>();
		session.getJSONArray("steps").forEach(s -> names.add(((JSONObject) s).getString("name")));
		return session.getString("testName") + ": " + String.join(" | ", names);
	}

	static String test(String name, String attributes, String body) {
		// The attributes are pasted raw into the opening tag. An empty string only leaves an extra
		// space, which XML accepts.
		return "<test appname=\"jobs\" testname=\"" + name + "\" " + attributes + ">" + body + "</test>\n";
	}

	@Test
	public void batchesTestsPropertiesViewportsLabelsAndAssertions() throws Exception {
		String page = JobRunner.page("jobs-a.html", "<h1>Job basics</h1>");
		Path dir = JobRunner.project("");
		// Only the 600x400 viewport carries the label "small", and the whole configuration carries
		// "desk". So the 600x400 run should record "small" and "desk", and the 700x500 run "large"
		// and "desk".
		JobRunner.write(dir, "job.xml", "<job>\n<load>definitions.xml</load>\n"
				+ "<batch name=\"Basics\" id=\"jobs-basics\" notifyOnCompletion=\"true\">\n"
				+ test("viewports", "", "<property name=\"owner\" value=\"qa\"/><property name=\"build\" value=\"42\"/>\n"
						+ "<configuration labels=\"desk\"><applitools>applitoolsConf.xml</applitools><driver useChromeOptions=\"headless\">chrome</driver>"
						+ "<viewport width=\"600\" height=\"400\" labels=\"small\"/><viewport width=\"700\" height=\"500\"/></configuration>\n<execute>\n"
						+ "<action type=\"navigate\">" + page + "</action>\n<action type=\"checkwindow\" if_labeled=\"small\">small</action>\n"
						+ "<action type=\"checkwindow\" if_not_labeled=\"small\">large</action>\n<action type=\"checkwindow\" if_labeled=\"desk\">desk</action>\n"
						+ "<action type=\"assertion\" value=\"true\" messageOnTrue=\"page shown\" messageOnFalse=\"no page\"/>\n</execute>")
				+ "</batch>\n</job>");
		String output = JobRunner.run(dir, "", "job.xml");

		JSONObject batch = JobRunner.eyes("/api/sessions/batches/jobs-basics");
		assertEquals("Basics", batch.getString("name"));
		assertTrue(batch.getBoolean("notifyOnCompletion"));
		assertTrue(batch.getBoolean("closed"));
		List<JSONObject> sessions = sessions("jobs-basics");
		// One session per viewport.
		assertEquals(2, sessions.size());
		List<String> runs = new ArrayList<>();
		for (JSONObject session : sessions) {
			runs.add(session.getJSONObject("environment").getString("viewport") + " " + steps(session));
			JSONObject properties = session.getJSONObject("properties");
			// Each session carries exactly the two declared properties, so length() must be 2.
			assertEquals("qa 42 2", properties.getString("owner") + " " + properties.getString("build") + " " + properties.length());
		}
		// Sorting by the viewport prefix puts 600x400 first whatever order the sessions opened in.
		runs.sort(null);
		assertEquals(Arrays.asList("600x400 viewports: small | desk", "700x500 viewports: large | desk"), runs);
		// An assertion whose value is true prints its messageOnTrue under the report heading.
		assertTrue(output, output.contains("Assertions Report:") && output.contains("true:page shown"));
	}

	@Test
	public void definitionsAndTextValues() throws Exception {
		String form = JobRunner.page("jobs-form.html", "<h1>Start</h1><button class=\"go\" onclick=\"document.querySelector('h1').textContent='clicked'\">Go</button>");
		Path dir = JobRunner.project("");
		// Builds in memory an extension zip with a manifest and a content script that sets
		// data-ext='ext' on the root element at document start.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("manifest.json"));
			out.write(("{\"manifest_version\":3,\"name\":\"mark\",\"version\":\"1.0\",\"content_scripts\":[{\"matches\":[\"<all_urls>\"],"
					+ "\"js\":[\"c.js\"],\"run_at\":\"document_start\"}]}").getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("c.js"));
			out.write("document.documentElement.setAttribute('data-ext', 'ext');".getBytes(StandardCharsets.UTF_8));
		}
		// The same bytes are used twice: written as mark.zip for the "agent" options, and
		// Base64-encoded inline for the "phone" options. Both runs are therefore expected to
		// report "ext".
		Files.write(dir.resolve("mark.zip"), zip.toByteArray());
		String options = "<argument>--headless</argument><argument>--no-sandbox</argument><argument>--disable-gpu</argument>";
		// BASE is the form URL with its file name cut off, so the visit's "*BASE*%page%.html"
		// rebuilds the form URL when page is "jobs-form". The script labels the run "agent" when
		// the custom user-agent argument is present and "mobile" under device emulation; &gt; is
		// the XML escape of > inside that script.
		JobRunner.write(dir, "more.xml", "<definitions>\n<var key=\"BASE\">" + form.replace("jobs-form.html", "") + "</var>\n"
				+ "<var key=\"START\">" + form + "</var>\n"
				+ "<chromeOptions name=\"agent\">" + options + "<argument>--user-agent=ASTR-agent</argument><extension>mark.zip</extension></chromeOptions>\n"
				+ "<chromeOptions name=\"phone\">" + options + "<emulateMobileDevice>Pixel 7</emulateMobileDevice><encodedExtension>"
				+ Base64.getEncoder().encodeToString(zip.toByteArray()) + "</encodedExtension></chromeOptions>\n"
				+ "<firefoxOptions name=\"fox\"><argument>-headless</argument></firefoxOptions>\n"
				+ "<configuration name=\"desktop\"><applitools>applitoolsConf.xml</applitools><driver useChromeOptions=\"agent\">chrome</driver>"
				+ "<viewport width=\"600\" height=\"400\"/></configuration>\n"
				+ "<configuration name=\"mobile\"><applitools>applitoolsConf.xml</applitools><driver useChromeOptions=\"phone\">chrome</driver></configuration>\n"
				+ "<configurationGroup groupName=\"phones\" configurationsNames=\"mobile\"/>\n"
				+ "<locatorGroup name=\"button\"><locator by=\"css\" selector=\".missing\"/><locator by=\"css\" selector=\".go\"/></locatorGroup>\n"
				+ "<visit page=\"none\" what=\"start\"><action type=\"navigate\">exp[*BASE*%page%.html]</action>"
				+ "<action type=\"executejs\" OutputVariable=\"kind\">return (navigator.userAgent.indexOf('ASTR-agent') &gt;= 0 ? 'agent' : "
				+ "navigator.userAgent.indexOf('Mobile') &gt;= 0 ? 'mobile' : 'other') + ' ' + document.documentElement.getAttribute('data-ext')</action>"
				+ "<action type=\"checkwindow\">exp[%what% %page% %kind%]</action></visit>\n</definitions>");
		// "desktop" is picked by name and "mobile" through the "phones" group, which gives two
		// sessions. The locator group's first selector matches nothing, and the expected "clicked"
		// title shows the click landed on .go. The last three checks pass START, who and PATH as
		// plain words, so they must show up unexpanded.
		JobRunner.write(dir, "job.xml", "<job>\n<load>definitions.xml</load>\n<load>more.xml</load>\n<batch name=\"Definitions\" id=\"jobs-definitions\">\n"
				+ test("definitions", "", "<configurations names=\"desktop\" groups=\"phones\"/>\n<execute>\n<visit page=\"jobs-form\"/>\n"
						+ "<action type=\"click\" by=\"locatorGroup\" groupName=\"button\"/>\n"
						+ "<action type=\"executejs\" OutputVariable=\"title\">return document.querySelector('h1').textContent</action>\n"
						+ "<action type=\"checkwindow\">exp[%title% by ^who^ at *START*]</action>\n<action type=\"navigate\">var[START]</action>\n"
						+ "<action type=\"checkwindow\">exevar[who]</action>\n<action type=\"checkwindow\">env[PATH]</action>\n"
						+ "<action type=\"checkwindow\">START</action><action type=\"checkwindow\">who</action><action type=\"checkwindow\">PATH</action>\n</execute>")
				+ "</batch>\n</job>");
		// -var[who,Ann] supplies the variable that both ^who^ and exevar[who] read.
		JobRunner.run(dir, "", "job.xml", "-var[who,Ann]");

		List<String> runs = new ArrayList<>();
		for (JSONObject session : sessions("jobs-definitions")) runs.add(steps(session));
		runs.sort(null);
		// env[PATH] is compared with this process's PATH, which the child jar inherits through
		// ProcessBuilder's copied environment.
		String rest = " | clicked by Ann at " + form + " | Ann | " + System.getenv("PATH") + " | START | who | PATH";
		// The two runs differ only in their visit step, "start jobs-form" followed by the kind and
		// "ext".
		assertEquals(Arrays.asList("definitions: start jobs-form agent ext" + rest, "definitions: start jobs-form mobile ext" + rest), runs);
	}

	@Test
	public void tagsPredecessorsRunTagsAndCollectionSmartSplitWithRetries() throws Exception {
		// #nav holds three links and a fourth sits outside it, so the collection should hold three
		// URLs. The second link's text contains a comma, which the CSV row must quote.
		String links = JobRunner.page("jobs-links.html", "<div id=\"nav\"><a href=\"" + JobRunner.page("jobs-1.html", "<h1>One</h1>") + "\">One</a>"
				+ "<a href=\"" + JobRunner.page("jobs-2.html", "<h1>Two</h1>") + "\">Two, bad</a><a href=\"" + JobRunner.page("jobs-3.html", "<h1>Three</h1>")
				+ "\">Three</a></div><a href=\"" + JobRunner.page("jobs-4.html", "<h1>Four</h1>") + "\">Outside</a>");
		Path dir = JobRunner.project("");
		// split names collect as its predecessor, so its crawl can read the "nav" collection that
		// collect fills. Three URLs with max="2" are to be split into groups of at most two. The
		// executejs step throws only on jobs-2, so that page records no check.
		JobRunner.write(dir, "job.xml", "<job concurrent_runs=\"2\" ufgConcurrency=\"2\">\n<load>definitions.xml</load>\n<batch name=\"Order\" id=\"jobs-order\">\n"
				+ test("split", "tags=\"main\" predecessors=\"collect\"", "<configuration>" + CONF + "</configuration>\n"
						+ "<SmartSplit to=\"collection url groups\" max=\"2\" collectionName=\"nav\" maxAttempts=\"2\"/>\n<execute>\n"
						+ "<action type=\"crawl\" from=\"collection\" collectionName=\"nav\" sorted=\"true\" createSeparateTests=\"true\" testName=\"page\">\n<foreach>\n"
						+ "<action type=\"navigate\">exp[%url%]</action>\n"
						+ "<action type=\"executejs\">if (location.href.indexOf('jobs-2') &gt; 0) throw new Error('bad page')</action>\n"
						+ "<action type=\"checkwindow\">exp[group %SmartSplitGroup%]</action>\n</foreach>\n</action>\n</execute>")
				+ test("collect", "tags=\"collect smoke\"", "<configuration>" + CONF + "</configuration>\n<execute>\n<action type=\"navigate\">" + links + "</action>\n"
						+ "<action type=\"collectlinks\" collectionName=\"nav\"><element by=\"css\" selector=\"#nav\"/>"
						+ "<logFileInfo><path>links.csv</path><js title=\"text\">return arguments[0].textContent</js></logFileInfo></action>\n</execute>")
				+ test("other", "tags=\"other\"", "<configuration>" + CONF + "</configuration><execute><action type=\"navigate\">" + links
						+ "</action><action type=\"checkwindow\">other</action></execute>")
				+ "</batch>\n</job>");
		// Only tests tagged "collect" or "main" are selected, so the test tagged "other" must
		// leave no session.
		String output = JobRunner.run(dir, "", "job.xml", "-runTags[collect, main]");

		// Three URLs with at most two per group give groups 1-2 and 3-3.
		assertTrue(output, output.contains("Group:1-2 was created.") && output.contains("Group:3-3 was created."));
		List<String> runs = new ArrayList<>();
		// Removing the site's base URL leaves only file names, e.g. "page (jobs-1.html): group
		// 1-2".
		for (JSONObject session : sessions("jobs-order")) runs.add(steps(session).replace(links.replace("jobs-links.html", ""), ""));
		runs.sort(null);
		// The page that fails is tried again (maxAttempts 2), alone; the others run once, each in its group.
		assertEquals(Arrays.asList("page (jobs-1.html): group 1-2", "page (jobs-2.html): ", "page (jobs-2.html): ", "page (jobs-3.html): group 3-3"), runs);
		List<String> csv = new ArrayList<>(Files.readAllLines(dir.resolve("links.csv")));
		// The header row holds the time, the link, then one column per js element, named by its
		// title.
		assertEquals("Time,Link,text", csv.remove(0));
		List<String> rows = new ArrayList<>();
		// Drops the time column by cutting at the first comma. The quoted text that follows may
		// contain commas of its own.
		for (String row : csv) rows.add(row.substring(row.indexOf(',') + 1));
		// links.replace("links", "1") turns the jobs-links.html URL into the jobs-1.html URL,
		// which is the link expected in the first row.
		assertEquals(Arrays.asList(links.replace("links", "1") + ",\"One\"", links.replace("links", "2") + ",\"Two, bad\"", links.replace("links", "3") + ",\"Three\""), rows);
	}

	@Test
	public void crawlsOfSitemapIndexesDomainsAndLinksAndSitemapSmartSplit() throws Exception {
		String one = JobRunner.page("jobs-c1.html", "<h1>One</h1>"), two = JobRunner.page("jobs-c2.html", "<h1>Two</h1>");
		String three = JobRunner.page("jobs-c3.html", "<h1>Three</h1>").replace("localhost", "127.0.0.1");
		String links = JobRunner.page("jobs-clinks.html", "<p><a href=\"" + one + "\">1</a><a href=\"" + three + "\">3</a></p>");
		Path dir = JobRunner.project("");
		// The sitemap lists the pages in the order one, two, three, which the index selections
		// below count from 1.
		JobRunner.write(dir, "sitemap.xml", "<urlset><url><loc>" + one + "</loc></url><url><loc>" + two + "</loc></url><url><loc>" + three + "</loc></url></urlset>");
		// In split, five allowed per group over three URLs should give a single group 1-3, with
		// one session per URL. In crawl, "indexes:1,3-4" should pick one and three, since there is
		// no fourth entry. The domain filter keeps only three from the links page. "indexes:2"
		// puts two in a session named "alone". The final crawl, with no foreach, checks one and
		// two in the crawl session itself.
		JobRunner.write(dir, "job.xml", "<job>\n<load>definitions.xml</load>\n<batch name=\"Crawl\" id=\"jobs-crawl\">\n"
				+ test("split", "", "<configuration>" + CONF + "</configuration><SmartSplit to=\"sitemap url groups\" max=\"5\" path=\"sitemap.xml\" maxAttempts=\"3\"/>"
						+ "<execute><action type=\"crawl\" from=\"sitemap.xml file\" createSeparateTests=\"true\">sitemap.xml</action></execute>")
				+ test("crawl", "", "<configuration>" + CONF + "</configuration>\n<execute>\n"
						+ "<action type=\"crawl\" from=\"sitemap.xml file\" path=\"sitemap.xml\" select=\"indexes:1,3-4\" createSeparateTests=\"true\" testName=\"indexed\"/>\n"
						+ "<action type=\"navigate\">" + links + "</action>\n<action type=\"crawl\" from=\"links in elements\" select=\"domains:127.0.0.1\">\n"
						+ "<element by=\"css\" selector=\"p\"/>\n<foreach>\n<action type=\"navigate\">exp[%url%]</action>\n"
						+ "<action type=\"checkwindow\">exp[linked %url%]</action>\n</foreach>\n</action>\n"
						+ "<action type=\"crawl\" from=\"sitemap.xml file\" path=\"sitemap.xml\" select=\"indexes:2\">\n<foreach>\n<action type=\"navigate\">exp[%url%]</action>\n"
						+ "<action type=\"checkwindow\" createSeparateTest=\"true\" testname=\"alone\">exp[%url%]</action>\n</foreach>\n</action>\n"
						+ "<action type=\"crawl\" from=\"sitemap.xml file\" select=\"indexes:1-2\">sitemap.xml</action>\n</execute>")
				+ "</batch>\n</job>");
		String output = JobRunner.run(dir, "", "job.xml");

		assertTrue(output, output.contains("Group:1-3 was created."));
		List<String> runs = new ArrayList<>();
		for (JSONObject session : sessions("jobs-crawl")) runs.add(steps(session));
		runs.sort(null);
		List<String> expected = Arrays.asList("crawl: linked " + three + " | " + one + " | " + two, "indexed (" + one + "): " + one, "indexed (" + three + "): " + three, "alone: " + two,
				"split (" + one + "): " + one, "split (" + two + "): " + two, "split (" + three + "): " + three);
		// Arrays.asList gives a fixed-size list, but it can still be sorted in place.
		expected.sort(null);
		assertEquals(expected, runs);
		// Seven sessions, one per expected summary, and every one is "New".
		assertEquals(Arrays.asList("New", "New", "New", "New", "New", "New", "New"), JobRunner.statuses("jobs-crawl"));
	}
}

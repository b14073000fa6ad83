/*
 * Drives the project wizard end to end: each test types menu answers into JobRunner.run as stdin
 * and edits the files it wrote, as a user fills in blanks. It then runs job.xml and checks what
 * reached the visual-testing server behind JobRunner.eyesUrl. Answers 1 to 4 write projects, while
 * 5 and 6 must leave the folder empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

/** Each wizard answer as a user gives it, then the files written run (on loopback, headless). */
public class WizardIT {

	static Path folder() throws Exception {
		JobRunner.start();
		return Files.createTempDirectory("wizard");
	}

	/** Replaces each text by the next one in a file the wizard wrote, as a user edits it. */
	static void edit(Path dir, String name, String... pairs) throws Exception {
		// pairs holds old and new texts in turn and needs an even length. Every occurrence of an
		// old text is replaced, and a missing one fails the test before anything is written.
		String text = Files.readString(dir.resolve(name));
		for (int i = 0; i < pairs.length; i += 2) {
			assertTrue(name + " lacks " + pairs[i], text.contains(pairs[i]));
			text = text.replace(pairs[i], pairs[i + 1]);
		}
		JobRunner.write(dir, name, text);
	}

	/**
	 * Puts JobRunner.HEADLESS after the opening definitions tag and adds a server element after
	 * the key, so the run is headless and reports to JobRunner.eyesUrl; the key must still read
	 * KEY.
	 */
	static void headlessAndServer(Path dir, String definitions) throws Exception {
		edit(dir, definitions, "<definitions>", "<definitions>" + JobRunner.HEADLESS);
		edit(dir, "applitoolsConf.xml", "<apikey>KEY</apikey>", "<apikey>KEY</apikey><server>" + JobRunner.eyesUrl + "</server>");
	}

	@Test
	public void emptyProjectFilledInRuns() throws Exception {
		Path dir = folder();
		JobRunner.run(dir, "1\nKEY\n");
		headlessAndServer(dir, "definitions.xml");
		String url = JobRunner.page("empty.html", "<h1>Empty project</h1>");
		// The fixed batch id lets the statuses be looked up as wz-empty, and the one check step
		// gives the single New status below.
		edit(dir, "job.xml", "<batch name=\"\">", "<batch name=\"wz-empty\" id=\"wz-empty\">", "appname=\"\" testname=\"\"", "appname=\"a\" testname=\"t\"",
				"<driver></driver>", "<driver useChromeOptions=\"headless\">chrome</driver>", "width=\"\" height=\"\"", "width=\"600\" height=\"400\"",
				"<action type=\"\"></action>", DriversIT.CHECK.replace("URL", url));
		JobRunner.run(dir, "", "job.xml");
		assertEquals(Arrays.asList("New"), JobRunner.statuses("wz-empty"));
	}

	@Test
	public void crawlerProjectCrawlsItsSitemapAtTheTypedViewport() throws Exception {
		Path dir = folder();
		// Answers in turn: choice 2, key, batch name, app name, test name, width 500 and height
		// 300.
		JobRunner.run(dir, "2\nKEY\nwz-crawl\ncrawl app\ncrawl test\n500\n300\n");
		headlessAndServer(dir, "configurations.xml");
		edit(dir, "configurations.xml", "<driver>", "<driver useChromeOptions=\"headless\">");
		edit(dir, "sitemap.xml", "<loc></loc>", "<loc>" + JobRunner.page("crawled.html", "<h1>Crawled</h1>") + "</loc>");
		edit(dir, "job.xml", "<batch name=\"wz-crawl\"", "<batch name=\"wz-crawl\" id=\"wz-crawl\"");
		JobRunner.run(dir, "", "job.xml");
		String session = JobRunner.eyes("/api/sessions/batches/wz-crawl").getJSONArray("sessions").getJSONObject(0).getString("id");
		// The session start sends the viewport as width x height, so the typed 500 and 300 come
		// back as 500x300.
		assertEquals("500x300", JobRunner.eyes("/api/sessions/batches/wz-crawl/" + session + "/").getJSONObject("environment").getString("viewport"));
	}

	@Test
	public void exampleProjectLogsInOnALocalCopyOfItsPage() throws Exception {
		Path dir = folder();
		JobRunner.run(dir, "3\nKEY\n");
		headlessAndServer(dir, "definitions.xml");
		String url = JobRunner.page("login.html", "<html><body><form id=\"login\" onsubmit=\"document.body.textContent='Hello '+username.value;return false\">"
				+ "<input id=\"username\"><input id=\"password\" type=\"password\"><button><i>Login</i></button></form>");
		// The public login page in the generated job is swapped for the local copy served above.
		String job = Files.readString(dir.resolve("job.xml")).replace("http://the-internet.herokuapp.com/login", url)
				.replace("<driver>", "<driver useChromeOptions=\"headless\">").replace("<batch name=\"my batch\"", "<batch name=\"my batch\" id=\"wz-example\"");
		JobRunner.write(dir, "job.xml", job);
		JobRunner.run(dir, "", "job.xml");
		assertEquals(Arrays.asList("New", "New"), JobRunner.statuses("wz-example"));
	}

	@Test
	public void driverConfigFileDrivesARemoteChromedriver() throws Exception {
		int port = DriversIT.freePort();
		Path dir = JobRunner.project("");
		// The answers point local_driverConfig.xml at the free port; the chromedriver started next
		// listens there and is destroyed in finally even if the run fails.
		JobRunner.run(dir, "4\nlocal\nhttp://localhost:" + port + "\ny\nbrowserName\nchrome\nn\n");
		Process chromedriver = DriversIT.chromedriver(port);
		try {
			DriversIT.runWith(dir, "wz-driver", "<driver useChromeOptions=\"headless\">local_driverConfig.xml</driver>");
			assertEquals(1, JobRunner.statuses("wz-driver").size());
		} finally {
			chromedriver.destroy();
		}
	}

	@Test
	public void cancelWritesNothing() throws Exception {
		Path dir = folder();
		// Choice 5 prints Done! and writes no file.
		assertTrue(JobRunner.run(dir, "5\n").contains("Done!"));
		assertEquals(0, dir.toFile().list().length);
	}

	@Test
	public void anyOtherAnswerIsWrongInput() throws Exception {
		Path dir = folder();
		// Answer 6 gets Wrong Input! and, like cancel, writes nothing.
		assertTrue(JobRunner.run(dir, "6\n").contains("Wrong Input!"));
		assertEquals(0, dir.toFile().list().length);
	}
}

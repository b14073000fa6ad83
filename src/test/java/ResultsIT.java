/*
 * Before any test runs, runs one job twice in a single folder and changes the page between the
 * runs; the tests then inspect what the second run left behind. Each run has a results batch with
 * four downloads and a separate test marked deleteOn="finish", plus an "open" batch with
 * dontClose. The job's consequentScript echoes two environment variables. Only the second run's
 * output is kept, and the tests read it along with the out folder and the server's batches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** A job run twice on a changed page: the downloads, batch closing, deletion and the consequent script. */
public class ResultsIT {
	/**
	 * Filled once by runTwice and read by every test.
	 */
	private static Path dir;
	private static String output;

	@BeforeClass
	public static void runTwice() throws Exception {
		String url = JobRunner.page("results.html", "<h1>First</h1>");
		dir = JobRunner.project("");
		// The script echoes only the two variables the last test asserts on.
		JobRunner.write(dir, "after.sh", "echo \"script: RESULT_URL=$RESULT_URL DONT_CLOSE=$APPLITOOLS_DONT_CLOSE_BATCHES\"\n");
		for (String run : new String[] {"1", "2"}) {
			// The heading changes before run 2, so that run checks a page that differs from the
			// one run 1 recorded, and the diff download has an image to write.
			if (run.equals("2")) JobRunner.page("results.html", "<h1>Second</h1>");
			String job = JobRunner.job("results" + run, "results", "<download type=\"diffs\">out/diffs</download>"
					+ "<download type=\"baselines\">out/baselines</download><download type=\"currents\">out/currents</download>"
					+ "<download type=\"json report\" name=\"report\">out/json</download>",
					"<action type=\"navigate\">" + url + "</action><action type=\"checkwindow\">page</action>"
					+ "<action type=\"checkwindow\" createSeparateTest=\"true\" testname=\"deleted\" deleteOn=\"finish\">gone</action>");
			// Adds the consequentScript attribute and appends a second batch after the first. Its
			// test has no viewport element, which shows as "()" in its report's file name.
			job = job.replace("<job>", "<job consequentScript=\"sh after.sh\">").replace("</batch>", "</batch><batch name=\"open" + run
					+ "\" id=\"open" + run + "\" dontClose=\"true\"><test appname=\"app\" testname=\"open\"><configuration>"
					+ "<applitools>applitoolsConf.xml</applitools><driver useChromeOptions=\"headless\">chrome</driver>"
					+ "<download type=\"json report\" name=\"open\">out/json</download></configuration>"
					+ "<execute><action type=\"navigate\">" + url + "</action><action type=\"checkwindow\">s</action></execute></test></batch>");
			JobRunner.write(dir, "job.xml", job);
			output = JobRunner.run(dir, "", "job.xml");
		}
	}

	@Test
	public void downloadsWriteTheImagesAndTheJsonReport() throws Exception {
		String session = JobRunner.eyes("/api/sessions/batches/results2").getJSONArray("sessions").getJSONObject(0).getString("id");
		// Each download is expected as out/<kind>/<session id>/<Name>_step_1.png for the first
		// session of results2.
		for (String kind : new String[] {"diffs/" + session + "/Diff", "baselines/" + session + "/Baseline", "currents/" + session + "/Current"}) {
			assertTrue(kind, new File(dir.toFile(), "out/" + kind + "_step_1.png").isFile());
		}
		// The report files are not deleted between runs, and the name filter matches those
		// carrying the 600x400 viewport.
		File[] reports = new File(dir.toFile(), "out/json").listFiles((folder, name) -> name.contains("-report(600x400)"));
		assertEquals(2, reports.length);
		assertTrue(Files.readString(reports[0].toPath()).contains("\"currentImage\""));
		assertEquals(1, new File(dir.toFile(), "out/json").listFiles((folder, name) -> name.contains("-open()")).length); // a test with no viewport
	}

	@Test
	public void batchesAreClosedAtTheEndUnlessDontClose() throws Exception {
		assertTrue(JobRunner.eyes("/api/sessions/batches/results2").getBoolean("closed"));
		assertFalse(JobRunner.eyes("/api/sessions/batches/open2").getBoolean("closed"));
	}

	@Test
	public void aSeparateTestIsDeletedOnFinish() throws Exception {
		// Index 1 is the separate test, whose session follows the main test's session in the batch
		// list.
		JSONObject separate = JobRunner.eyes("/api/sessions/batches/results2").getJSONArray("sessions").getJSONObject(1);
		assertEquals("deleted", separate.getString("testName"));
		assertTrue(separate.getBoolean("deleted"));
	}

	@Test
	public void theConsequentScriptRunsAfterTheTestsWithTheResultUrl() throws Exception {
		// The expected URL points at open2, the batch the second run ends with.
		assertTrue(output, output.contains("script: RESULT_URL=" + JobRunner.eyesUrl + "/app/batches/open2/"));
		assertTrue(output.contains("DONT_CLOSE=true"));
	}
}

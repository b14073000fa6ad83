/*
 * Runs small jobs in fresh project folders through JobRunner and reads the sessions back from the
 * local visual-testing server to check how a visualgrid block expands. The first test expects one
 * session per browser or device entry, in the order they are declared, and each session holds the
 * single named check. The second test writes invalid grid values and looks for the program's own
 * error text in the combined output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Visual grid configurations: each browser and device of a <visualgrid> gets its own result. */
public class GridIT {

	@Test
	public void eachGridBrowserAndDeviceGetsItsOwnResult() throws Exception {
		String url = JobRunner.page("grid.html", "<h1>Grid</h1>");
		Path dir = JobRunner.project("");
		// JobRunner.job fixes the viewport at 600x400. Entries that give no width or height of
		// their own are expected to report that size, as the three device entries below do.
		JobRunner.write(dir, "job.xml", JobRunner.job("grid", "grid", "<visualgrid><browser type=\"chrome\" width=\"500\" height=\"300\"/>"
				+ "<browser type=\"firefox\" width=\"700\" height=\"350\"/><device name=\"iPhone_X\"/>"
				+ "<chromeDeviceEmulation name=\"Pixel_2\" orientation=\"LANDSCAPE\"/><iosDevice name=\"iPhone_11\"/></visualgrid>\n",
				"<action type=\"navigate\">" + url + "</action><action type=\"checkwindow\">grid page</action>"));
		JobRunner.run(dir, "", "job.xml");
		// The batch endpoint gives each session's id. The details are fetched one request per id,
		// at the path with a trailing slash.
		JSONArray sessions = JobRunner.eyes("/api/sessions/batches/grid").getJSONArray("sessions");
		List<String> environments = new ArrayList<>();
		for (int i = 0; i < sessions.length(); i++) {
			JSONObject session = JobRunner.eyes("/api/sessions/batches/grid/" + sessions.getJSONObject(i).getString("id") + "/");
			JSONObject environment = session.getJSONObject("environment");
			// Each entry is recorded as device and viewport, e.g. the first browser gives "CHROME
			// 500x300". The list follows the batch's session order, so the assertion below also
			// checks declaration order.
			environments.add(environment.getString("device") + " " + environment.getString("viewport"));
			assertEquals("grid page", session.getJSONArray("steps").getJSONObject(0).getString("name"));
		}
		assertEquals(Arrays.asList("CHROME 500x300", "FIREFOX 700x350", "iPhone_X PORTRAIT 600x400", "Pixel_2 LANDSCAPE 600x400",
				"iPhone_11 PORTRAIT 600x400"), environments);
	}

	@Test
	public void badGridValuesGiveTheCodesOwnMessages() throws Exception {
		Path dir = JobRunner.project("");
		// "wide" is not a number, so the output must contain the width message. The actions are
		// empty because only configuration is under test.
		JobRunner.write(dir, "job.xml", JobRunner.job("bad-grid", "bad", "<visualgrid><browser type=\"chrome\" width=\"wide\" height=\"300\"/></visualgrid>", ""));
		String out = JobRunner.run(dir, "", "job.xml");
		assertTrue(out, out.contains("The 'width' attribute doesn't exist or assigned an invalid value."));
		// Reuses the folder and overwrites job.xml, this time with an unknown device name.
		JobRunner.write(dir, "job.xml", JobRunner.job("bad-grid", "bad", "<visualgrid><device name=\"Nokia_3310\"/></visualgrid>", ""));
		out = JobRunner.run(dir, "", "job.xml");
		assertTrue(out, out.contains("'name' attribute either doesn't exist or is assigned an invalid value."));
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

public class VisualChecksIT {

	@Test
	public void checkWindowIsNewThenPassedThenUnresolvedWithADiff() throws Exception {
		String url = JobRunner.page("changing.html", "<h1>Before</h1>");
		Path dir = JobRunner.project("");
		for (String batch : new String[] {"cw1", "cw2", "cw3"}) {
			if (batch.equals("cw3")) JobRunner.page("changing.html", "<h1>After</h1>");
			JobRunner.write(dir, "job.xml", JobRunner.job(batch, "window", "",
					"<action type=\"navigate\">" + url + "</action><action type=\"checkwindow\">page</action>"));
			JobRunner.run(dir, "", "job.xml");
		}
		assertEquals(Arrays.asList("New"), JobRunner.statuses("cw1"));
		assertEquals(Arrays.asList("Passed"), JobRunner.statuses("cw2"));
		assertEquals(Arrays.asList("Unresolved"), JobRunner.statuses("cw3"));
		String session = JobRunner.eyes("/api/sessions/batches/cw3").getJSONArray("sessions").getJSONObject(0).getString("id");
		assertTrue(JobRunner.eyes("/api/sessions/batches/cw3/" + session + "/").getJSONArray("steps").getJSONObject(0).has("diffImage"));
	}
}

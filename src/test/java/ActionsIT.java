/*
 * Drives the runner through XML jobs against generated local pages, then checks its printed
 * assertions report, its messages and, for checks, the server's session data. Most steps are
 * checked by a report pair: executejs reads page state into a variable and an always-true
 * assertion prints it, so a line such as "true:selected v1|v2|v3" proves the actions before it.
 * Error handling is checked both by its messages and by the absence of lines from steps that must
 * not run. The manual-mode test starts the jar itself so it can write to its stdin while the
 * recording runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Each action type run from the start command against local pages; what it did shows in the assertions report or on the server. */
public class ActionsIT {

	/** A step that reads the page with JavaScript into a variable and prints it through an assertion. */
	private static String report(String label, String script) {
		// The script's result is stored in v and spliced into the message through exp[%v%], and
		// with value true the line reads "true:" + label + " " + result; report("cookie",
		// "document.cookie") gives "true:cookie flavour=oat".
		return "<action type=\"executejs\" OutputVariable=\"v\">return " + script + "</action>\n"
				+ "<action type=\"assertion\" value=\"true\" messageOnTrue=\"" + label + " exp[%v%]\"/>\n";
	}

	/**
	 * Values of the selected options in document order, joined by "|"; with none selected it is
	 * the empty string, so the last select check appends "." to leave "none left ." visible.
	 */
	private static final String SELECTED = "[...document.getElementById('s').selectedOptions].map(o => o.value).join('|')";

	@Test
	public void pageActionsDoWhatTheJobSays() throws Exception {
		// next.html is the target of the form on the main page, reached by submitting it and later
		// by navigating forward.
		String next = JobRunner.page("next.html", "<title>Next</title><p>next</p>");
		// Button j lies under an absolutely positioned white div, so it is clicked with
		// clickMethod javascript; its handler appends " by script" to the title that b's click
		// set, giving "clicked by script".
		String url = JobRunner.page("form.html", "<title>Form</title>"
				+ "<input id='t' value='old'><form action='next.html'><input id='q' name='q'></form>"
				+ "<button id='b' onclick=\"document.title='clicked'\">b</button>"
				+ "<div style='position:relative'><button id='j' onclick=\"document.title+=' by script'\">j</button>"
				+ "<div style='position:absolute;top:0;left:0;width:80px;height:40px;background:white'></div></div>"
				+ "<select id='s' multiple><option value='v1'>One</option><option value='v2'>Two</option><option value='v3'>Three</option></select>"
				+ "<div id='src' draggable='true' ondragstart=\"event.dataTransfer.setData('text','x')\">drag</div>"
				+ "<div id='dst' ondragover='event.preventDefault()' ondrop=\"this.textContent='dropped'\">drop here</div>"
				+ "<div id='hov' onmouseover=\"this.textContent='hovered'\">hover</div>");
		Path dir = JobRunner.project("");
		// The steps share one page and run in order: clearBefore turns "old" into "new" and the
		// element-variable sendkeys appends "+var" without clearing; the selects add v1, v2 (index
		// 1) and v3, and deselecting One and index 1 leaves only v3 before the last deselect
		// empties the list.
		JobRunner.write(dir, "job.xml", JobRunner.job("page-actions", "page actions", "",
				"<action type=\"navigate\">" + url + "</action>\n"
				+ "<action type=\"sendkeys\" by=\"id\" selector=\"t\" clearBefore=\"true\">new</action>\n"
				+ "<action type=\"click\" by=\"id\" selector=\"b\"/>\n"
				+ "<action type=\"click\" by=\"id\" selector=\"j\" clickMethod=\"javascript\"/>\n"
				+ report("typed and clicked", "document.getElementById('t').value + ', ' + document.title")
				+ "<action type=\"select\" by=\"id\" selector=\"s\" selectBy=\"selectByVisibleText\" text=\"One\"/>\n"
				+ "<action type=\"select\" by=\"id\" selector=\"s\" selectBy=\"selectByIndex\" index=\"1\"/>\n"
				+ "<action type=\"select\" by=\"id\" selector=\"s\" selectBy=\"selectByValue\" value=\"v3\"/>\n"
				+ report("selected", SELECTED)
				+ "<action type=\"select\" by=\"id\" selector=\"s\" selectBy=\"deselectByVisibleText\" text=\"One\"/>\n"
				+ "<action type=\"select\" by=\"id\" selector=\"s\" selectBy=\"deselectByIndex\" index=\"1\"/>\n"
				+ report("deselected", SELECTED)
				+ "<action type=\"select\" by=\"id\" selector=\"s\" selectBy=\"deselectByValue\" value=\"v3\"/>\n"
				+ report("none left", SELECTED + " + '.'")
				+ "<action type=\"draganddrop\"><source by=\"id\" selector=\"src\"/><target by=\"id\" selector=\"dst\"/></action>\n"
				+ "<action type=\"mouseover\" by=\"id\" selector=\"hov\"/>\n"
				+ report("dragged and hovered", "dst.textContent + ', ' + hov.textContent")
				+ "<action type=\"addcookie\" cookieName=\"flavour\" cookieValue=\"oat\"/>\n"
				+ report("cookie", "document.cookie")
				+ "<action type=\"deleteallcookies\"/>\n"
				+ "<action type=\"executejs\" OutputVariable=\"kept\">return document.cookie.length > 0</action>\n"
				+ "<action type=\"assertion\" value=\"exp[%kept%]\" messageOnTrue=\"cookies kept\" messageOnFalse=\"cookies deleted\"/>\n"
				+ "<action type=\"hidelements\" by=\"css\" selector=\"button\"/>\n"
				+ report("hidden", "[...document.querySelectorAll('button')].map(b => b.style.visibility).join('|')")
				+ "<action type=\"executejs\" OutputVariable=\"field\">return document.getElementById('t')</action>\n"
				+ "<action type=\"sendkeys\" elementvariable=\"field\">+var</action>\n"
				+ report("element variable", "document.getElementById('t').value")
				+ "<action type=\"sendkeys\" by=\"id\" selector=\"q\" clickReturn=\"true\">hello</action>\n"
				+ "<action type=\"navigate\">back</action>\n"
				+ report("back", "location.pathname")
				+ "<action type=\"navigate\">forward</action>\n"
				+ "<action type=\"executejs\">document.title = 'changed'</action>\n"
				+ "<action type=\"navigate\">refresh</action>\n"
				+ report("forward and refresh", "document.title + location.search")
				+ "<action type=\"navigate\">" + url + "</action>\n"
				+ "<action type=\"implicitwait\" by=\"id\" selector=\"never\" implicit_wait=\"1\" onError=\"skip:1\"/>\n"
				+ "<action type=\"assertion\" value=\"true\" messageOnTrue=\"missing element waited for\"/>\n"
				+ "<action type=\"select\" by=\"id\" selector=\"s\" selectBy=\"byMagic\"/>\n"
				+ "<action type=\"assertion\" value=\"true\" messageOnTrue=\"not reached\"/>"));
		String out = JobRunner.run(dir, "", "job.xml");
		// Traced: the assertion on kept prints "false:cookies deleted" because document.cookie is
		// empty after deleteallcookies; "/form.html" is where back returns from the submitted
		// form; "Next?q=hello" shows that refresh reloaded next.html after its title was set to
		// "changed".
		for (String line : new String[] {"true:typed and clicked new, clicked by script", "true:selected v1|v2|v3", "true:deselected v3",
				"true:none left .", "true:dragged and hovered dropped, hovered", "true:cookie flavour=oat", "false:cookies deleted",
				"true:hidden hidden|hidden", "true:element variable new+var", "true:back /form.html", "true:forward and refresh Next?q=hello",
				"the selectBy attribute is not supported"}) {
			// The whole output goes into the failure message so a missing line can be seen in
			// context.
			assertTrue(line + " in\n" + out, out.contains(line));
		}
		// skip:1 must drop the assertion after the timed-out implicitwait, and the step after the
		// unsupported selectBy value must not run, so neither message may appear.
		assertTrue(out, !out.contains("not reached") && !out.contains("missing element waited for"));
	}

	@Test
	public void contextsLoopsConditionsAndWaitsFollowTheJob() throws Exception {
		// The 1500px body leaves room to scroll for forcepageload; items 1 to 4 sit in #list with
		// classes x, x, y, x and data-k only on 1 and 4, item 5 lies outside it, and "late" adds
		// p2 one second after its click.
		String url = JobRunner.page("contexts.html", "<title>Contexts</title><body style='height:1500px'>"
				+ "<ul id='list'><li class='x' data-k='a'>1</li><li class='x'>2</li><li class='y'>3</li><li class='x' data-k='b'>4</li></ul><ol><li>5</li></ol>"
				+ "<iframe id='fr' name='frn' srcdoc=\"<p id='inner'>in the frame</p>\"></iframe>"
				+ "<a id='open' href='contexts.html?second' target='_blank'>open</a>"
				+ "<button id='ask' onclick=\"document.title = confirm('sure?') ? 'accepted' : 'dismissed'\">ask</button>"
				+ "<button id='late' onclick=\"setTimeout(function () { document.body.insertAdjacentHTML('afterbegin', '<p id=p2>arrived</p>') }, 1000)\">late</button>");
		Path dir = JobRunner.project("");
		// The replace at the end gives the configuration labels="small", so of the four label
		// conditions only "labeled small" and "not labeled big" run.
		JobRunner.write(dir, "job.xml", JobRunner.job("contexts", "contexts", "",
				"<action type=\"navigate\">" + url + "</action>\n"
				+ "<action type=\"assertion\" value=\"true\" messageOnTrue=\"labeled small\" if_labeled=\"small\"/>\n"
				+ "<action type=\"assertion\" value=\"true\" messageOnTrue=\"labeled big\" if_labeled=\"big\"/>\n"
				+ "<action type=\"assertion\" value=\"true\" messageOnTrue=\"not labeled small\" if_not_labeled=\"small\"/>\n"
				+ "<action type=\"assertion\" value=\"true\" messageOnTrue=\"not labeled big\" if_not_labeled=\"big\"/>\n"
				+ "<action type=\"iterateelements\" tag=\"li\"><withincontainer by=\"id\" selector=\"list\"/><foreach><action type=\"executejs\">arguments[0].textContent += 'a'</action></foreach></action>\n"
				+ "<action type=\"iterateelements\" by=\"css\" selector=\"li\" step=\"2\"><foreach><action type=\"executejs\">arguments[0].textContent += 'b'</action></foreach></action>\n"
				+ "<action type=\"iterateelements\" tag=\"li\"><with><attribute type=\"class\" is=\"x\"/></with><without><attribute type=\"data-k\"/></without><foreach><action type=\"executejs\">arguments[0].textContent += 'c'</action></foreach></action>\n"
				+ "<action type=\"iterateelements\" tag=\"li\"><with><attribute type=\"data-k\" contains=\"b\"/></with><foreach><action type=\"executejs\">arguments[0].textContent += 'd'</action></foreach></action>\n"
				+ "<action type=\"iterateelements\" tag=\"li\"><foreach><action type=\"executejs\" onError=\"skipiteration\">if (arguments[0].className == 'y') throw new Error('skip')</action>"
				+ "<action type=\"executejs\">arguments[0].textContent += 'e'</action></foreach></action>\n"
				+ report("iterated", "[...document.querySelectorAll('li')].map(l => l.textContent).join('|')")
				+ "<action type=\"checkframe\" name=\"frn\" createSeparateTest=\"true\" testname=\"frame test\">the frame</action>\n"
				+ "<action type=\"switchcontext\" destination=\"iframe\" by=\"id\" selector=\"fr\"/>\n"
				+ report("in iframe", "document.getElementById('inner').textContent")
				+ "<action type=\"switchcontext\" destination=\"default\"/>\n"
				+ "<action type=\"click\" by=\"id\" selector=\"open\"/>\n"
				+ "<action type=\"switchcontext\" destination=\"window\" index=\"1\"/>\n"
				+ report("window 1", "location.search")
				+ "<action type=\"switchcontext\" destination=\"window\" index=\"0\" closeCurrent=\"true\"/>\n"
				+ report("back in window 0", "location.search == ''")
				+ "<action type=\"click\" by=\"id\" selector=\"ask\"/>\n"
				+ "<action type=\"switchcontext\" destination=\"alert\" action=\"dismiss\"/>\n"
				+ report("alert", "document.title")
				+ "<action type=\"click\" by=\"id\" selector=\"ask\"/>\n"
				+ "<action type=\"switchcontext\" destination=\"alert\" action=\"accept\"/>\n"
				+ "<action type=\"executejs\" OutputVariable=\"answer\">return document.title</action>\n"
				+ "<action type=\"switchcontext\" destination=\"mobilecontext\" context=\"WEBVIEW\" onError=\"continue\"/>\n"
				+ "<if value=\"exp[%answer%]\" equals=\"accepted\"><action type=\"assertion\" value=\"true\" messageOnTrue=\"if equals\"/></if>\n"
				+ "<if value=\"exp[%answer%]\" equals=\"dismissed\"><action type=\"assertion\" value=\"true\" messageOnTrue=\"if equals wrongly\"/></if>\n"
				+ "<if value=\"exp[%answer%]\" not_equals=\"dismissed\"><action type=\"assertion\" value=\"true\" messageOnTrue=\"if not_equals\"/></if>\n"
				+ "<if value=\"exp[%answer%]\" contains=\"cept\"><action type=\"assertion\" value=\"true\" messageOnTrue=\"if contains\"/></if>\n"
				+ "<if value=\"a\" equals=\"a\">\n<if value=\"b\" equals=\"b\"><action type=\"assertion\" value=\"true\" messageOnTrue=\"nested if\"/></if>\n</if>\n"
				+ "<action type=\"function-addprefix\" to=\"contexts.html\" prefix=\"" + url.replace("contexts.html", "") + "\" OutputVariable=\"page\"/>\n"
				+ "<action type=\"function-addqueryparams\" to=\"exp[%page%]\" OutputVariable=\"link\"><param key=\"a\" value=\"1\"/><param key=\"b\" value=\"2\"/></action>\n"
				+ "<action type=\"navigate\">exp[%link%]</action>\n"
				+ report("built url", "location.search")
				+ "<action type=\"executejs\" onError=\"continue\">throw new Error('ignored')</action>\n"
				+ "<action type=\"executejs\" onError=\"skip:2\">throw new Error('skipping')</action>\n"
				+ "<action type=\"assertion\" value=\"true\" messageOnTrue=\"skipped one\"/>\n"
				+ "<action type=\"assertion\" value=\"true\" messageOnTrue=\"skipped two\"/>\n"
				+ "<action type=\"click\" by=\"id\" selector=\"late\"/>\n"
				+ "<action type=\"implicitwait\" by=\"id\" selector=\"p2\" implicit_wait=\"10\"/>\n"
				+ report("waited for", "document.getElementById('p2').textContent")
				+ "<action type=\"executejs\" OutputVariable=\"start\">return Date.now()</action>\n"
				+ "<action type=\"implicitwait\" by=\"id\" selector=\"never\" implicit_wait=\"1\" onError=\"continue\"/>\n"
				+ report("gave up after", "Date.now() - exp[%start%]")
				+ "<action type=\"sleep\">200</action>\n"
				+ "<action type=\"forcepageload\" suspension_time=\"10\" returnToTop=\"false\"/>\n"
				+ report("scrolled down", "window.scrollY > 0")
				+ "<action type=\"executecommand\" command=\"echo said-by-command\"/>").replace("<configuration>", "<configuration labels=\"small\">"));
		// Started with -time and -narrate, whose command duration and step messages are among the
		// lines expected below.
		String out = JobRunner.run(dir, "", "job.xml", "-time", "-narrate");
		// Trace of "iterated": all four items in #list get a; css li with step 2 takes items 1, 3
		// and 5 for b; class x without data-k picks item 2 for c; data-k containing b picks item 4
		// for d; item 3 throws and skipiteration drops its e, giving 1abe|2ace|3ab|4ade|5be. The
		// report must open with the two label lines in that order.
		for (String line : new String[] {"Assertions Report:\r\n\r\ntrue:labeled small\r\ntrue:not labeled big\r\ntrue:iterated 1abe|2ace|3ab|4ade|5be",
				"true:in iframe in the frame", "true:window 1 ?second", "true:back in window 0 true",
				"true:alert dismissed", "A problem occurred while switching to the specified mobile context", "true:if equals\r\ntrue:if not_equals\r\ntrue:if contains\r\ntrue:nested if\r\n",
				"true:built url ?a=1&b=2", "Continuing despite error.", "Skipping 2 steps.", "true:waited for arrived", "Element could not be found in time.",
				"Currently asleep. Will wake up in 200 milliseconds", "Command Duration (ActionSleep): ", "true:scrolled down true", "said-by-command"}) {
			assertTrue(line + " in\n" + out, out.contains(line));
		}
		// skip:2 must drop both "skipped" assertions, and the if on "dismissed" must not run
		// because the accepted confirm set answer to "accepted".
		assertTrue(out, !out.contains("skipped") && !out.contains("wrongly"));
		// The wait limited to 1 second is timed in the page between the two executejs steps;
		// "true:gave up after 1032" passes, while 900 or 4000 fails.
		Matcher gaveUp = Pattern.compile("true:gave up after (\\d+)").matcher(out);
		assertTrue(out, gaveUp.find() && Long.parseLong(gaveUp.group(1)) >= 1000 && Long.parseLong(gaveUp.group(1)) < 4000);
		// checkframe with createSeparateTest opens its own session named by testname, so the first
		// session of batch contexts must be "frame test" with a single step named by the action's
		// text.
		JSONObject frameTest = JobRunner.eyes("/api/sessions/batches/contexts").getJSONArray("sessions").getJSONObject(0);
		assertEquals("frame test", frameTest.getString("testName"));
		JSONArray steps = JobRunner.eyes("/api/sessions/batches/contexts/" + frameTest.getString("id") + "/").getJSONArray("steps");
		assertEquals(1, steps.length());
		assertEquals("the frame", steps.getJSONObject(0).getString("name"));
	}

	@Test
	public void goManualChecksTypedStepsAndRecordsClicksAndTyping() throws Exception {
		// The page stands in for the user: once the recorder listens for clicks, it clicks a text that then goes away, clicks the
		// field, types and clicks the button. The button's own listener then fills the form's field and submits it.
		JobRunner.page("submitted.html", "<title>Submitted</title>");
		// clickAt sends the click to window at the element's viewport position plus 3 px rather
		// than to the element, and the wrapped addEventListener starts the scripted sequence only
		// once, at the first "click" listener added.
		String url = JobRunner.page("manual.html", "<title>Manual</title><p id='gone'>gone</p><input id='name'><button id='go'>Go</button>"
				+ "<form action='submitted.html'><input id='q' name='q'></form><script>"
				+ "function clickAt(id) { var r = document.getElementById(id).getBoundingClientRect();"
				+ " window.dispatchEvent(new MouseEvent('click', {clientX: r.left + 3, clientY: r.top + 3})); }"
				+ "document.getElementById('go').addEventListener('click', function () { setTimeout(function () { clickAt('q');"
				+ " document.getElementById('q').value = 'R&D <1>'; }, 100); setTimeout(function () { document.forms[0].submit(); }, 2500); });"
				+ "var listen = window.addEventListener, started = false;"
				+ "window.addEventListener = function (type) { listen.apply(window, arguments); if (type != 'click' || started) return; started = true;"
				+ " setTimeout(function () { clickAt('gone'); document.getElementById('gone').remove(); }, 50);"
				+ " setTimeout(function () { clickAt('name'); document.getElementById('name').value = 'typed'; }, 100);"
				+ " setTimeout(function () { clickAt('go'); }, 300); };</script>");
		Path dir = JobRunner.project("");
		JobRunner.write(dir, "job.xml", JobRunner.job("manual", "manual", "",
				"<action type=\"navigate\">" + url + "</action><action type=\"gomanual\" recordTo=\"console\"/>"));
		// Run as its own process rather than through JobRunner so that stdin stays open for
		// answers; the jar path comes from the astr.jar property, default target/astr.jar, and is
		// made absolute because the working directory is the project folder.
		ProcessBuilder builder = new ProcessBuilder("java", "-jar", Paths.get(System.getProperty("astr.jar", "target/astr.jar")).toAbsolutePath().toString(), "job.xml")
				.directory(dir.toFile()).redirectErrorStream(true);
		builder.environment().remove("APPLITOOLS_SERVER_URL");
		Process process = builder.start();
		// Kills the run after two minutes so the read loop ends even if the job never stops
		// waiting for input.
		Executors.newSingleThreadScheduledExecutor().schedule(process::destroyForcibly, 2, TimeUnit.MINUTES);
		StringBuilder out = new StringBuilder();
		try (Writer in = process.outputWriter(StandardCharsets.UTF_8);
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			// "-info" must be answered with "No info available." and "manual step" must become the
			// name of the session's first step, both asserted below.
			in.write("-info\nmanual step\n");
			in.flush();
			for (String line; (line = reader.readLine()) != null;) {
				out.append(line).append('\n');
				// The sendkeys into #q is the last action the recording is expected to hold.
				if (line.startsWith("RECORDED:") && line.contains("#q\" clearBefore")) {
					in.write("\n"); // the recording is complete: go on with the test
					in.flush();
				}
			}
		}
		assertTrue(out.toString(), out.toString().contains("No info available.\n"));
		// The click on "gone" must not be recorded, and the typed text is XML-escaped: "R&D <1>"
		// becomes "R&amp;D &lt;1>", with ">" left as is.
		assertTrue(out.toString(), out.toString().contains("<!-- RECORDING STARTED -->\n"
				+ "\t<action type=\"click\" by=\"css\" selector=\"#name\" />\n"
				+ "\t<action type=\"sendkeys\" by=\"css\" selector=\"#name\" clearBefore=\"true\">typed</action>\n"
				+ "\t<action type=\"click\" by=\"css\" selector=\"#go\" />\n"
				+ "\t<action type=\"click\" by=\"css\" selector=\"#q\" />\n"
				+ "\t<action type=\"sendkeys\" by=\"css\" selector=\"#q\" clearBefore=\"true\">R&amp;D &lt;1></action>\n"
				+ "<!-- RECORDING ENDED -->"));
		// The step name written to stdin must reach the server as the first step of the batch's
		// first session.
		String session = JobRunner.eyes("/api/sessions/batches/manual").getJSONArray("sessions").getJSONObject(0).getString("id");
		assertEquals("manual step", JobRunner.eyes("/api/sessions/batches/manual/" + session + "/").getJSONArray("steps").getJSONObject(0).getString("name"));
	}
}

/*
 * Runs one-page check jobs through JobRunner with different driver elements, such as a local
 * chromedriver, an emulated device, no browser, a remote WebDriver URL and proxied connections,
 * then checks the server's statuses or session details. Helper programs get free loopback ports,
 * are polled until they accept connections and are destroyed in finally blocks. The proxy helper
 * returns tinyproxy's connection log so each proxy test can assert which WebDriver requests passed
 * through it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Test;

/** Every driver path that can run here drives a short job to a check that the stand-in gets. */
public class DriversIT {
	/**
	 * URL is replaced by the page address; the job navigates there and takes one window check
	 * named "page".
	 */
	static final String CHECK = "<action type=\"navigate\">URL</action><action type=\"checkwindow\">page</action>";

	static int freePort() throws Exception {
		// Port 0 lets the OS choose a free port, and the socket is closed before returning so the
		// helper program can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts a program that listens on the port and waits until it does. */
	static Process listening(int port, String... command) throws Exception {
		// The program's output is discarded; only whether its port accepts connections matters.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
		// Up to 100 attempts 100 ms apart, about 10 seconds, returning at the first connection;
		// after the last failed attempt the process is returned anyway.
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			try (Socket socket = new Socket("localhost", port)) {
				return process;
			} catch (Exception e) {
			}
		}
		return process;
	}

	static Process chromedriver(int port) throws Exception {
		return listening(port, "chromedriver", "--port=" + port);
	}

	/** Runs a job of one page check with the given driver node and gives the batch's statuses. */
	static String runWith(Path dir, String batch, String driver) throws Exception {
		String url = JobRunner.page("drivers.html", "<h1>Drivers</h1>");
		// The regex dot does not cross line breaks, so only a driver element written on one line
		// is replaced.
		JobRunner.write(dir, "job.xml", JobRunner.job(batch, "drivers", "", CHECK.replace("URL", url))
				.replaceAll("<driver .*</driver>", driver));
		return JobRunner.run(dir, "", "job.xml");
	}

	@Test
	public void localChromeAtItsLocationOnAChromedriverPort() throws Exception {
		runWith(JobRunner.project(""), "dr-local", "<driver useChromeOptions=\"headless\" location=\"/usr/bin/chromedriver\" chromedriverPort=\""
				+ freePort() + "\">chrome</driver>");
		assertEquals(1, JobRunner.statuses("dr-local").size());
	}

	/** A test on an emulated device, then one on the same named options without a device. */
	@Test
	public void localChromeEmulatingAMobileDeviceForItsTestAlone() throws Exception {
		Path dir = JobRunner.project("");
		String url = JobRunner.page("drivers.html", "<h1>Drivers</h1>");
		String desktop = JobRunner.job("dr-mobile", "desktop", "", CHECK.replace("URL", url));
		// The first test gets deviceName Pixel 7 and loses its viewport, and the desktop job's
		// test element, from "<test " up to "</batch>", is appended to the same batch.
		JobRunner.write(dir, "job.xml", JobRunner.job("dr-mobile", "mobile", "", CHECK.replace("URL", url))
				.replace("<driver ", "<driver deviceName=\"Pixel 7\" ").replaceAll("<viewport .*/>", "")
				.replace("</batch>", desktop.substring(desktop.indexOf("<test "), desktop.indexOf("</batch>")) + "</batch>"));
		JobRunner.run(dir, "", "job.xml");
		JSONArray sessions = JobRunner.eyes("/api/sessions/batches/dr-mobile").getJSONArray("sessions");
		String viewport = viewport("dr-mobile", sessions.getJSONObject(0).getString("id"));
		// An emulated phone must report a portrait viewport: "400x800" passes because 800 > 400.
		assertTrue(viewport, Integer.parseInt(viewport.split("x")[1]) > Integer.parseInt(viewport.split("x")[0]));
		// The appended desktop test keeps its viewport element and must report 600x400.
		assertEquals("600x400", viewport("dr-mobile", sessions.getJSONObject(1).getString("id")));
	}

	static String viewport(String batch, String session) throws Exception {
		return JobRunner.eyes("/api/sessions/batches/" + batch + "/" + session + "/").getJSONObject("environment").getString("viewport");
	}

	@Test
	public void noneDriverChecksAnImage() throws Exception {
		Path dir = JobRunner.project("");
		// A new 40x30 RGB image is all black; the check reads it from the project folder by
		// relative path.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("some.png").toFile());
		JobRunner.write(dir, "job.xml", JobRunner.job("dr-none", "none", "",
				"<action type=\"checkimage\" createSeparateTest=\"true\" testname=\"img\" path=\"some.png\">step</action>")
				.replaceAll("<driver .*</driver>", "<driver>none</driver>"));
		JobRunner.run(dir, "", "job.xml");
		// The one image check has no baseline yet, so its only status must be "New".
		assertEquals(Arrays.asList("New"), JobRunner.statuses("dr-none"));
	}

	@Test
	public void remoteWebDriverFromADriverConfigFile() throws Exception {
		int port = freePort();
		Process chromedriver = chromedriver(port);
		try {
			Path dir = JobRunner.project("");
			// The driver config points at chromedriver's port with chrome capabilities;
			// forceRemoteDriver makes the job use this URL.
			JobRunner.write(dir, "remote_driverConfig.xml", "<settings><url>http://localhost:" + port
					+ "</url><capabilities><browserName>chrome</browserName></capabilities></settings>");
			runWith(dir, "dr-remote", "<driver useChromeOptions=\"headless\" forceRemoteDriver=\"true\">remote_driverConfig.xml</driver>");
			assertEquals(1, JobRunner.statuses("dr-remote").size());
		} finally {
			chromedriver.destroy();
		}
	}

	/** The driver config's proxy, a tinyproxy on loopback, without and with credentials. */
	static String throughProxy(String batch, String proxyConf, String proxyXml, String driverAttributes) throws Exception {
		int port = freePort(), proxyPort = freePort();
		Path dir = JobRunner.project("");
		Path log = dir.resolve("tinyproxy.log");
		// tinyproxy listens only on loopback, admits only loopback clients and logs each
		// connection to a file read after the run; proxyConf adds lines, such as BasicAuth.
		JobRunner.write(dir, "tinyproxy.conf", "Port " + proxyPort + "\nListen 127.0.0.1\nAllow 127.0.0.1\nLogFile \"" + log + "\"\nLogLevel Connect\n" + proxyConf);
		Process chromedriver = chromedriver(port);
		Process tinyproxy = listening(proxyPort, "tinyproxy", "-d", "-c", dir.resolve("tinyproxy.conf").toString());
		try {
			JobRunner.write(dir, "proxy_driverConfig.xml", "<settings><url>http://localhost:" + port + "</url><capabilities><browserName>chrome</browserName></capabilities>"
					+ "<proxy><proxyHost>localhost</proxyHost><proxyPort>" + proxyPort + "</proxyPort>" + proxyXml + "</proxy></settings>");
			runWith(dir, batch, "<driver useChromeOptions=\"headless\"" + driverAttributes + ">proxy_driverConfig.xml</driver>");
			assertEquals(1, JobRunner.statuses(batch).size());
			return Files.readString(log);
		} finally {
			tinyproxy.destroy();
			chromedriver.destroy();
		}
	}

	@Test
	public void appiumDriverThroughAProxy() throws Exception {
		String log = throughProxy("dr-proxy", "", "", "");
		// The log must show WebDriver POSTs to chromedriver's session and screenshot endpoints, so
		// those commands went through the proxy.
		assertTrue(log, log.contains("POST http://localhost:") && log.contains("/session/") && log.contains("/screenshot"));
	}

	@Test
	public void remoteWebDriverThroughAProxyWithCredentials() throws Exception {
		// BasicAuth makes tinyproxy require the same user and password that the proxy XML
		// supplies, so a screenshot request in the log shows the credentials were sent.
		String log = throughProxy("dr-proxy-auth", "BasicAuth jane s3cret\n",
				"<proxyUser>jane</proxyUser><proxyPassword>s3cret</proxyPassword><proxyUserDomain></proxyUserDomain>", " forceRemoteDriver=\"true\"");
		assertTrue(log, log.contains("/screenshot"));
	}
}

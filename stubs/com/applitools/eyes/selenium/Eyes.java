/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools.eyes.selenium;

import com.applitools.ICheckSettings;
import com.applitools.eyes.EyesBase;
import com.applitools.eyes.EyesRunner;
import com.applitools.eyes.RectangleSize;
import com.applitools.eyes.Region;
import com.applitools.eyes.TestResults;
import com.applitools.eyes.selenium.fluent.SeleniumCheckSettings;
import com.applitools.eyes.selenium.fluent.Target;
import com.applitools.eyes.selenium.positioning.ImageRotation;
import com.applitools.eyes.visualgrid.services.VisualGridRunner;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Checks what the browser shows: each check captures the viewport and crops it to its target. With
 * a VisualGridRunner, each browser of the configuration gets its own session, a desktop browser
 * captured at its size and a device at the size the browser had when the test was opened.
 */
public class Eyes extends EyesBase {
	private final EyesRunner runner;
	private WebDriver driver;
	private final Map<String, RectangleSize> sessions = new LinkedHashMap<>();
	private StitchMode stitchMode = StitchMode.SCROLL;
	private boolean hideScrollbars;
	private int waitBeforeScreenshots;
	private ImageRotation rotation;
	private final JSONObject carried = new JSONObject();

	public Eyes(ClassicRunner runner) {
		this.runner = runner;
		configuration = new Configuration();
	}

	public Eyes(VisualGridRunner runner) {
		this.runner = runner;
		configuration = new Configuration();
	}

	public Configuration getConfiguration() {
		return new Configuration(configuration);
	}

	public void setConfiguration(com.applitools.eyes.config.Configuration configuration) {
		this.configuration = new Configuration(configuration);
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setRotation(ImageRotation rotation) {
		this.rotation = rotation;
	}

	public void setStitchOverlap(int stitchOverlap) {
		carried.put("stitchOverlap", stitchOverlap);
	}

	/**
	 * Only passed to the server as a step setting: captures stay at the viewport, where the SDK
	 * stitches a full-page screenshot.
	 */
	public void setForceFullPageScreenshot(boolean forceFullPageScreenshot) {
		carried.put("forceFullPageScreenshot", forceFullPageScreenshot);
	}

	public void setSendDom(boolean sendDom) {
		carried.put("sendDom", sendDom);
	}

	public void setHideScrollbars(boolean hideScrollbars) {
		this.hideScrollbars = hideScrollbars;
	}

	public void setStitchMode(StitchMode stitchMode) {
		this.stitchMode = stitchMode;
		carried.put("stitchMode", stitchMode);
	}

	public StitchMode getStitchMode() {
		return stitchMode;
	}

	public void setWaitBeforeScreenshots(int waitBeforeScreenshots) {
		this.waitBeforeScreenshots = waitBeforeScreenshots;
	}

	/**
	 * With a VisualGridRunner, each configured browser becomes a session captured by resizing the
	 * local browser, where the SDK renders those browsers on its cloud grid from a DOM snapshot.
	 */
	public WebDriver open(WebDriver driver, String appName, String testName) throws IOException {
		this.driver = driver;
		List<Configuration.Browser> browsers = runner instanceof VisualGridRunner ? configuration.getBrowsers() : new ArrayList<>();
		if (browsers.isEmpty()) {
			sessions.put(openSession(appName, testName, getViewportSize(driver), null), null);
		}
		for (Configuration.Browser browser : browsers) {
			RectangleSize size = browser.size != null ? browser.size : getViewportSize(driver);
			sessions.put(openSession(appName, testName, size, browser.name), size);
		}
		return driver;
	}

	public boolean getIsOpen() {
		return !sessions.isEmpty();
	}

	public void checkWindow(String tag) throws Exception {
		check(tag, Target.window());
	}

	public void check(ICheckSettings checkSettings) throws Exception {
		check(((SeleniumCheckSettings) checkSettings).getName(), checkSettings);
	}

	public void check(String tag, ICheckSettings checkSettings) throws Exception {
		checkTarget(tag, (SeleniumCheckSettings) checkSettings, null);
	}

	/**
	 * matchTimeout is ignored and one screenshot is sent, where the SDK retakes it until it
	 * matches or the timeout passes.
	 */
	public void checkRegion(Region region, int matchTimeout, String tag) throws Exception {
		checkTarget(tag, Target.window(), region);
	}

	public void checkRegion(WebElement element, String tag) throws Exception {
		check(tag, Target.region(element));
	}

	public void checkFrame(String frameNameOrId, String tag) throws Exception {
		WebElement frame = driver.findElement(By.xpath("//*[(self::iframe or self::frame) and (@name='" + frameNameOrId + "' or @id='" + frameNameOrId + "')]"));
		check(tag, Target.frame(frame));
	}

	private void checkTarget(String tag, SeleniumCheckSettings settings, Region pageRegion) throws Exception {
		if (settings.getTargetElement() == null && !"window".equals(settings.getCarried().get("target"))) {
			throw new IllegalArgumentException("The check's " + settings.getCarried().get("target") + " has no element: it was not found on the page.");
		}
		for (Map.Entry<String, RectangleSize> session : sessions.entrySet()) {
			if (session.getValue() != null) {
				setViewportSize(driver, session.getValue());
			}
			List<Rectangle> ignore = new ArrayList<>(), layout = new ArrayList<>(), all = new ArrayList<>();
			BufferedImage image = capture(settings, pageRegion, ignore, layout);
			if (rotation != null && rotation.getRotation() % 360 != 0) {
				image = rotate(image, rotation.getRotation());
			}
			all.addAll(ignore);
			all.addAll(layout);
			image = prepare(image, all);
			JSONObject stepSettings = new JSONObject(carried.toString());
			settings.getCarried().keySet().forEach(key -> stepSettings.put(key, settings.getCarried().get(key)));
			sendStep(session.getKey(), tag, image, settings.getMatchLevel(), ignore, layout, stepSettings);
		}
	}

	/** The viewport's screenshot, cropped to the target, with the regions in the image's pixels. */
	private BufferedImage capture(SeleniumCheckSettings settings, Region pageRegion, List<Rectangle> ignore, List<Rectangle> layout) throws Exception {
		if (waitBeforeScreenshots > 0) {
			Thread.sleep(waitBeforeScreenshots);
		}
		JavascriptExecutor js = (JavascriptExecutor) driver;
		Rectangle crop = null;
		if (settings.getTargetElement() != null) {
			js.executeScript("var r = arguments[0].getBoundingClientRect();"
					+ "if (r.top < 0 || r.bottom > window.innerHeight) arguments[0].scrollIntoView();", settings.getTargetElement());
			crop = rectangleOf(settings.getTargetElement());
		}
		if (pageRegion != null) {
			List<?> scroll = (List<?>) js.executeScript("return [window.scrollX, window.scrollY, window.devicePixelRatio];");
			double ratio = ((Number) scroll.get(2)).doubleValue();
			crop = new Rectangle((int) ((pageRegion.x - ((Number) scroll.get(0)).doubleValue()) * ratio),
					(int) ((pageRegion.y - ((Number) scroll.get(1)).doubleValue()) * ratio), (int) (pageRegion.width * ratio), (int) (pageRegion.height * ratio));
		}
		for (WebElement element : settings.getIgnoreElements()) {
			if (element != null) ignore.add(rectangleOf(element));
		}
		for (WebElement element : settings.getLayoutElements()) {
			if (element != null) layout.add(rectangleOf(element));
		}
		Object overflow = hideScrollbars ? js.executeScript("var s = document.documentElement.style, o = s.overflow; s.overflow = 'hidden'; return o;") : null;
		byte[] png = ((TakesScreenshot) driver).getScreenshotAs(OutputType.BYTES);
		if (hideScrollbars) {
			js.executeScript("document.documentElement.style.overflow = arguments[0];", overflow);
		}
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		if (crop == null) {
			return image;
		}
		crop = crop.intersection(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
		if (crop.isEmpty()) {
			throw new IllegalStateException("The check's target lies outside the viewport.");
		}
		for (Rectangle region : ignore) region.translate(-crop.x, -crop.y);
		for (Rectangle region : layout) region.translate(-crop.x, -crop.y);
		return image.getSubimage(crop.x, crop.y, crop.width, crop.height);
	}

	private Rectangle rectangleOf(WebElement element) {
		List<?> r = (List<?>) ((JavascriptExecutor) driver).executeScript("var r = arguments[0].getBoundingClientRect(), d = window.devicePixelRatio;"
				+ "return [r.left * d, r.top * d, r.width * d, r.height * d];", element);
		return new Rectangle((int) Math.round(((Number) r.get(0)).doubleValue()), (int) Math.round(((Number) r.get(1)).doubleValue()),
				(int) Math.round(((Number) r.get(2)).doubleValue()), (int) Math.round(((Number) r.get(3)).doubleValue()));
	}

	private static BufferedImage rotate(BufferedImage image, int degrees) {
		int turns = ((degrees / 90) % 4 + 4) % 4;
		boolean sideways = turns % 2 == 1;
		AffineTransform transform = new AffineTransform();
		transform.translate(sideways ? image.getHeight() / 2.0 : image.getWidth() / 2.0, sideways ? image.getWidth() / 2.0 : image.getHeight() / 2.0);
		transform.quadrantRotate(turns);
		transform.translate(-image.getWidth() / 2.0, -image.getHeight() / 2.0);
		return new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(image, null);
	}

	/**
	 * shouldThrowException is ignored; the SDK's close(true) throws when differences are found or
	 * the test is new.
	 */
	public TestResults close(boolean shouldThrowException) throws IOException {
		TestResults results = null;
		for (String sessionId : sessions.keySet()) {
			results = closeSession(sessionId, false);
			runner.addResults(results);
		}
		sessions.clear();
		return results;
	}

	/**
	 * Closes every session before it returns, where the SDK's closeAsync returns at once and
	 * leaves the results to the runner.
	 */
	public void closeAsync() throws IOException {
		close(false);
	}

	public void abortAsync() {
		for (String sessionId : sessions.keySet()) {
			try {
				closeSession(sessionId, true);
			} catch (IOException e) {
				System.out.println("Could not abort session " + sessionId + ": " + e.getMessage());
			}
		}
		sessions.clear();
	}

	public static void setViewportSize(WebDriver driver, RectangleSize size) {
		if (driver instanceof RemoteWebDriver && ((RemoteWebDriver) driver).getSessionId() == null) {
			return; // no browser to size
		}
		for (int attempt = 0; attempt < 3; attempt++) {
			RectangleSize current = getViewportSize(driver);
			if (current.getWidth() == size.getWidth() && current.getHeight() == size.getHeight()) {
				return;
			}
			Dimension window = driver.manage().window().getSize();
			driver.manage().window().setSize(new Dimension(window.getWidth() + size.getWidth() - current.getWidth(),
					window.getHeight() + size.getHeight() - current.getHeight()));
		}
	}

	public static RectangleSize getViewportSize(WebDriver driver) {
		List<?> size = (List<?>) ((JavascriptExecutor) driver).executeScript("return [window.innerWidth, window.innerHeight];");
		return new RectangleSize(((Number) size.get(0)).intValue(), ((Number) size.get(1)).intValue());
	}
}

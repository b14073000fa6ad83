package Utils;

import Core.ApplitoolsSeleniumTestRunner;

import com.applitools.eyes.selenium.Eyes;

import java.net.URISyntaxException;

import org.openqa.selenium.WebDriver;

/**
 * Holds an {@link Eyes} instance and WebDriver generated in
 * {@link ApplitoolsSeleniumTestRunner} run method to supplement easy access.
 * Will enable to generate a open new {@link Eyes} instance if needed.
 * 
 */
public class TestUtils {
	private Eyes eyes;
	private WebDriver driver;
	private ApplitoolsSeleniumTestRunner applitoolsSeleniumTestUtilsCreator;

	private TestUtils(Eyes eyes, WebDriver driver) {
		this.eyes = eyes;
		this.driver = driver;
	}

	public TestUtils(Eyes eyes, WebDriver driver, ApplitoolsSeleniumTestRunner applitoolsSeleniumTest) {
		this(eyes, driver);
		this.applitoolsSeleniumTestUtilsCreator = applitoolsSeleniumTest;
	}

	public Eyes getActiveEyes() throws URISyntaxException {
		if (this.eyes == null) {
			this.eyes = this.applitoolsSeleniumTestUtilsCreator.generateSeleniumEyesInstance();
		}
		return this.eyes;
	}

	public WebDriver getActiveDriver() {
		return this.driver;
	}

	public ApplitoolsSeleniumTestRunner getApplitoolsSeleniumTestRunner() {
		return this.applitoolsSeleniumTestUtilsCreator;
	}
}

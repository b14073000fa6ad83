/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools.eyes.selenium.fluent;

import com.applitools.ICheckSettings;
import com.applitools.eyes.MatchLevel;
import com.applitools.eyes.visualgrid.model.VisualGridOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.openqa.selenium.WebElement;

/**
 * What a check captures (the window, an element or a frame), its name, match level and the
 * regions left out. The options that only a cloud renderer could honour are carried as they are.
 */
public class SeleniumCheckSettings implements ICheckSettings {
	private final WebElement targetElement;
	private String name;
	private MatchLevel matchLevel;
	private final List<WebElement> ignoreElements = new ArrayList<>();
	private final List<WebElement> layoutElements = new ArrayList<>();
	private final JSONObject carried = new JSONObject();

	SeleniumCheckSettings(WebElement targetElement, String kind) {
		this.targetElement = targetElement;
		carried.put("target", kind);
	}

	public SeleniumCheckSettings ignoreDisplacements(boolean ignoreDisplacements) {
		return carry("ignoreDisplacements", ignoreDisplacements);
	}

	public SeleniumCheckSettings fully(boolean fully) {
		return carry("fully", fully);
	}

	public SeleniumCheckSettings fully() {
		return fully(true);
	}

	public void setStitchContent(boolean stitchContent) {
		carry("stitchContent", stitchContent);
	}

	public SeleniumCheckSettings matchLevel(MatchLevel matchLevel) {
		this.matchLevel = matchLevel;
		return this;
	}

	public SeleniumCheckSettings ignore(WebElement... elements) {
		ignoreElements.addAll(Arrays.asList(elements));
		return this;
	}

	public SeleniumCheckSettings layout(WebElement... elements) {
		layoutElements.addAll(Arrays.asList(elements));
		return this;
	}

	public SeleniumCheckSettings scrollRootElement(WebElement element) {
		// Only the element's string form is kept, so nothing is scrolled here, whereas the SDK
		// scrolls that element when it captures the page.
		return carry("scrollRootElement", String.valueOf(element));
	}

	public SeleniumCheckSettings layoutBreakpoints(boolean all) {
		return carry("layoutBreakpoints", all);
	}

	public SeleniumCheckSettings layoutBreakpoints(Integer... widths) {
		return carry("layoutBreakpoints", Arrays.asList(widths));
	}

	public SeleniumCheckSettings variationGroupId(String variationGroupId) {
		return carry("variationGroupId", variationGroupId);
	}

	@Override
	public SeleniumCheckSettings withName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public SeleniumCheckSettings useDom(boolean useDom) {
		return carry("useDom", useDom);
	}

	@Override
	public SeleniumCheckSettings enablePatterns() {
		return carry("enablePatterns", true);
	}

	@Override
	public SeleniumCheckSettings beforeRenderScreenshotHook(String hook) {
		return carry("beforeRenderScreenshotHook", hook);
	}

	@Override
	public SeleniumCheckSettings visualGridOptions(VisualGridOption... options) {
		// The options become a single string of key=value pairs, whereas the SDK passes each
		// option on to the renderer.
		return carry("visualGridOptions", Arrays.toString(options));
	}

	private SeleniumCheckSettings carry(String key, Object value) {
		carried.put(key, value);
		return this;
	}

	public WebElement getTargetElement() {
		return targetElement;
	}

	public String getName() {
		return name;
	}

	public MatchLevel getMatchLevel() {
		return matchLevel;
	}

	public List<WebElement> getIgnoreElements() {
		return ignoreElements;
	}

	public List<WebElement> getLayoutElements() {
		return layoutElements;
	}

	public JSONObject getCarried() {
		return carried;
	}
}

/*
 * Records a user's clicks and typing in a Selenium-driven browser by injecting JavaScript into
 * each page and polling it from its own thread. On each newly loaded page it installs a
 * capture-phase click listener that stores a timestamp and a CSS selector for every click, and it
 * lays a transparent overlay over the page. Once a second, run reads the stored events, handles
 * those newer than the last one handled, and repeats each click through safeClick. Text in clicked
 * input boxes is tracked by selector and passed to the subclass's flushTextInputs on a non-input
 * click, a page change, or the end of recording.
 */
package Actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public abstract class ActionsRecorder extends Thread {

	private static final String initializeEventsArray = "window.events = [];";

	/**
	 * Each click is stored as [time, 'click', null, selector], which is why DATE_INDEX is 0 and
	 * SELECTOR_INDEX is 3. The selector is taken from the second element at the click point,
	 * passing over the topmost one.
	 */
	private static final String clickPushFunction;
	private static final String clickEventListenerAdd;
	private static final String clickEventListenerRemove;
	private static final String defineSafeClickFunction;
	private static final String defineDisableLinksFunction;

	static {
		// The element itself is left out of the event: once removed from the page, it could not be read back.
		clickPushFunction = "window.record = function(e) { events.push([Date.now(), 'click', "
				+ "null, \t\t\t\t\tgetUniqueSelector(document.elementsFromPoint(e.clientX, e.clientY)[1])]);"
				+ "document.elementsFromPoint(e.clientX, e.clientY)[1].focus();return false;}";
		clickEventListenerAdd = "window.addEventListener('click', window.record, true);";
		clickEventListenerRemove = "window.removeEventListener('click', window.record, true);";
		// safeClick detaches the recording listener around its own click, so clicks the recorder
		// performs are not stored as new events.
		defineSafeClickFunction = "window.safeClick = function safeClick(element) {\t\n" + "\t"
				+ "window.removeEventListener('click', window.record, true);\n" + "\t"
				+ "element.click();\n\twindow.addEventListener('click', window.record, true);\n" + "};";
		// getEntireSize takes the largest of the document's and the body's client and scroll
		// heights. disableLinks appends a transparent, absolutely positioned div of that height at
		// z-index 1000, so clicks land on it rather than on the page beneath.
		defineDisableLinksFunction = "function getEntireSize() {\n"
				+ "var scrollWidth = document.documentElement.scrollWidth; \n"
				+ "var bodyScrollWidth = document.body.scrollWidth; \n"
				+ "var totalWidth = Math.max(scrollWidth, bodyScrollWidth); \n"
				+ "var clientHeight = document.documentElement.clientHeight;\n"
				+ "var bodyClientHeight = document.body.clientHeight; \n"
				+ "var scrollHeight = document.documentElement.scrollHeight; \n"
				+ "var bodyScrollHeight = document.body.scrollHeight; \n"
				+ "var maxDocElementHeight = Math.max(clientHeight, scrollHeight); \n"
				+ "var maxBodyHeight = Math.max(bodyClientHeight, bodyScrollHeight); \n"
				+ "var totalHeight = Math.max(maxDocElementHeight, maxBodyHeight); \n"
				+ "return [totalWidth, totalHeight];\n};" + "window.disableLinks = function disableLinks() {\n"
				+ "\t\t\tdocument.body.insertAdjacentHTML('beforeend', '<div style=\"width: 100%; height:' + getEntireSize()[1] "
				+ "+ 'px; background-color: transparent; position: absolute; "
				+ "top: 0; left: 0; z-index: 1000 !important; border-color: deeppink; border-style: inset; border-width: thick;\"></div>')\n" + "};";
	}

	/**
	 * getUniqueSelector walks from the element up through its parents and prepends one step per
	 * level. An id ends the walk at once; otherwise it tries the tag name, then classes, then
	 * name, value, title, placeholder and data- attributes, then nth-of-type and nth-child,
	 * stopping as soon as the steps joined by '>' match exactly one element. It returns undefined
	 * for anything that is not an Element.
	 */
	private static final String defineCssCreatorFunction = "window.getUniqueSelector = function getUniqueSelector(elSrc) {\n"
			+ "  if (!(elSrc instanceof Element)) return;\n" + "  var sSel,\n"
			+ "    aAttr = ['name', 'value', 'title', 'placeholder', 'data-*'], // Common attributes\n" + "    aSel = [],\n"
			+ "    // Derive selector from element\n" + "    getSelector = function(el) {\n"
			+ "      // 1. Check ID first\n" + "      // NOTE: ID must be unique amongst all IDs in an HTML5 document.\n"
			+ "      // https://www.w3.org/TR/html5/dom.html#the-id-attribute\n" + "      if (el.id) {\n"
			+ "        aSel.unshift('#' + el.id);\n" + "        return true;\n" + "      }\n"
			+ "      aSel.unshift(sSel = el.nodeName.toLowerCase());\n" + "      // 2. Try to select by classes\n"
			+ "      if (el.className) {\n" + "        aSel[0] = sSel += '.' + el.className.trim().replace(/ +/g, '.');\n"
			+ "        if (uniqueQuery()) return true;\n" + "      }\n"
			+ "      // 3. Try to select by classes + attributes\n" + "      for (var i=0; i<aAttr.length; ++i) {\n"
			+ "        if (aAttr[i]==='data-*') {\n" + "          // Build array of data attributes\n"
			+ "          var aDataAttr = [].filter.call(el.attributes, function(attr) {\n"
			+ "            return attr.name.indexOf('data-')===0;\n" + "          });\n"
			+ "          for (var j=0; j<aDataAttr.length; ++j) {\n"
			+ "            aSel[0] = sSel += '[' + aDataAttr[j].name + '=\"' + aDataAttr[j].value + '\"]';\n"
			+ "            if (uniqueQuery()) return true;\n" + "          }\n" + "        } else if (el[aAttr[i]]) {\n"
			+ "          aSel[0] = sSel += '[' + aAttr[i] + '=\"' + el[aAttr[i]] + '\"]';\n"
			+ "          if (uniqueQuery()) return true;\n" + "        }\n" + "      }\n"
			+ "      // 4. Try to select by nth-of-type() as a fallback for generic elements\n"
			+ "      var elChild = el,\n" + "        sChild,\n" + "        n = 1;\n"
			+ "      while (elChild = elChild.previousElementSibling) {\n"
			+ "        if (elChild.nodeName===el.nodeName) ++n;\n" + "      }\n"
			+ "      aSel[0] = sSel += ':nth-of-type(' + n + ')';\n" + "      if (uniqueQuery()) return true;\n"
			+ "      // 5. Try to select by nth-child() as a last resort\n" + "      elChild = el;\n"
			+ "      n = 1;\n" + "      while (elChild = elChild.previousElementSibling) ++n;\n"
			+ "      aSel[0] = sSel = sSel.replace(/:nth-of-type\\(\\d+\\)/, n>1 ? ':nth-child(' + n + ')' : ':first-child');\n"
			+ "      if (uniqueQuery()) return true;\n" + "      return false;\n" + "    },\n"
			+ "    // Test query to see if it returns one element\n" + "    uniqueQuery = function() {\n"
			+ "      return document.querySelectorAll(aSel.join('>')||null).length===1;\n" + "    };\n"
			+ "  // Walk up the DOM tree to compile a unique selector\n" + "  while (elSrc.parentNode) {\n"
			+ "    if (getSelector(elSrc)) return aSel.join(' > ');\n" + "    elSrc = elSrc.parentNode;\n" + "  }\n" + "}";

	private static final int INTERVAL = 1000;
	private static final int DATE_INDEX = 0;
	private static final int TYPE_INDEX = 1;
	private static final int SELECTOR_INDEX = 3;

	protected WebDriver driver;

	private volatile boolean isStillRecording;
	/**
	 * Holds the browser-clock time (Date.now) of the newest event handled. window.events keeps
	 * every event on a page across polls, so this mark stops each event from being handled twice.
	 */
	private long timeOfLastEventHandled;

	/**
	 * Holds the input boxes clicked on the current page, keyed by selector. A selector that is
	 * seen again keeps its first entry, and the map is cleared on every page change.
	 */
	private HashMap<String, InputBox> inputBoxes = new HashMap<String, InputBox>();

	public ActionsRecorder(WebDriver driver) {
		this.driver = driver;
	}

	@Override
	public void run() {
		// Starting the mark at the browser's current time skips any events stored before recording
		// began.
		isStillRecording = true;
		timeOfLastEventHandled = getCurrentDate();
		// isStillRecording is volatile, so a stopRecording call from another thread ends the loop
		// after the current poll.
		while (isStillRecording) {
			try {
				startRecording();
				wairForNextCheck();
				analyzeRecordings();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Emits any text typed since the last flush once recording stops.
		flushTextInputs(getUpdatedInputBoxes());
	}

	private void wairForNextCheck() {
		try {
			sleep(INTERVAL);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}				
	}

	public void stopRecording() {
		isStillRecording = false;
	}

	private void startRecording() throws InterruptedException {
		handleNewPageTransfer();

	}

	private void startListening() {
		((JavascriptExecutor) driver).executeScript(clickEventListenerAdd);
	}

	private long getCurrentDate() {
		String getDate = "return Date.now();";
		return (long) ((JavascriptExecutor) driver).executeScript(getDate);
	}

	/**
	 * A page without the events variable has not been prepared yet, which is how a navigation or
	 * reload is detected.
	 */
	private boolean isNewPage() {
		String isEventsExists = "function createEventsArray() {\n" + "    return typeof events === 'undefined';\n"
				+ "} return createEventsArray();";
		return (boolean) ((JavascriptExecutor) driver).executeScript(isEventsExists);
	}

	/**
	 * Runs on each new page, because injected globals do not survive a page change.
	 */
	private void defineVariablesAndFunctions() {
		((JavascriptExecutor) driver).executeScript(defineDisableLinksFunction);
		((JavascriptExecutor) driver).executeScript(clickPushFunction);
		((JavascriptExecutor) driver).executeScript(defineCssCreatorFunction);
		((JavascriptExecutor) driver).executeScript(initializeEventsArray);
		((JavascriptExecutor) driver).executeScript(defineSafeClickFunction);
	}

	public void performSafeClick(WebElement we) {
		((JavascriptExecutor) driver).executeScript("safeClick(arguments[0]);", we);
	}

	private void analyzeRecordings() throws InterruptedException {
		String getEventsResponse = "return window.events;";
		@SuppressWarnings("rawtypes")
		ArrayList events = (ArrayList) ((JavascriptExecutor) driver).executeScript(getEventsResponse);
		if (events != null) {
			for (InputBox inputBox : inputBoxes.values()) {
				inputBox.readValue(); // the page may be left before the next poll
			}
			for (@SuppressWarnings("rawtypes")
			Iterator iterator = events.iterator(); iterator.hasNext();) {
				@SuppressWarnings("unchecked")
				ArrayList<Object> event = (ArrayList<Object>) iterator.next();
				long date = (long) event.get(DATE_INDEX);
				// For example, with the mark at 1000, events stamped 900 and 1000 are skipped, and
				// one stamped 1200 is handled and moves the mark to 1200.
				if (date <= timeOfLastEventHandled) {
					iterator.remove();
					continue;
				}
				timeOfLastEventHandled = date;
				String type = (String) event.get(TYPE_INDEX);
				String selector = (String) event.get(SELECTOR_INDEX);
				switch (type) {
				case "click":
					handleClick(selector);
					break;
				}
				// A click may have navigated away. The remaining events belong to the old page, so
				// handling stops here, and this same call prepares the new page.
				if (handleNewPageTransfer())
					return;
			}
		}
	}

	/**
	 * Returns true only when it prepared a new page. Pending text is flushed first because the old
	 * page's boxes are dropped next; then the scripts, the overlay and the listener are installed.
	 */
	private boolean handleNewPageTransfer() throws InterruptedException {
		if (isNewPage()) {
			flushTextInputs(getUpdatedInputBoxes());
			inputBoxes.clear();
			defineVariablesAndFunctions();
			((JavascriptExecutor) driver).executeScript("disableLinks();");
			startListening();
			return true;
		}
		return false;
	}

	private void handleClick(String selector) {
		// findElements returns an empty list here, where findElement would throw.
		if (driver.findElements(By.cssSelector(selector)).isEmpty()) {
			return; // the element left the page before this poll
		}
		handleClick(selector, false);
	}

	/**
	 * A click on an input registers it for text tracking, while any other click first flushes
	 * changed text, so typing is recorded before the click that follows it. The click is then
	 * performed on the element itself through safeClick.
	 */
	protected void handleClick(String selector, boolean suppressRecording) {
		WebElement element = driver.findElement(By.cssSelector(selector));
		if (element.getTagName().equals("input")) {
			handleInputBox(selector, element);
		} else {
			flushTextInputs(getUpdatedInputBoxes());
		}
		if (elementRequiresASafeClick(element)) {
			performSafeClick(element);
		}
	}

	private boolean elementRequiresASafeClick(WebElement element) {
		return true;
	}

	protected abstract void flushTextInputs(HashSet<InputBox> updatedInputBoxes);

	/**
	 * Reads every tracked box and keeps those whose value differs from the text last reported, and
	 * a box's first report always counts as changed. For example, a box last reported as 'ab' that
	 * now holds 'abc' is returned and its text becomes 'abc'; polled again unchanged, it is left
	 * out.
	 */
	protected HashSet<InputBox> getUpdatedInputBoxes() {
		HashSet<InputBox> updatedInputBoxes = new HashSet<InputBox>();
		for (InputBox inputBox : inputBoxes.values()) {
			String text = inputBox.readValue();
			if (inputBox.setText(text)) {
				updatedInputBoxes.add(inputBox);
			}
		}
		return updatedInputBoxes;

	}

	private void handleInputBox(String selector, WebElement element) {
		InputBox inputBox = inputBoxes.get(selector);
		if (inputBox == null) {
			inputBoxes.put(selector, new InputBox(element, selector));
		}
	}

	/**
	 * Keeps a clicked input's element and selector, its last read value (value), and the text last
	 * reported as changed (text).
	 */
	protected class InputBox {
		private WebElement element;
		private String selector;
		private String text;
		private String value;

		public InputBox(WebElement element, String selector) {
			this.element = element;
			this.selector = selector;
			// Reading at once keeps a value even if the page is left before the next poll.
			readValue();
		}

		public boolean setText(String text) {
			if (this.text != null && this.text.equals(text)) {
				return false;
			} else {
				this.text = text;
				return true;
			}
		}

		/** The element's value, or the value last read while its page was still open. */
		public String readValue() {
			try {
				value = element.getAttribute("value");
			} catch (StaleElementReferenceException e) {
				// its page is gone: keep the value last read
			}
			return value;
		}

		public String getText() {
			return text;
		}

		public String getSelector() {
			return selector;
		}
	}
}

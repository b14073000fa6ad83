/*
 * Builds a driver settings file named after a caller-given prefix, holding a Selenium URL and a
 * set of capabilities.
 */
package SyleDex;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class ProjectDriverConfigFileCreator extends ProjectFileCreator {

	private String seleniumUrl = "";
	private HashMap<String, String> capabilities = new HashMap<>();

	public ProjectDriverConfigFileCreator(String projectPath, String fileName) throws FileNotFoundException,
			UnsupportedEncodingException {
		// A prefix of "chrome" gives the file "chrome_driverConfig.xml".
		super(projectPath, fileName + "_driverConfig.xml");
	}

	public void setSeleniumUrl(String url) {
		this.seleniumUrl = url;
	}

	/**
	 * Adding a key again replaces its earlier value.
	 */
	public void addCapability(String key, String value) {
		capabilities.put(key, value);
	}

	@Override
	protected void initialize() {

		exampleText =
				"<settings>" + "\n" +
						"	<url>" + seleniumUrl + "</url>" + "\n" +
						"	<capabilities>" + "\n";

		// Each key is used verbatim as an element name: ("browserName", "chrome") becomes
		// <browserName>chrome</browserName>. HashMap iteration leaves the element order
		// unspecified.
		for(Map.Entry<String, String> capability : capabilities.entrySet()) {
			exampleText += "		<" + capability.getKey() + ">" + capability.getValue() + "</" + capability.getKey() + ">" + "\n";
		}

		exampleText +=
						"	</capabilities>" + "\n" +
						"</settings>" + "\n";
	}
}

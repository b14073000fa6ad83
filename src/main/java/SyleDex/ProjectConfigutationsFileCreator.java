/*
 * Gives its parent creator configurations.xml in the project path and sets exampleText to one
 * configuration, chromeLocal, that uses applitoolsConf.xml, the chrome driver and a viewport built
 * from the width and height strings.
 */
package SyleDex;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

public class ProjectConfigutationsFileCreator extends ProjectFileCreator {

	private String width = "";
	private String height = "";

	public ProjectConfigutationsFileCreator(String projectPath) throws FileNotFoundException, UnsupportedEncodingException {
		super(projectPath, "configurations.xml");
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	@Override
	protected void initialize() {
		// The text uses width and height as they stand when initialize runs, so it must run after
		// the setters; before them both are empty and the viewport reads width="" height="".
		exampleText =
				"<definitions>" + "\n" +
						"	<configuration name=\"chromeLocal\">" + "\n" +
						"		<applitools>applitoolsConf.xml</applitools>" + "\n" +
						"		<driver>chrome</driver>" + "\n" +
						"		<viewport width=\"" + width + "\" height=\"" + height + "\"></viewport>" + "\n" +
						"	</configuration>" + "\n" +
						"</definitions>";
	}
}

/*
 * Blank job.xml skeleton, and base for job creators that fill in batch, test and viewport values.
 */
package SyleDex;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

public class ProjectJobFileCreator extends ProjectFileCreator {

	/**
	 * These values stay empty unless set. They are used only by subclasses, since this class's
	 * template leaves every attribute blank.
	 */
	protected String batchName = "";
	protected String appName = "";
	protected String testName = "";
	/**
	 * Width and height are kept as strings. RecordedProjectCreator parses them with
	 * Integer.parseInt, so they must be integer strings there.
	 */
	protected String width = "";
	protected String height = "";

	public ProjectJobFileCreator(String projectPath) throws FileNotFoundException, UnsupportedEncodingException {
		// Writes to plain "job.xml".
		super(projectPath, "job.xml");
	}

	public ProjectJobFileCreator(String projectPath, String fileName) throws FileNotFoundException, UnsupportedEncodingException {
		// A prefix such as "login" gives "login_job.xml".
		super(projectPath, fileName + "_job.xml");
	}

	public void setBatchName(String name) {
		this.batchName = name;
	}

	public void setAppName(String name) {
		this.appName = name;
	}

	public void setTestName(String name) {
		this.testName = name;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	@Override
	protected void initialize() {
		exampleText =
				"<job>" + "\n" +
						"	<load>definitions.xml</load>" + "\n" +
						"	<batch name=\"\">" + "\n" +
						"		<test appname=\"\" testname=\"\">" + "\n" +
						"			<configuration> " + "\n" +
						"				<applitools>applitoolsConf.xml</applitools>" + "\n" +
						"				<driver></driver>" + "\n" +
						"				<viewport width=\"\" height=\"\"></viewport>" + "\n" +
						"			</configuration>" + "\n" +
						"			<execute>" + "\n" +
						"				<action type=\"\"></action>" + "\n" +
						"			</execute>" + "\n" +
						"		</test>" + "\n" +
						"	</batch>" + "\n" +
						"</job>";
	}
}

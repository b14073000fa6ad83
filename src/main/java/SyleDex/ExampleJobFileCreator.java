/*
 * Fixed example job.xml with two login tests against a public demo page, using the example
 * definitions and applitoolsConf.xml.
 */
package SyleDex;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

public class ExampleJobFileCreator extends ProjectJobFileCreator {

	/**
	 * The one-argument parent constructor fixes the file name to job.xml.
	 */
	public ExampleJobFileCreator(String path) throws FileNotFoundException, UnsupportedEncodingException {
		super(path);
	}

	@Override
	protected void initialize() {
		// The text is fixed, so the inherited batch, app, test and viewport setters have no effect
		// here. It loads definitions.xml and refers to its keys through var[...] selectors, so it
		// depends on ExampleDefinitionsFileCreator's key names. Both tests run the same navigate,
		// sendkeys, click and checkwindow steps and differ only in test name and typed
		// credentials. They point at applitoolsConf.xml, the name ProjectApplitoolsConfFileCreator
		// writes.
		exampleText =
				"<job>" + "\n" +
						"	<load>definitions.xml</load>" + "\n" +
						"	<batch name=\"my batch\">" + "\n" +
						"		<test appname=\"myapp\" testname=\"failure\">" + "\n" +
						"			<configuration> " + "\n" +
						"				<applitools>applitoolsConf.xml</applitools>" + "\n" +
						"				<driver>chrome</driver>" + "\n" +
						"				<viewport width=\"600\" height=\"600\"></viewport>" + "\n" +
						"			</configuration>" + "\n" +
						"			<execute>" + "\n" +
						"				<action type=\"navigate\">http://the-internet.herokuapp.com/login</action>" + "\n" +
						"				<action type=\"sendkeys\" by=\"css\" selector=\"var[User Name]\">jane.doe@example.com</action>" + "\n" +
						"				<action type=\"sendkeys\" by=\"css\" selector=\"var[Password]\">12345</action>" + "\n" +
						"				<action type=\"click\" by=\"css\" selector=\"var[Login Button]\"></action>" + "\n" +
						"				<action type=\"checkwindow\">step name</action>" + "\n" +
						"			</execute>" + "\n" +
						"		</test>" + "\n" +
						"		<test appname=\"myapp\" testname=\"success\">" + "\n" +
						"			<configuration> " + "\n" +
						"				<applitools>applitoolsConf.xml</applitools>" + "\n" +
						"				<driver>chrome</driver>" + "\n" +
						"				<viewport width=\"600\" height=\"600\"></viewport>" + "\n" +
						"			</configuration>" + "\n" +
						"			<execute>" + "\n" +
						"				<action type=\"navigate\">http://the-internet.herokuapp.com/login</action>" + "\n" +
						"				<action type=\"sendkeys\" by=\"css\" selector=\"var[User Name]\">tomsmith</action>" + "\n" +
						"				<action type=\"sendkeys\" by=\"css\" selector=\"var[Password]\">SuperSecretPassword!</action>" + "\n" +
						"				<action type=\"click\" by=\"css\" selector=\"var[Login Button]\"></action>" + "\n" +
						"				<action type=\"checkwindow\">step name</action>" + "\n" +
						"			</execute>" + "\n" +
						"		</test>" + "\n" +
						"	</batch>" + "\n" +
						"</job>";
	}
}

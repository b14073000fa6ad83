/*
 * Job template for a crawler project, written to job.xml through the one-argument parent
 * constructor.
 */
package SyleDex;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

public class CrawlerJobFileCreator extends ProjectJobFileCreator {

	public CrawlerJobFileCreator(String projectPath) throws FileNotFoundException, UnsupportedEncodingException {
		super(projectPath);
	}

	@Override
	protected void initialize() {
		// Batch, app and test names come from the inherited fields, which stay empty unless their
		// setters are called before create(). The test splits the sitemap into separate tests and
		// crawls sitemap.xml.
		exampleText =
				"<job concurrent_runs=\"1\">\n" +
						"	<load>configurations.xml</load>\n" +
						"	<batch name=\"" + batchName + "\">\n" +
						"		<test appname=\"" + appName + "\" testname=\"" + testName + "\">\n" +
						"			<configurations names=\"chromeLocal\" />\n" +
						"			<SmartSplit to=\"sitemap url groups\" max=\"10\" path=\"sitemap.xml\" />" + "\n" +
						"			<execute>\n" +
						"				<action type=\"crawl\" from=\"sitemap.xml file\" createSeparateTests=\"true\">sitemap.xml</action>\n" +
						"			</execute>\n" +
						"		</test>\n" +
						"	</batch>\n" +
						"</job>";
	}
}

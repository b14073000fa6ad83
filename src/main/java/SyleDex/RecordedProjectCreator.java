/*
 * Records a job interactively. It asks for a start URL, opens Chrome at the set viewport, and
 * records actions until the user presses Enter. It then wraps a navigate action plus the recorded
 * code into job.xml using the batch, app and test names set beforehand.
 */
package SyleDex;

import Actions.ASTRActionsRecorder;

import com.applitools.eyes.RectangleSize;
import com.applitools.eyes.selenium.Eyes;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.Scanner;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;

public class RecordedProjectCreator extends ProjectJobFileCreator {

	public RecordedProjectCreator(String projectPath) throws FileNotFoundException, UnsupportedEncodingException {
		super(projectPath);
	}

	@Override
	protected void initialize() {
		Scanner sc = new Scanner(System.in);
		System.out.println("Where do you want to first navigate?");
		String location = sc.nextLine();

		WebDriver driver = new ChromeDriver();
		// Width and height must be set to integer strings before create(). Their empty defaults
		// make parseInt throw NumberFormatException.
		Eyes.setViewportSize(driver, new RectangleSize(Integer.parseInt(width), Integer.parseInt(height)));

		driver.get(location);

		try {
			ASTRActionsRecorder recorder = new ASTRActionsRecorder(driver);
			recorder.start();

			System.out.println("Press any key to finalize recording.");
			// This blocks until the user enters a line, so recording lasts until Enter is pressed.
			sc.nextLine();
			recorder.stopRecording();
			// join() waits for the recorder to finish after stopRecording(), so getASTRCode()
			// below reads the complete recording.
			recorder.join();

			driver.close();

			// Unlike the parent's template, there is no load element. Each newline in the recorded
			// code becomes a newline plus three tabs, which lines the recorded actions up under
			// execute.
			exampleText =
					"<job>" + "\n" +
							"	<batch name=\"" + batchName + "\">" + "\n" +
							"		<test appname=\"" + appName + "\" testname=\"" + testName + "\">" + "\n" +
							"			<configuration> " + "\n" +
							"				<applitools>applitoolsConf.xml</applitools>" + "\n" +
							"				<driver>chrome</driver>" + "\n" +
							"				<viewport width=\"" + width + "\" height=\"" + height + "\"></viewport>" + "\n" +
							"			</configuration>" + "\n" +
							"			<execute>" + "\n" +
							"				<action type=\"navigate\">" + location + "</action>" +
							"\n\t\t\t" + recorder.getASTRCode().replace("\n", "\n\t\t\t") + "\n" +
							"			</execute>" + "\n" +
							"		</test>" + "\n" +
							"	</batch>" + "\n" +
							"</job>";
		} catch(Exception e) {
			// The exception leaves initialize() before exampleText is set, and create()'s finally
			// block still closes the file.
			driver.quit();
			System.out.println("Recording was not successful.");
			throw new IllegalStateException("Recording was not successful.", e); // nothing is written into the job file
		}
	}

}

/*
 * Runs a one-shot console wizard that asks what to generate, reads each answer as a line from
 * standard input, and passes the answers to creator objects whose create calls write the files.
 * start shows the menu once, and the chosen branch prompts for its values and calls create on each
 * creator in turn. "Done!" is printed afterwards. Every prompt reads through the same Scanner
 * field, and the exceptions declared by the creators propagate to the caller of start.
 */
package Utils;

import SyleDex.CrawlerJobFileCreator;
import SyleDex.ExampleDefinitionsFileCreator;
import SyleDex.ExampleJobFileCreator;
import SyleDex.ProjectApplitoolsConfFileCreator;
import SyleDex.ProjectConfigutationsFileCreator;
import SyleDex.ProjectDefinitionsFileCreator;
import SyleDex.ProjectDriverConfigFileCreator;
import SyleDex.ProjectJobFileCreator;
import SyleDex.ProjectSitemapXmlFileCreator;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.Scanner;

public class UserHelper {

	/**
	 * A single Scanner on System.in serves every prompt, so lines it has already buffered are
	 * never lost to a second reader.
	 */
	private Scanner scanner = new Scanner(System.in);
	
	public void start() throws FileNotFoundException, UnsupportedEncodingException {
		System.out.println("You didn't specify a path to a job.xml file.");
		showInitialMenu();	
	}
	
	private void showInitialMenu() throws FileNotFoundException, UnsupportedEncodingException {
		System.out.println("Choose one of the following to add in this location?");
		System.out.println("1. An empty project.");
		System.out.println("2. A sitemap crawler.");
		System.out.println("3. An example project.");
		System.out.println("4. A new driver config file.");
		System.out.println("5. Cancel.");
		// There is no retry. Any line other than 1 to 5, including an empty one, falls to the
		// default branch, and "Done!" still prints, as it does on cancel. Lowercasing does nothing
		// for these digit labels, so surrounding spaces make an answer wrong.
		String decision = scanner.nextLine();
		switch (decision.toLowerCase()) {
		case "1":
			createAnEmptyProject();
			break;
		case "2":
			createACrawlerProject();
			break;
		case "3":
			createAnExampleProject();
			break;
		case "4":
			addADriverConfigFile();
			break;
		case "5":
			// Exit the initialMenu.
			break;
		default:
			System.out.println("Wrong Input!");
			break;
		}
		System.out.println("Done!");
	}

	/**
	 * Prompts and file writes are interleaved. The key and the batch, app and test names are read,
	 * then the job and conf files are written, and only then are the viewport width and height
	 * asked for. If an earlier create throws, the later prompts never appear and the files already
	 * written remain.
	 */
	private void createACrawlerProject() throws FileNotFoundException, UnsupportedEncodingException {
		String apiKey = requestApplitoolsApiKey();
		CrawlerJobFileCreator jobFileCreator = new CrawlerJobFileCreator("");
		String batchName = requestBatchName();
		jobFileCreator.setBatchName(batchName);
		String appName = requestAppName();
		jobFileCreator.setAppName(appName);
		String testName = requestTestName();
		jobFileCreator.setTestName(testName);
		jobFileCreator.create();
		ProjectApplitoolsConfFileCreator applitoolsConfFileCreator = new ProjectApplitoolsConfFileCreator("", apiKey);
		applitoolsConfFileCreator.create();
		ProjectConfigutationsFileCreator projectConfigurationsfileCreator= new ProjectConfigutationsFileCreator("");
		// Width and height are passed on as raw strings, and nothing here checks that they are
		// numbers.
		String width = requestTestWidth();
		projectConfigurationsfileCreator.setWidth(width);
		String height = requestTestHeight();
		projectConfigurationsfileCreator.setHeight(height);
		projectConfigurationsfileCreator.create();
		ProjectSitemapXmlFileCreator sitemapXmlFileCreator = new ProjectSitemapXmlFileCreator("");
		sitemapXmlFileCreator.create();
	}
	
	private void addADriverConfigFile() throws FileNotFoundException, UnsupportedEncodingException {
		String name = requestFileName();
		// The file name goes to the constructor, while the URL and the capabilities are set
		// afterwards and take effect only when create runs at the end.
		ProjectDriverConfigFileCreator driverConfCreator = new ProjectDriverConfigFileCreator("", name);
		System.out.println("Enter the URL of the Selenium Server:");
		String readValue = scanner.nextLine();
		driverConfCreator.setSeleniumUrl(readValue);
		System.out.println("Would you like to add a desired capability? (y/n)");
		String choice = scanner.nextLine();
		// The loop continues only for an exact lowercase "y", so "Y", "yes" or " y" end it. Each
		// pass adds one name and value pair.
		while(choice.equals("y")) {
			System.out.println("Add desired capability name:");
			String capName = scanner.nextLine();
			System.out.println("Add desired capability value:");
			String capValue = scanner.nextLine();
			driverConfCreator.addCapability(capName, capValue);
			System.out.println("Would you like to add another desired capability? (y/n)");
			choice = scanner.nextLine();
		}
		driverConfCreator.create();
	}

	/**
	 * Writes the job, definitions and Applitools conf files in that order, using a key that was
	 * read before any file is written.
	 */
	private void createAnEmptyProject() throws FileNotFoundException, UnsupportedEncodingException {
		String apiKey = requestApplitoolsApiKey();
		ProjectJobFileCreator jobFileCreator = new ProjectJobFileCreator("");
		jobFileCreator.create();
		ProjectDefinitionsFileCreator definitionsFileCreator = new ProjectDefinitionsFileCreator("");
		definitionsFileCreator.create();
		ProjectApplitoolsConfFileCreator applitoolsConfFileCreator = new ProjectApplitoolsConfFileCreator("", apiKey);
		applitoolsConfFileCreator.create();
	}
	
	/**
	 * Follows the same sequence as the empty project, but uses the example job and definitions
	 * creators.
	 */
	private void createAnExampleProject() throws FileNotFoundException, UnsupportedEncodingException {
		String apiKey = requestApplitoolsApiKey();
		ExampleJobFileCreator jobFileCreator = new ExampleJobFileCreator("");
		jobFileCreator.create();
		ExampleDefinitionsFileCreator definitionsFileCreator = new ExampleDefinitionsFileCreator("");
		definitionsFileCreator.create();
		ProjectApplitoolsConfFileCreator applitoolsConfFileCreator = new ProjectApplitoolsConfFileCreator("", apiKey);
		applitoolsConfFileCreator.create();
	}

	/**
	 * Each request method prints one prompt and returns the next line as it was typed, untrimmed
	 * and possibly empty.
	 */
	private String requestApplitoolsApiKey() {
		System.out.println("Type in your Applitools Api Key:");
		String apiKey = scanner.nextLine();
		return apiKey;
	}
	
	private String requestTestHeight() {
		System.out.println("Type in your desired viewport height:");
		String viewportHeight = scanner.nextLine();
		return viewportHeight;
	}

	private String requestTestWidth() {
		System.out.println("Type in your desired viewport width:");
		String viewportWidth = scanner.nextLine();
		return viewportWidth;
	}
	
	private String requestTestName() {
		System.out.println("Type in your desired test name:");
		String testName = scanner.nextLine();
		return testName;
	}
		
	private String requestAppName() {
		System.out.println("Type in your desired application name:");
		String appName = scanner.nextLine();
		return appName;
	}
		
	private String requestBatchName() {
		System.out.println("Type in your desired batch name:");
		String batchName = scanner.nextLine();
		return batchName;
	}
	
	private String requestFileName() {
		System.out.println("What should be the name of the file?");
		String name = scanner.nextLine();
		return name;
	}
	
}

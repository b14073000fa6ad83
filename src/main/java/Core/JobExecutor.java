/*
 * Reads a job XML document and runs the visual tests it describes. execute checks that the root is
 * a 'job' element, hands each 'load' child to ExternalLoadFilesExtractor, and turns each 'batch'
 * child into one BatchConfiguration whose 'test' nodes are queued in testQueue. It then drains the
 * queue one group at a time. Each test node is parsed into run configurations covering driver,
 * Applitools, viewport, Visual Grid and download settings. At each 'execute' block, one
 * ApplitoolsSeleniumTestRunner is added to applitoolsSeleniumTests per configuration, or per URL
 * index group under a smart split, and ParallelRunsHandler then runs that list. Batches are closed
 * and the assertions report is printed after the loop ends or fails, and on success an optional
 * follow-up script runs before the process exits.
 */
package Core;

import Logs.ApplitoolsSimpleTestRunnerLogger;

import Utils.ASTRConsts;
import Utils.ATTRIBUTE;
import Utils.AssertionsHandler;
import Utils.BatchConfiguration;
import Utils.BatchesHandler;
import Utils.Holders;
import Utils.ParallelRunsHandler;
import Utils.ViewPort;
import Utils.XMLHandler;

import com.applitools.eyes.RectangleSize;
import com.applitools.eyes.selenium.BrowserType;
import com.applitools.eyes.selenium.Configuration;
import com.applitools.eyes.visualgrid.model.DeviceName;
import com.applitools.eyes.visualgrid.model.IosDeviceInfo;
import com.applitools.eyes.visualgrid.model.IosDeviceName;
import com.applitools.eyes.visualgrid.model.ScreenOrientation;

import java.rmi.UnexpectedException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Vector;

import javax.activation.UnsupportedDataTypeException;

import org.openqa.selenium.UnsupportedCommandException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JobExecutor extends XMLHandler {

	/**
	 * Passed to ParallelRunsHandler.run as the concurrency when the job element has no
	 * concurrent_runs attribute.
	 */
	private static final int DEFAULT_NUMBER_OF_CONCURRENT_RUNS=1;
	/**
	 * Root node captured by extractData; execute requires its name to be 'job' in any letter case.
	 */
	private Node JobFirstNode;
	/**
	 * Runners for the current group of tests only: execute clears it before each group, and
	 * addParallelTestRunToQueue fills it while that group's test nodes are parsed.
	 */
	private Queue<ApplitoolsSeleniumTestRunner> applitoolsSeleniumTests = new LinkedList<ApplitoolsSeleniumTestRunner>();
	/**
	 * Holds every queued test node together with its batch configuration while the job is scanned;
	 * execute later drains it in the groups returned by pollNextTestsBatch.
	 */
	private TestQueue testQueue = new TestQueue();

	public JobExecutor(String filePath) throws Exception {
		super(filePath);
	}


	/**
	 * Keeps the document's first child as the job root; execute checks its name, so this node has
	 * to be the job element.
	 */
	protected void extractData(Document doc) {
		Node n = doc.getFirstChild();
		JobFirstNode = n;	
	}

	public void execute() throws Exception { 
		// Any other root name throws before anything is queued or run.
		if (JobFirstNode.getNodeName().toLowerCase().equals("job")) {
			// The mere presence of consequentScript sets KEEP_ENVS, whatever its value.
			String consequentScript = getAttributeValue(JobFirstNode, "consequentScript", null); 
			if (consequentScript!=null) {
				ASTRConsts.KEEP_ENVS = true;
			}
			String concurrentRuns = getAttributeValue(JobFirstNode, "concurrent_runs", null); 
			// A non-numeric value throws NumberFormatException before any child is scanned or any
			// test is queued.
			int numberOfConcurrentRuns = concurrentRuns!=null? Integer.parseInt(concurrentRuns):DEFAULT_NUMBER_OF_CONCURRENT_RUNS;
			NodeList children = JobFirstNode.getChildNodes();
			for (int temp = 0; temp < children.getLength(); temp++) {
				Node nNode = children.item(temp);
				// Child names are compared lower-cased, so 'Batch' and 'LOAD' match; text nodes
				// and other names fall through and are ignored.
				switch (nNode.getNodeName().toLowerCase()) {
				case("batch"):
					handleBatch(nNode);
					break;
				case("load"):
					handleLoad(nNode);
					break;
				}
			} 					
			try{
				// All batch and load children have been scanned at this point, so the queue is
				// complete before the first test runs; each pass handles one group.
				while (!testQueue.isEmpty()) {
					LinkedList<TestQueue.TestQueueElement> nextTestsList = testQueue.pollNextTestsBatch();
					// Clearing here keeps runners from the previous group from being run a second
					// time.
					applitoolsSeleniumTests.clear();
					for (TestQueue.TestQueueElement testQueueElement : nextTestsList) {
						// Tests filtered out by execution tags add no runners, so a group can
						// reach ParallelRunsHandler with fewer runners than test nodes, or with
						// none.
						addTestToApplitoolsSeleniumTests(testQueueElement.getnNode(),testQueueElement.getBatchConfiguration());
					}
					ParallelRunsHandler parallelRunsHandler = new ParallelRunsHandler(applitoolsSeleniumTests);
					// Reread and parsed on every pass; it stays null when the attribute is absent.
					String ufgConcurrencyString = getAttributeValue(JobFirstNode, "ufgConcurrency", null);
					Integer ufgConcurrency = null;
					if (ufgConcurrencyString!=null) {
						ufgConcurrency = Integer.parseInt(ufgConcurrencyString);
					}
					parallelRunsHandler.run(numberOfConcurrentRuns,ufgConcurrency); 	
				}
			}
			finally {
				BatchesHandler.getInstance().closeAllBatches(); // batches are closed even when an exception is thrown.
				String assertionsReport = AssertionsHandler.getInstance().getAssertionsReport();
				System.out.println(assertionsReport);
			}
			if (consequentScript!=null) {
				// The script line is split on single spaces, so no argument can contain a space;
				// the child shares this process's console, and the job waits for it to finish
				// before exiting.
				ProcessBuilder processBuilder = new ProcessBuilder(consequentScript.split(" ")).inheritIO();
				processBuilder.environment().putAll(System.getenv()); // RESULT_URL included
				processBuilder.start().waitFor();
			}
			System.exit(0); // exit only when all tests ran without an exception.
		} 
		else { 
			throw new UnexpectedException("A 'Job' block is expected to be the first block"); 
		}
	}


	/**
	 * Treats the element's text as a file path and passes it to ExternalLoadFilesExtractor; the
	 * created object is not kept, so any effect comes from its constructor.
	 */
	private void handleLoad(Node nNode) throws Exception {
		String pathToLoadFile =  getTextContent(nNode, null);
		new ExternalLoadFilesExtractor(pathToLoadFile);

	}


	/**
	 * Builds one BatchConfiguration per batch element and queues every 'test' child with that same
	 * instance, so all tests of the batch share its settings.
	 */
	private void handleBatch(Node nNode) throws Exception {
		if (nNode.getNodeType() == Node.ELEMENT_NODE) {
			Element eElement = (Element) nNode;
			NamedNodeMap attributes = eElement.getAttributes();
			String batchName = null;
			String batchId = null;
			String notifyoOnCompletion = null; 
			String dontClose = null; // don't close the batch "manually"
			// Attribute names match in any letter case, but each value is read back using the name
			// as written; attributes other than these four are ignored.
			for (int i = 0; i < attributes.getLength(); i++) {
				switch (attributes.item(i).getNodeName().toLowerCase()) {
				case("name") :
					batchName = getAttributeValue(nNode, attributes.item(i).getNodeName(), null);
					break;
				case("id") :
					batchId = getAttributeValue(nNode, attributes.item(i).getNodeName(), null);
					break;
				case("notifyoncompletion") :
					notifyoOnCompletion = getAttributeValue(nNode, attributes.item(i).getNodeName(), null);
					break;
				case("dontclose") :
					dontClose = getAttributeValue(nNode, attributes.item(i).getNodeName(), null);
					break;

				}
			}
			// batchName and batchId stay null when their attributes are absent.
			BatchConfiguration batchConfiguration = new BatchConfiguration(batchName,batchId);
			// Boolean.valueOf returns true only for 'true' in any letter case, so a value such as
			// 'yes' leaves the flag unset.
			if (notifyoOnCompletion!=null && Boolean.valueOf(notifyoOnCompletion) ) {
				batchConfiguration.setIsNotifyOnCompletion(true);
			}
			if (dontClose!=null && Boolean.valueOf(dontClose) ) {
				batchConfiguration.setIsDontClose(true);
			}
			NodeList children = nNode.getChildNodes();
			// Only direct 'test' children are queued, in document order; other children are
			// skipped.
			for (int temp = 0; temp < children.getLength(); temp++) {
				Node nTestNode = children.item(temp); 
				switch (nTestNode.getNodeName().toLowerCase()) {
				case("test"):
					testQueue.add(nTestNode,batchConfiguration);
					break;
				}
			}
		}
	}

	/**
	 * Parses one queued test node. It reads the attributes, applies the execution-tag filter, and
	 * then walks the children in document order, collecting configurations and properties until an
	 * execute block builds runners from them.
	 */
	private void addTestToApplitoolsSeleniumTests(Node nNode, BatchConfiguration batchConfiguration) throws Exception {
		Node smartSplitNode = null;
		Node nodeOfExecute = null;
		HashMap<String,String> testProperties = new HashMap<String,String>();
		if (nNode.getNodeType() == Node.ELEMENT_NODE) {
			Element eElement = (Element) nNode;
			NamedNodeMap attributes = eElement.getAttributes();
			String appName = null; 
			String testName = null;
			String testTags = null;
			String predecessorsTags = null;
			for (int i = 0; i < attributes.getLength(); i++) {
				switch (attributes.item(i).getNodeName().toLowerCase()) {
				case("appname") :
					appName = getAttributeValue(nNode, attributes.item(i).getNodeName(), null);
					break;
				case("testname") :
					testName = getAttributeValue(nNode, attributes.item(i).getNodeName(), null);
					break;
				case("tags") :
					testTags = getAttributeValue(nNode, attributes.item(i).getNodeName(), null);
					break;
				case("predecessors") :
					predecessorsTags = getAttributeValue(nNode, attributes.item(i).getNodeName(), null);
					break;
				}						
			}
			List<String> tagsList = null;
			List<String> predecessorsTagsList = null;
			// Tags are split on single spaces, so 'a  b' yields an empty tag between a and b.
			if (testTags!=null) {
				String [] tags = testTags.split(" ");
				tagsList = Arrays.asList(tags);
			}
			if (predecessorsTags!=null) {
				String [] predecessorsTagsArray = predecessorsTags.split(" ");
				predecessorsTagsList = Arrays.asList(predecessorsTagsArray);
			}			
			// The filter applies only when execution tags are set, and a test passes if any one of
			// its tags is among them; for example, execution tags {smoke} admit tags 'smoke ui'
			// but skip 'ui'.
			if (Holders.getExecutionTagsHolder()!=null && !Holders.getExecutionTagsHolder().isEmpty() ) {
				boolean matchFound = false;
				if (testTags==null) return; // this is a case where "execution" tags exist, but the loaded test does not have any tags
				for (String tag : Holders.getExecutionTagsHolder()) {
					if (tagsList.contains(tag)) {
						// we found a match between the execution tags and test tags, we can execute the current test.
						matchFound = true;
						break;
					}
				}
				if (!matchFound) {
					// execution tags exist, and test tags don't match execution tags. So we cannot run the current test.
					return;
				}
			}
			// appName is required, while a missing testName becomes the empty string.
			if (appName != null) {
				if (testName == null) {
					testName = ""; 
				}
				NodeList testNodeChildren = nNode.getChildNodes();
				// Once an execute block has been seen, any later configuration, configurations or
				// property child throws, so all settings must come before the execute that uses
				// them.
				boolean isExecutionStarted = false;
				Vector<TestRunConfiguration> testRunsConfigurations = new Vector<TestRunConfiguration>();
				for (int temp = 0; temp < testNodeChildren.getLength(); temp++) {
					Node nTestNode = testNodeChildren.item(temp); 
					String errorMsg = "Configurations cannot be made after test execution block";
					switch (nTestNode.getNodeName().toLowerCase()) {
					case("configuration"):
						if (!isExecutionStarted)
							handleSingleAtomicRunConfiguration(nTestNode,testRunsConfigurations);
						else
							throw new UnexpectedException(errorMsg);
						break;
					case("configurations"):
						if (!isExecutionStarted)
							handleRunConfigurations(nTestNode,testRunsConfigurations);
						else
							throw new UnexpectedException(errorMsg);
						break;
					case("property"): // Test Property - a name/value pair passed to the test runners of this test.
						if (!isExecutionStarted) {
							String propName = getAttributeValue(nTestNode, "name", null);
							String propValue = getAttributeValue(nTestNode, "value", null);
							testProperties.put(propName, propValue);
						} else {
							throw new UnexpectedException(errorMsg);
						}
						break;
					// Each execute block builds runners from the configurations and properties
					// gathered so far, so several execute blocks in one test each add their own
					// runners.
					case("execute"):
						isExecutionStarted = true;
						nodeOfExecute = nTestNode;
						handleExecute(nodeOfExecute,batchConfiguration,appName,testName,tagsList,predecessorsTagsList,
								testRunsConfigurations,testProperties,smartSplitNode);
						break;
					// Only execute blocks that come after the smart split use it, because the node
					// is passed on at the moment execute is handled.
					case("smartsplit"):
						if (smartSplitNode==null) 
							smartSplitNode = nTestNode;
						else
							throw new UnexpectedException("A test can only have a single Smart Split."); // a test cannot have more than one "Smart Split" block.
						break;
					}
				}
			}
			else {
				throw new Exception(" 'appname' parameter needs to be set when opening a Test block");
			}
		}
	}

	/**
	 * A Configurations block can have several configuration blocks in it. This function and the function it calls are responsible to extract all test 
	 * run configurations. A single atomic test run configuration is defined by a configuration block.
	 * A configuration block can itself have several configuration blocks defined in the following way:
	 *    <configuration names="name1,name2,name3">
	 *    </configuration>
	 *    Or without 'names' attribute:
	 *    <configuration groups="group1,group2">
	 *    </configuration>
	 *    and can contain other sort of configuration blocks, but only one block of each type as there will be a conflict of which value overrides which.
	 * @param configurationsNode, the Configurations node.
	 * @param testRunsConfigurations, vector containing all atomic test run configurations that were received via other configurations blocks and this block.
	 * @throws Exception
	 */
	private void handleRunConfigurations(Node configurationsNode, Vector<TestRunConfiguration> testRunsConfigurations) throws Exception {
		// The result is a HashSet, so duplicate nodes collapse, and configurations are not added
		// in document order.
		HashSet<Node> realConfigurationNodes = getRealConfigurationNodes(configurationsNode);
		for (Node configuratoinNode : realConfigurationNodes) {
			handleSingleAtomicRunConfiguration(configuratoinNode,testRunsConfigurations);
		}
	}

	// creates the necessary test runners according to the test run configurations (each test runner runs only once).
	private void handleExecute(Node executeNode, BatchConfiguration batchConfiguration, String appName, String testName, List<String> tagsList, List<String> predecessorsTagsList,
			Vector<TestRunConfiguration> testRunsConfigurations,HashMap<String,String> testProperties,Node smartSplitNode) throws Exception {

		// test runner is created for each test run configuration (each test runner represents a single test execution).
		// With a smart split, a runner is created for each group of URL indexes.
		for (TestRunConfiguration runConfiguration : testRunsConfigurations) {
			// Without a smart split, exactly one runner is created per run configuration.
			if(smartSplitNode == null) {
				ApplitoolsSeleniumTestRunner testRun = new ApplitoolsSeleniumTestRunner(runConfiguration,batchConfiguration,
						appName, testName,tagsList,predecessorsTagsList,executeNode,testProperties); // runner created for each separate test run configuration.
				addParallelTestRunToQueue(testRun);
			}
			else {
				// These attributes are read and validated again for each run configuration; 'to'
				// is compared lower-cased, so its letter case does not matter.
				String to = getAttributeValue(smartSplitNode, "to",null);
				if (to==null) throw new UnexpectedException("Smart split criteria (attribute 'to') is not defined");
				String max = getAttributeValue(smartSplitNode, "max",null);
				String urlSitemapIndexesGroupsCriteria = "sitemap url groups";
				String urlCollectionIndexesGroupsCriteria = "collection url groups";
				if (to.toLowerCase().equals(urlSitemapIndexesGroupsCriteria) || to.toLowerCase().equals(urlCollectionIndexesGroupsCriteria)) {
					if (max == null) 
						throw new UnexpectedException("Smart split maximum criteria (attribute 'max') is not defined");
				}
				String path = getAttributeValue(smartSplitNode, "path",null);
				if (to.toLowerCase().equals(urlSitemapIndexesGroupsCriteria)) {
					if (path == null) 
						throw new UnexpectedException("Smart split criteria (attribute 'path') is not defined");
				}
				String collectionName = getAttributeValue(smartSplitNode, "collectionName",null);
				if (to.toLowerCase().equals(urlCollectionIndexesGroupsCriteria)) {
					if (collectionName == null) 
						throw new UnexpectedException("Smart split criteria (attribute 'collectionName') is not defined");
				}
				if (to.toLowerCase().equals(urlCollectionIndexesGroupsCriteria)) {
					if (predecessorsTagsList == null || predecessorsTagsList.isEmpty()) { // smart splitting a collection requires a predecessor test that fills the URL collection.
						throw new UnexpectedException("Smart splitting a URL collection requires a predecessor test to initialize the URL collection with URLs.");
					}
						 
				}
				String maxAttemptsAsString = getAttributeValue(smartSplitNode, "maxAttempts",null);
				// Groups are inclusive, 1-based index ranges of at most max URLs. For example,
				// max=3 with 7 URLs gives 1-3, 4-6 and 7-7, after which low becomes 10 and the
				// loop ends.
				int low = 1;
				int high = Integer.valueOf(max);
				// Stays 0 unless 'to' names one of the two known criteria.
				int numberOfUrls = 0;
				if (to.toLowerCase().equals(urlSitemapIndexesGroupsCriteria)) {
					// The sitemap is read once per run configuration, only to count its URLs.
					SiteMapExtractor sitemapExtractor = new SiteMapExtractor(path);
					// Extract URLs from the sitemap
					numberOfUrls = sitemapExtractor.getURLs().size();
				}
				if (to.toLowerCase().equals(urlCollectionIndexesGroupsCriteria)) {
					numberOfUrls = Holders.getUrlCollection(collectionName).size();
				}
				// With 0 URLs, high becomes 0 and the loop below never runs, so this configuration
				// produces no runners.
				if (numberOfUrls==0) {
					System.out.println("Skipping test as number of URLs to be splitted is 0.");
				}
				// Caps the first group when there are fewer URLs than max; for example, max=10
				// with 4 URLs gives the single group 1-4.
				high = Math.min(high, numberOfUrls);
				while (low <= numberOfUrls) {
					// Each group gets its own runner, built from the same run configuration and
					// execute node.
					ApplitoolsSeleniumTestRunner testRun = new ApplitoolsSeleniumTestRunner(runConfiguration,batchConfiguration,
							appName,testName,tagsList,predecessorsTagsList,executeNode,testProperties); // runner created for each separate test run configuration.
					String group = String.valueOf(low)+"-"+String.valueOf(high); 
					System.out.println("Group:"+group+" was created."); 
					for (int i=low; i<=high; i++) {
						testRun.addSmartSplitIndex(i);
					}
					// maxAttempts, when given, is applied to the runner of every group.
					if (maxAttemptsAsString!=null) {
						testRun.setMaxAttempts(new Integer(maxAttemptsAsString));
					}
					// The group label, such as '4-6', reaches the runner as the local variable
					// SmartSplitGroup.
					testRun.addLocalVariable("SmartSplitGroup", group);
					if (path!=null) {
						testRun.addLocalVariable("SmartSplitSitemapPath", path);
					}
					if (collectionName!=null) {
						testRun.addLocalVariable("SmartSplitCollectionName", collectionName);
					}
					addParallelTestRunToQueue(testRun);
					// Advances low by max and high by the smaller of max and the URLs left from
					// the new low, so the last group ends exactly at numberOfUrls.
					low+=Integer.valueOf(max);
					high+=Math.min(Integer.valueOf(max),numberOfUrls-low+1);
				}

			} 
		}
	}


	/**
	 * Appends to the current group's runner list, which execute hands to ParallelRunsHandler.
	 */
	private void addParallelTestRunToQueue(ApplitoolsSeleniumTestRunner testRun) {
		applitoolsSeleniumTests.add(testRun);
	}



	/**
	 * Builds the test run configurations defined by a single configuration block and adds them to testRunsConfigurations.
	 * The block can configure the driver, Applitools, the Visual Grid, downloads and viewport sizes.
	 * When several viewport sizes are defined, a separate (cloned) run configuration is added for each viewport size.
	 * @param configurationsNode, the configuration block.
	 * @param testRunsConfigurations, vector the created run configurations are added to.
	 * @throws Exception
	 */
	private void handleSingleAtomicRunConfiguration(Node configurationsNode, Vector<TestRunConfiguration> testRunsConfigurations) throws Exception {		
		// These flags let the driver and applitools handlers reject a second block of the same
		// kind inside one configuration.
		boolean isApplitoolsConfigured = false;
		boolean isDriverConfigured = false;
		TestRunConfiguration runConfiguration = new TestRunConfiguration();
		LinkedList<ViewPort> viewportSizes = new LinkedList<ViewPort>();
		// Labels come from the configuration element itself; the driver, applitools and viewport
		// nodes add their own labels.
		runConfiguration.addLables(getMultipleValuesOfAttribute(configurationsNode,ATTRIBUTE.LABELS));
		NodeList children = configurationsNode.getChildNodes();
		boolean visualGridRenderingUsed = false;
		for (int temp = 0; temp < children.getLength(); temp++) {
			Node nNode = children.item(temp); 
			// Child names are matched lower-cased, and unknown names are ignored.
			switch (nNode.getNodeName().toLowerCase()) {
			case ("driver"): // The node is a "Driver node" -  meaning it has the necessary parameters for configuring a driver.
				isDriverConfigured = handleDriverConfiguration(isDriverConfigured, runConfiguration, nNode);
				break;
			case("applitools"): // The node is an "Applitools node" -  meaning it has the necessary parameters for configuring Applitools.
				isApplitoolsConfigured = handleApplitoolsConfiguration(isApplitoolsConfigured, runConfiguration,
						nNode);
				break;
			case("viewport"):
				handleViewportSizeConfiguration(viewportSizes,nNode);
				break;
			case("visualgrid"):
				visualGridRenderingUsed = true;
				handleVisualGrid(runConfiguration, nNode);
				break;
			case("download"): // node defines a location for downloaded diffs, baselines, currents or a JSON report.
				handleDownload(runConfiguration, nNode);
				break;																		
			}
		}							
		// Cloning happens after all children are read, so each clone carries the same driver, grid
		// and download settings. For example, viewports 1024x768 and 800x600 give two
		// configurations differing only in viewport, while a visualgrid block with two viewports
		// throws before anything is added.
		if (!viewportSizes.isEmpty()) {
			if (viewportSizes.size()>1 && visualGridRenderingUsed) 
				throw new UnsupportedCommandException("When Visual Grid rendering is used, only a single viewport size is allowed.");
			for (ViewPort viewport : viewportSizes) {
				TestRunConfiguration tmpRunConfiguration = runConfiguration.clone();
				tmpRunConfiguration.setViewportSize(viewport); // this is an object so a reference is influenced. So it needs to be "cloned" and a different instance is created to prevent this reference problem.
				testRunsConfigurations.add(tmpRunConfiguration);
			}
		} else {
			// With no viewport child, the single configuration is added as it is.
			testRunsConfigurations.add(runConfiguration);
		}
	} 

	/**
	 * Each visualgrid block builds a fresh Eyes Configuration and adds it to the run
	 * configuration; 'device' and 'chromedeviceemulation' are handled identically.
	 */
	private void handleVisualGrid(TestRunConfiguration runConfiguration, Node configNode) throws Exception {
		Configuration eyesGridConfiguration = new Configuration();
		String disableBrowserFetching = getAttributeValue(configNode, "disableBrowserFetching", null);
		// parseBoolean treats anything other than 'true' in any letter case as false.
		if (disableBrowserFetching!=null) {
			eyesGridConfiguration.setDisableBrowserFetching(Boolean.parseBoolean(disableBrowserFetching));
		}
		NodeList children = configNode.getChildNodes();
		for (int temp = 0; temp < children.getLength(); temp++) {
			Node nNode = children.item(temp); 
			switch (nNode.getNodeName().toLowerCase()) {
			case ("device"):
				addGridChromeEmulationDevice(nNode, eyesGridConfiguration);
				break;
			case ("browser"):
				addGridBrowser(nNode, eyesGridConfiguration);
				break;
			case ("chromedeviceemulation"):
				addGridChromeEmulationDevice(nNode, eyesGridConfiguration);
				break;
			case ("iosdevice"):
				addGridIOSDevice(nNode, eyesGridConfiguration);
				break;
			}						
		}
		runConfiguration.addGridConfiguration(eyesGridConfiguration);
	}

	/**
	 * name and orientation must equal enum constant names exactly, and orientation defaults to
	 * PORTRAIT. A missing name fails inside valueOf, and any failure in the block is reported with
	 * the same message.
	 */
	private void addGridIOSDevice(Node nNode, Configuration eyesGridConfiguration) throws UnsupportedDataTypeException {
		String name = getAttributeValue(nNode, "name", null);
		String orientation = getAttributeValue(nNode, "orientation", null);
		try {
			IosDeviceName deviceName = IosDeviceName.valueOf(name);
			ScreenOrientation screenOrientation = orientation!=null ? ScreenOrientation.valueOf(orientation):ScreenOrientation.PORTRAIT;
			eyesGridConfiguration.addBrowser(new IosDeviceInfo(deviceName, screenOrientation));
		} catch (Exception e) {
			throw new UnsupportedDataTypeException("'name' or 'orientation' attributes either don't exist or are assigned an invalid value.");
		}
	}

	/**
	 * Follows the same rules as addGridIOSDevice, but registers a Chrome device emulation through
	 * addDeviceEmulation.
	 */
	private void addGridChromeEmulationDevice(Node nNode, Configuration eyesGridConfiguration) throws UnsupportedDataTypeException {
		String name = getAttributeValue(nNode, "name", null);
		String orientation = getAttributeValue(nNode, "orientation", null);
		try {
			DeviceName deviceName = DeviceName.valueOf(name);
			ScreenOrientation screenOrientation = orientation!=null ? ScreenOrientation.valueOf(orientation):ScreenOrientation.PORTRAIT;
			eyesGridConfiguration.addDeviceEmulation(deviceName, screenOrientation);
		} catch (Exception e) {
			throw new UnsupportedDataTypeException("'name' attribute either doesn't exist or is assigned an invalid value.");
		}
	}

	/**
	 * Width and height must parse as integers, and type is upper-cased before the enum lookup, so
	 * its letter case does not matter. A missing attribute fails inside the parse or the lookup
	 * and is reported with that attribute's name.
	 */
	private void addGridBrowser(Node nNode, Configuration eyesGridConfiguration) throws UnsupportedDataTypeException {
		String type = getAttributeValue(nNode, "type", null);
		String width = getAttributeValue(nNode, "width", null);
		String height = getAttributeValue(nNode, "height", null);
		int vpWidth,vpHeight;
		try {
			vpWidth = new Integer(width);
		} catch (Exception e) {
			throw new UnsupportedDataTypeException("The 'width' attribute doesn't exist or assigned an invalid value.");
		}		
		try {
			vpHeight = new Integer(height);
		} catch (Exception e) {
			throw new UnsupportedDataTypeException("The 'height' attribute doesn't exist or assigned an invalid value.");
		}	
		BrowserType browserType;
		try {
			browserType = BrowserType.valueOf(type.toUpperCase());
		} catch (Exception e) {
			throw new UnsupportedDataTypeException("The 'type' attribute doesn't exist or assigned an invalid value.");
		}
		eyesGridConfiguration.addBrowser(vpWidth, vpHeight, browserType);
	}

	/**
	 * Without names or groups, the node is itself the configuration. With either, the block must
	 * have no child nodes at all, and the nodes are looked up by name in the configuration nodes
	 * holder.
	 */
	private HashSet<Node> getRealConfigurationNodes(Node configurationsNode) throws Exception {
		HashSet<Node> configurationsSet = new HashSet<Node> ();
		String names = getAttributeValue(configurationsNode, "names",null);
		String groups = getAttributeValue(configurationsNode, "groups",null);
		if (names==null && groups ==null) {
			configurationsSet.add(configurationsNode);
			return configurationsSet;
		}
		if (configurationsNode.getChildNodes().getLength()!=0) throw new Exception(
				"Configuration block is not properly defined (if names or groups are defined, no child blocks are allowed)");
		HashSet<String> allConfigurationNames = extractConfigurationNames(names, groups);
		for(String name : allConfigurationNames) {
			configurationsSet.add(Holders.getConfigurationNodesHolderInstance().getVariableValue(name));
		}
		return configurationsSet;
	}

	/**
	 * Spaces are removed before splitting on commas. For example, names 'a, b' and groups 'g1',
	 * where g1 holds 'b,c', yield {a, b, c}.
	 */
	private HashSet<String> extractConfigurationNames(String names, String groups){
		HashSet<String> configurationNames = new HashSet<String>();
		if (names!=null) {
			configurationNames.addAll(Arrays.asList(names.replace(" ", "").split(",")));
		}
		if (groups!=null) {
			String [] groupsArray = groups.replace(" ", "").split(",");
			for (int i=0; i < groupsArray.length; i++) {
				String groupConfigurationsNames = Holders.getConfigurationGroupsHolder().getVariableValue(groupsArray[i]);
				configurationNames.addAll(Arrays.asList(groupConfigurationsNames.replace(" ","").split(",")));
			}
			return configurationNames;
		} 
		return configurationNames;
	}

	/**
	 * The type attribute, compared lower-cased, selects the target, and other types are ignored.
	 * The element text is the location, and a 'json report' also takes a 'name' attribute.
	 */
	private void handleDownload(TestRunConfiguration runConfiguration, Node nNode) {
		String type = getAttributeValue(nNode, "type",null);
		switch (type.toLowerCase()) {
		case("diffs"):
			runConfiguration.addDownlaodDiffsLocation(getTextContent(nNode,null));
			break;
		case("baselines"):
			runConfiguration.addDownlaodBaselinesLocation(getTextContent(nNode,null));
			break;
		case("currents"):
			runConfiguration.addDownlaodCurrentsLocation(getTextContent(nNode,null));
			break;
		case("json report"):
			runConfiguration.addJsonReportLocation(getTextContent(nNode,null),getAttributeValue(nNode, "name",null));
		}
	}

	/**
	 * Both width and height are needed and must parse as integers; the viewport carries its own
	 * labels and is logged when added.
	 */
	private void handleViewportSizeConfiguration(LinkedList<ViewPort> viewportSizes, Node viewportNode) throws UnexpectedException {
		String width = getAttributeValue(viewportNode, "width", null);
		String height = getAttributeValue(viewportNode, "height", null);
		if (width != null && height != null) {
			RectangleSize rectSize = new RectangleSize(Integer.parseInt(width),Integer.parseInt(height));
			ViewPort viewport = new ViewPort(rectSize);
			viewport.addLables(getMultipleValuesOfAttribute(viewportNode,ATTRIBUTE.LABELS));
			ApplitoolsSimpleTestRunnerLogger.getInstance().log("Viewport added: "+rectSize.toString());
			viewportSizes.add(viewport);			
		} else {
			throw new UnexpectedException("There is a Driver configuration conflict");
		}
	}



	/**
	 * Returns the new flag for the caller to keep; if called with true it throws instead, so one
	 * configuration holds at most one driver block.
	 */
	private boolean handleDriverConfiguration(boolean isDriverConfigured, TestRunConfiguration runConfiguration,
			Node driverConfNode) throws Exception {
		if (!isDriverConfigured) {
			configureDriver(runConfiguration,driverConfNode);
			runConfiguration.addLables(getMultipleValuesOfAttribute(driverConfNode,ATTRIBUTE.LABELS));
			isDriverConfigured = true;
		} else {
			throw new UnexpectedException("There is a Driver configuration conflict");
		}
		return isDriverConfigured;
	}

	/**
	 * Follows the same pattern as the driver handler: the element text is stored as the Applitools
	 * config file path, and a second applitools block in one configuration throws.
	 */
	private boolean handleApplitoolsConfiguration(boolean isApplitoolsConfigured, TestRunConfiguration runConfiguration,
			Node applitoolsConfNode) throws UnexpectedException {
		if (!isApplitoolsConfigured) {					
			String applitoolsConfigFile = getTextContent(applitoolsConfNode, null);
			ApplitoolsSimpleTestRunnerLogger.getInstance().log("Applitools Config File: "+applitoolsConfigFile);
			runConfiguration.setApplitoolsConfigFile(applitoolsConfigFile);
			runConfiguration.addLables(getMultipleValuesOfAttribute(applitoolsConfNode,ATTRIBUTE.LABELS));
			isApplitoolsConfigured = true;
		} else {
			throw new UnexpectedException("There is an Applitools configuration conflict");
		}
		return isApplitoolsConfigured;
	}


	/**
	 * Sets the given driver configuration node (XML node) as the driver configurator of the run configuration.
	 * @param runConfiguration
	 * @param nNode
	 * @throws Exception
	 */
	private void configureDriver(TestRunConfiguration runConfiguration, Node nNode) throws Exception { 
		// The XML node itself is stored; it is not parsed here.
		runConfiguration.setDriverConfigurator(nNode);
	}

}

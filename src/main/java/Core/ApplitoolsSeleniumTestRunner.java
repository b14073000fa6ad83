/*
 * Runs one scripted visual test on a browser, device or no browser at all. Each pass of run()
 * builds an Eyes instance tied to a resolved batch, gets a driver from the DriverConfigurator (or
 * a NoneDriver), and hands every child of the cloned execute node to an ActionsHandler in document
 * order. It then closes Eyes, and on failure aborts Eyes before rethrowing. Closing collects
 * results, can push the result URL into this process's environment, downloads the requested images
 * and JSON reports, and queues the batch for later closure through the shared BatchesHandler.
 * Batch settings, smart-split indexes and local variables are held per instance and read by
 * TestUtils and the actions through the getters.
 */
package Core;

import Actions.ActionsHandler;

import Logs.ApplitoolsSimpleTestRunnerLogger;

import Utils.ASTRApplitoolsTestResultsHandler;
import Utils.ASTRConsts;
import Utils.BatchClosureConig;
import Utils.BatchConfiguration;
import Utils.BatchesHandler;
import Utils.EnvironmentVariablesHandler;
import Utils.NoneDriver;
import Utils.TestUtils;

import com.applitools.eyes.BatchInfo;
import com.applitools.eyes.RectangleSize;
import com.applitools.eyes.TestResultContainer;
import com.applitools.eyes.TestResults;
import com.applitools.eyes.TestResultsSummary;
import com.applitools.eyes.selenium.Eyes;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.openqa.selenium.WebDriver;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplitoolsSeleniumTestRunner implements Runnable{

	private BatchConfiguration batchConfiguration;
	private String appName;
	private String testName;
	private Node executeNode;
	private EyesConfigurator eyesConfigurator;
	private DriverConfigurator driverConfigurator;
	private TestRunConfiguration testRunConfiguration;
	private HashMap<String, String> localVariables;
	/**
	 * Stays null until addSmartSplitIndex is first called. Once it exists, run() also stops as
	 * soon as the list is empty, so code that removes entries through the getter can end the
	 * retries early.
	 */
	private LinkedList<Integer> smartSplitIndexes;
	
	public List<String> getTagsList() {
		return tagsList;
	}

	/**
	 * Number of passes run() makes. The default of 1 gives a single pass, and setMaxAttempts must
	 * be called before run() to change it.
	 */
	private int maxAttempts = 1;                  
	private List<String> tagsList = null; 	
	private List<String> predecessorsTagsList; 
		
	public ApplitoolsSeleniumTestRunner(TestRunConfiguration runConfiguratoin,BatchConfiguration batchConfiguration,String appName, String testName, List<String> tagsList, List<String> predecessorsTagsList, Node executeNode, HashMap<String, String> testProperties) throws Exception {
		this.batchConfiguration = batchConfiguration;
		this.appName = appName;
		this.testName = testName;
		// A deep copy, so this runner walks its own action nodes even if the shared document is
		// changed later.
		this.executeNode = executeNode.cloneNode(true);
		this.tagsList = tagsList;
		this.predecessorsTagsList = predecessorsTagsList;
		eyesConfigurator = new EyesConfigurator(runConfiguratoin.getApplitoolsConfigFile(), testProperties,runConfiguratoin.getGridConfiguration(), batchConfiguration);
		driverConfigurator = runConfiguratoin.getDriverConfigurator();
		this.testRunConfiguration = runConfiguratoin;
		localVariables = new HashMap<String, String>();
	}
	
	public List<String> getPredecessorsTagsList() {
		return predecessorsTagsList;
	}

	@Override
	public void run() {
		// With no split indexes, this is just a countdown of maxAttempts. With split indexes, it
		// also needs at least one index left. For example, maxAttempts 3 and an empty but non-null
		// list gives zero passes.
		while((maxAttempts)>0 && ((smartSplitIndexes!=null && !smartSplitIndexes.isEmpty()) || smartSplitIndexes==null && maxAttempts>0)){
			Eyes eyes = null;
			try {
				// If creation throws, the error is shown and the pass is counted without running the test.
				eyes = generateSeleniumEyesInstance();
			} catch (URISyntaxException e) {
				e.printStackTrace();
				ApplitoolsSimpleTestRunnerLogger.getInstance().log(Arrays.toString(e.getStackTrace()));
				maxAttempts--; // a pass without Eyes cannot run
				continue;
			}
			ApplitoolsSimpleTestRunnerLogger.getInstance().log(eyesConfigurator.toString()); 
			try {
				executeTest(eyes);
			} catch (Exception e) {
				e.printStackTrace();
				ApplitoolsSimpleTestRunnerLogger.getInstance().log(Arrays.toString(e.getStackTrace()));
			}
			// Counts down on every pass, whether the test passed or failed.
			maxAttempts--;
		}
	}
	

	public Eyes generateSeleniumEyesInstance() throws URISyntaxException{
		Eyes eyes = eyesConfigurator.createSeleniumEyes();
		eyes.setBatch(getBatchInfo());
		return eyes;
	}

	public com.applitools.eyes.images.Eyes generateImagesEyesInstance() throws URISyntaxException{
		com.applitools.eyes.images.Eyes eyes = eyesConfigurator.createImagesEyes();
		eyes.setBatch(getBatchInfo());
		return eyes;
	}
	
	private BatchInfo getBatchInfo() {
		
		BatchInfo batchInfo = null;

		String ciBatchId = System.getenv("APPLITOOLS_BATCH_ID");
		String jenkinsBatchName = System.getenv("JOB_NAME");
		String teamcityBatchName = System.getenv("APPLITOOLS_BATCH_NAME");
		
		// A configured batch name wins and gives the batch shared through BatchesHandler. Next
		// come JOB_NAME, then APPLITOOLS_BATCH_NAME, but each only when APPLITOOLS_BATCH_ID is
		// also set. Otherwise the test name is used.
		if(batchConfiguration.getBatchName()!=null){
			batchInfo = BatchesHandler.getInstance().getBatch(batchConfiguration);
		}
		else if(jenkinsBatchName!=null && ciBatchId!=null){
			batchInfo = new BatchInfo(jenkinsBatchName); 
		}
		else if(teamcityBatchName!=null && ciBatchId!=null){
			batchInfo = new BatchInfo(teamcityBatchName); 
		}
		else {
			batchInfo = new BatchInfo(testName); 
		}
	    // The id is set after the name. A configured id overrides APPLITOOLS_BATCH_ID: with both
	    // set to "a" and "b", the batch ends up with id "b".
	    if(ciBatchId!=null){
	    	batchInfo.setId(ciBatchId);
	    }
	    if(batchConfiguration.getBatchId()!=null){
	    	batchInfo.setId(batchConfiguration.getBatchId());
	    }
		return batchInfo;
	}
	
	private void executeTest(Eyes eyes) throws Exception {
		WebDriver driver = null;
		// Without a driver configurator the test runs against a NoneDriver.
		if (driverConfigurator != null) {
			driver = driverConfigurator.createDriver();
		} else {
			driver = new NoneDriver();
		}
		
		if (driver == null) {
			throw new NullPointerException("Could not instantiate webdriver at line");
		}

		try {
			// The viewport is sized before any action runs, so the first checkpoint already uses
			// it.
			if(testRunConfiguration.getViewPort()!=null){
				Eyes.setViewportSize(driver, testRunConfiguration.getViewPort().getRectangleSize());
			}
			NodeList testNodeChildren = executeNode.getChildNodes();
			TestUtils testUtils = new TestUtils(eyes, driver, this);
			ActionsHandler actionHandler = new ActionsHandler(testUtils, testRunConfiguration.getLables());
			// Every child is passed on, text and comment nodes included. Filtering them is left to
			// ActionsHandler.
			for (int temp = 0; temp < testNodeChildren.getLength(); temp++) {
				Node nNode = testNodeChildren.item(temp);
				actionHandler.handle(nNode);
			}
			// Reached only when every action succeeded. Any exception skips it, goes to the abort
			// below, and then propagates to run().
			closeEyes(eyes);
		} catch (Exception e) {
			eyes.abortAsync(); // Abort test in case of failure
			throw e;
		} finally {
			// Close the browser.
			driver.quit();
		}
	}
	
	public LinkedList<TestResults> closeEyes(Eyes eyes) throws Exception,
			IOException, InterruptedException, JSONException {
		LinkedList<TestResults> returnedTestResults = new LinkedList<TestResults>();
		TestResults testResults = null;
		String apiBatchUri = null;
		
		if (eyes.getIsOpen()) {
			// With a grid runner, the test is closed asynchronously and every result the runner
			// holds is returned. Otherwise only this test's result is returned, and it also goes
			// through handleTestResults.
			if (eyesConfigurator.getGridRunner() != null) {
				eyes.closeAsync();
				TestResultsSummary runnerTestResults = eyesConfigurator.getGridRunner().getAllTestResults(false);
				// The batch URI comes from the first container in the summary that holds results.
				TestResultContainer[] allResults = runnerTestResults.getAllResults();
				for(int i=0; i<allResults.length; i++){
					if(allResults[i].getTestResults()==null) continue;
					if(apiBatchUri==null) apiBatchUri = allResults[i].getTestResults().getApiUrls().getBatch();
					returnedTestResults.add(allResults[i].getTestResults());
				}
			} else {
				testResults = eyes.close(false);
				handleTestResults(testResults);		
				
				apiBatchUri = testResults.getApiUrls().getBatch();
				returnedTestResults.add(testResults);
			}
			// Closure is only queued, not done here. It is skipped when the batch is marked
			// don't-close or no batch URI was found.
			if(apiBatchUri!=null && !batchConfiguration.getIsDontClose()){
				String batchId = BatchesHandler.getInstance().getBatch(batchConfiguration).getId();
				BatchClosureConig batchClosureConig = new BatchClosureConig(eyesConfigurator.getAPiKey(), batchId, apiBatchUri);
				BatchesHandler.getInstance().addBatchesToClose(batchClosureConig);
			}
		}
		return returnedTestResults;
	}
	
	/**
	 * Variant for image-based Eyes. It returns nothing and never queues batch closure.
	 */
	public void closeEyes(com.applitools.eyes.images.Eyes eyes) throws Exception,
	IOException, InterruptedException, JSONException {
		TestResults testResults = null;
		if (eyes.getIsOpen()) {
			testResults = eyes.close(false);
			handleTestResults(testResults);
		}
	}
	
	/**
	 * Static, so the numbering is shared by all runner instances and keeps rising across tests in
	 * the same JVM.
	 */
	private static int jsonDownloadIndex = 1;
	
	private void handleTestResults(TestResults testResults) throws Exception, IOException, InterruptedException, JSONException{
		// Exposes the result URL as RESULT_URL in this process's environment.
		if(ASTRConsts.KEEP_ENVS){
			HashMap<String, String> myMap = new HashMap<String, String>();
	        myMap.put("RESULT_URL", testResults.getUrl());
			EnvironmentVariablesHandler.setEnv(myMap);
		}
		
		if(testRunConfiguration.hasDownloadRequests()){
			String viewkey = eyesConfigurator.getViewKey();
			ASTRApplitoolsTestResultsHandler testResultsHandler = new ASTRApplitoolsTestResultsHandler(testResults,viewkey);

			for(String location : testRunConfiguration.getDownloadBaselinesLocations()){
				testResultsHandler.downloadBaselineImages(location);
			}

			for(String location : testRunConfiguration.getDownloadCurrentsLocations()){
				testResultsHandler.downloadCurrentImages(location);
			}

			for(String location : testRunConfiguration.getDownloadDiffsLocations()){
				testResultsHandler.downloadDiffs(location);
			}

			for(Map.Entry<String, String> report : testRunConfiguration.getJsonReportsRequest().entrySet()){
				// The file name joins the counter, the report key and the viewport text. With
				// counter 1 and key "k" it becomes "json1-k(<viewport>)", or "json1-k()" with no
				// viewport configured.
				testResultsHandler.downloadJsonResult(report.getValue(), new StringBuilder("json").append(jsonDownloadIndex)
																								   .append("-").append(report.getKey()).append("(")
																								   .append(testRunConfiguration.getViewPort()!=null ? testRunConfiguration.getViewPort().toString() : "").append(")").toString());
				jsonDownloadIndex++;
			}
		}
	}

	public BatchConfiguration getBatchConfiguration() {
		return batchConfiguration;
	}
	
	public String getAppName() {
		return appName;
	}

	public String getTestName() {
		return testName;
	}

	public RectangleSize getViewportSize(){
		// Null when the run configuration has no viewport.
		if(testRunConfiguration.getViewPort()!=null){ 
			return testRunConfiguration.getViewPort().getRectangleSize();
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static void setEnv(HashMap<String, String> newenv) throws Exception {
	    try {
	        Class<?> processEnvironmentClass = Class.forName("java.lang.ProcessEnvironment");
	        Field theEnvironmentField = processEnvironmentClass.getDeclaredField("theEnvironment");
	        theEnvironmentField.setAccessible(true);
	        HashMap<String, String> env = (HashMap<String, String>) theEnvironmentField.get(null);
	        env.putAll(newenv);
	        Field theCaseInsensitiveEnvironmentField = processEnvironmentClass.getDeclaredField("theCaseInsensitiveEnvironment");
	        theCaseInsensitiveEnvironmentField.setAccessible(true);
	        HashMap<String, String> cienv = (HashMap<String, String>) theCaseInsensitiveEnvironmentField.get(null);
	        cienv.putAll(newenv);
	    } catch (NoSuchFieldException e1) {
	    }
	}

	public HashMap<String, String> getLocalVariables() {
		return localVariables;
	}

	public void addLocalVariable(String key, String value) {
		localVariables.put(key, value);
	}

	public void addSmartSplitIndex(int i) {
		// Created lazily, because a null list tells run() that split indexes are not in use.
		if(smartSplitIndexes==null)
			smartSplitIndexes = new LinkedList<Integer>();
		smartSplitIndexes.add(i);
	}

	public LinkedList<Integer> getSmartSplitIndexes() {
		return smartSplitIndexes;
	}

	public void setMaxAttempts(int maxAttempts) {
		this.maxAttempts = maxAttempts;
	}
	
}

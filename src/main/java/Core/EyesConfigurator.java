/*
 * Builds Applitools Eyes instances from an Eyes-settings XML file. extractData first resets a few
 * defaults, then copies each recognised child of the root element into private fields.
 * createSeleniumEyes and createImagesEyes apply whichever of those fields are set to a new Eyes,
 * so they reflect only what extractData has already read. The grid configuration passed to the
 * constructor decides the runner: when it is null each batch gets a classic runner, and otherwise
 * the shared Visual Grid runner is used. The static globalProxySettings is shared by every
 * instance and holds the first proxy seen, and later proxies are checked against it.
 */
package Core;

import Utils.ASTRConsts;
import Utils.BatchConfiguration;
import Utils.BatchesHandler;
import Utils.ParallelRunsHandler;
import Utils.XMLHandler;

import com.applitools.eyes.AccessibilityGuidelinesVersion;
import com.applitools.eyes.AccessibilityLevel;
import com.applitools.eyes.AccessibilitySettings;
import com.applitools.eyes.FixedCutProvider;
import com.applitools.eyes.MatchLevel;
import com.applitools.eyes.ProxySettings;
import com.applitools.eyes.StdoutLogHandler;
import com.applitools.eyes.config.Configuration;
import com.applitools.eyes.selenium.ClassicRunner;
import com.applitools.eyes.selenium.Eyes;
import com.applitools.eyes.selenium.StitchMode;
import com.applitools.eyes.selenium.positioning.ImageRotation;
import com.applitools.eyes.visualgrid.services.VisualGridRunner;

import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.UnexpectedException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EyesConfigurator extends XMLHandler 
{
	private String apiKey;
	private ProxySettings proxySettings;
	/**
	 * Static, so one value serves every EyesConfigurator in the JVM. It is set only by the first
	 * handleProxy call.
	 */
	private static ProxySettings globalProxySettings;
	private String serverUrl;
	private MatchLevel matchLevelValue;
	private String hostOS;
	private String hostApp;
	private String baselineEnvName;
	private Boolean fullpage;
	private boolean hideScrollbars;
	private StitchMode stitchMode;
	private String branch;
	private String parentBranch;
	/**
	 * Kept as text and turned into an int only when an Eyes is created, so a non-numeric value
	 * fails at creation, not while parsing. waitBeforeScreenshot and scaleRatio work the same way.
	 */
	private String matchTimeOut;
	private String waitBeforeScreenshot;
	private Boolean saveFailedTests;
	private boolean saveNewTests;
	private FixedCutProvider fixedCutProvider;
	private String viewKey;
	private String scaleRatio;
	private HashMap<String, String> testProperties;
	private Boolean ignoreCaret;
	private Integer rotateAngle;
	private int stitchOverlap;
	private boolean isSendDom;
	/**
	 * Null selects the classic runner in createSeleniumEyes, and it also turns the proxy mismatch
	 * check on or off.
	 */
	private Configuration gridConfig;
	private VisualGridRunner visualGridRunner;
	private BatchConfiguration batchConfiguration;
	private AccessibilitySettings accessibilitySettings;
	
	/**
	 * testProperties is iterated by both initializeImagesParams overloads, so it has to be
	 * non-null, though it may be empty.
	 */
	public EyesConfigurator(String filePath, HashMap<String, String> testProperties, Configuration gridConfiguration, BatchConfiguration batchConfiguration) throws Exception 
	{
		super(filePath);
		this.testProperties = testProperties;
		this.gridConfig = gridConfiguration;
		this.batchConfiguration = batchConfiguration;
	}

	public static ProxySettings getGlobalProxySettings() {
		return globalProxySettings;
	}

	@Override
	protected void extractData(Document doc) throws Exception 
	{
		Node node = doc.getFirstChild();
		// Defaults are set before the loop, so any setting the XML gives overrides them and any it
		// leaves out keeps them. Fields with no default, such as rotateAngle, are not reset here.
		initializeDefaults();
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			Element eElement = (Element) node;
			NodeList children = eElement.getChildNodes();
			for (int temp = 0; temp < children.getLength(); temp++) {
				Node nNode = children.item(temp);
				// The switch has no default branch, so unrecognised elements and text nodes are
				// ignored.
				String nodeName = nNode.getNodeName().toLowerCase();
				switch (nodeName) {
					case "apikey":
						apiKey = getTextContent(nNode, null);
						break;
					case "accessibility":
						handleAccessibility(nNode);
						break;
					case "matchlevel":
						handleMatchLevel(nNode);
						break;
					case "hostos":
						hostOS = getTextContent(nNode, null);
						break;
					case "hostapp":
						hostApp = getTextContent(nNode, null);
						break;
					case "baselineenvname":
						baselineEnvName = getTextContent(nNode, null);
						break;
					case "fullpage":
						// Boolean.valueOf gives true only for "true" in any letter case, so "yes"
						// or "1" gives false.
						fullpage = Boolean.valueOf(getTextContent(nNode, null));
						break;
					case "hidescrollbars":
						hideScrollbars = Boolean.valueOf(getTextContent(nNode, null));
						break;
					case "senddom":
						isSendDom = Boolean.valueOf(getTextContent(nNode, null));
						break;
					case "stitchmode":
						// An unrecognised mode makes getStitchMode return null, which replaces the
						// CSS default.
						handleCssStitching(getTextContent(nNode, null));
						break;
					case "branch":
						branch = getTextContent(nNode, null);
						break;
					case "matchtimeout":
						matchTimeOut = getTextContent(nNode, null);
						break;
					case "waitbeforescreenshot":
						waitBeforeScreenshot = getTextContent(nNode, null);
						break;
					case "crop":
						handleCrop(nNode);			
						break;
				    case "rotateimageangle":
				    	// Integer.valueOf throws NumberFormatException on non-numeric text, and
				    	// the same applies to stitchoverlap.
				    	rotateAngle = Integer.valueOf(getTextContent(nNode, null));
				    	break;
					case "server":
						serverUrl = getTextContent(nNode, null);
						break;
					case "parentbranch":
						parentBranch = getTextContent(nNode, null);
						break;
					case "viewkey":
						viewKey = getTextContent(nNode, null);
						break;
					case "proxy":
						handleProxy(nNode);
						break;
					case "stitchoverlap":
						stitchOverlap = Integer.valueOf(getTextContent(nNode, null));
						break;
					case "scaleratio":
						scaleRatio = getTextContent(nNode, null);
						break;
					case "savenewtests":
						saveNewTests = Boolean.valueOf(getTextContent(nNode, null));
						break;
					case "savefailedtests":
						saveFailedTests = Boolean.valueOf(getTextContent(nNode, null));
						break;
					case "ignorecaret":
						ignoreCaret = Boolean.valueOf(getTextContent(nNode, null));
						break;
				}
			}
		}
	}

	/**
	 * Both attributes must name enum constants exactly, since valueOf is case-sensitive. A missing
	 * or unknown value is rethrown with a message about that attribute, and the original exception
	 * is dropped.
	 */
	private void handleAccessibility(Node nNode) throws Exception 
	{
		String accessibilityLevel = getAttributeValue(nNode, "level", null);
		String guidelinesVersion = getAttributeValue(nNode, "guidelinesVersion", null);
		AccessibilityLevel accessibilityLevelEnumValue;
		try {
			accessibilityLevelEnumValue = AccessibilityLevel.valueOf(accessibilityLevel);
		}
		catch (Exception e) {
			throw new Exception("Value of accessibility level doesn't match any allowed value");
		}
		AccessibilityGuidelinesVersion accessibilityGuidelinesVersionEnumValue;
		try {
			accessibilityGuidelinesVersionEnumValue = AccessibilityGuidelinesVersion.valueOf(guidelinesVersion);
		}
		catch (Exception e) {
			throw new Exception("Value of accessibility guidelines version doesn't match any allowed value");
		}
		accessibilitySettings = new AccessibilitySettings(accessibilityLevelEnumValue, accessibilityGuidelinesVersionEnumValue);		
	}

	/**
	 * Sides that are missing count as 0, and the values are passed as header, footer, left, right.
	 * For example, header="50" alone gives a cut of (50, 0, 0, 0).
	 */
	private void handleCrop(Node nNode) 
	{
		String headerAttributeValue  = getAttributeValue(nNode, "header", null);
		String footerAttributeValue  = getAttributeValue(nNode, "footer", null);
		String leftAttributeValue  = getAttributeValue(nNode, "left", null);
		String rightAttributeValue  = getAttributeValue(nNode, "right", null);
		int actualHeaderValue = (headerAttributeValue != null) ? Integer.valueOf(headerAttributeValue) : 0;
		int actualFooterValue = (footerAttributeValue != null) ? Integer.valueOf(footerAttributeValue) : 0;
		int actualLeftValue = (leftAttributeValue != null) ? Integer.valueOf(leftAttributeValue) : 0;
		int actualRightValue = (rightAttributeValue != null) ? Integer.valueOf(rightAttributeValue) : 0;
		this.fixedCutProvider = new FixedCutProvider(actualHeaderValue, actualFooterValue, actualLeftValue, actualRightValue);		
	}

	private void handleCssStitching(String stitchMode) 
	{
		this.stitchMode = getStitchMode(stitchMode);		
	}

	/**
	 * Matches ignoring case, so "Scroll" gives SCROLL. Any other text returns null, and the
	 * argument must be non-null because toLowerCase is called on it.
	 */
	public static StitchMode getStitchMode(String stitchMode) 
	{
		switch(stitchMode.toLowerCase())
		{
		case "scroll":
			return StitchMode.SCROLL;
		case "css":
			return StitchMode.CSS;
		}
		return null;
	}

	private void initializeDefaults() 
	{
		fullpage = true;
		hideScrollbars = true;
		stitchMode = StitchMode.CSS;
		saveFailedTests = false;
		saveNewTests = true;
		ignoreCaret = true;
		isSendDom = true;
		stitchOverlap = 100;
	}

	/**
	 * Unknown text leaves matchLevelValue unchanged, which is null unless an earlier matchlevel
	 * element set it.
	 */
	private void handleMatchLevel(Node nNode) 
	{
		String matchLevel = getTextContent(nNode, null);
		switch(matchLevel.toLowerCase())
		{
			case "none":
				matchLevelValue = MatchLevel.NONE;
				break;
			case "exact":
				matchLevelValue = MatchLevel.EXACT;
				break;
			case "strict":
				matchLevelValue = MatchLevel.STRICT;
				break;
			case "layout":
				matchLevelValue = MatchLevel.LAYOUT;
				break;
			case "content":
				matchLevelValue = MatchLevel.CONTENT;
				break;
		}
	}

	/**
	 * Credentials are used only when both username and password are present, and one without the
	 * other gives a proxy without credentials.
	 */
	private void handleProxy(Node nNode) throws UnexpectedException 
	{
		
		String uri = getTextContent(nNode, null);
		ProxySettings tmpproxySettings = new ProxySettings(uri);
		if (nNode.getAttributes().getLength() > 0) {
			String userName = getAttributeValue(nNode, "username", null);
			String password = getAttributeValue(nNode, "password", null);
			if (userName != null && password != null) {
				tmpproxySettings = new ProxySettings(uri, userName, password);
			}
		}
		
		proxySettings = tmpproxySettings;
		// Visual Grid runs share one proxy, so the first one seen becomes the global one
		if (globalProxySettings==null)
			globalProxySettings = tmpproxySettings;
	    else 
	    {			
		 // A proxy that differs from the global one is rejected only when this instance has a grid
		 // configuration, so a classic run may use a different proxy without error.
		 if (!tmpproxySettings.equals(globalProxySettings) && gridConfig !=null)
		    	throw new UnexpectedException("Proxy Mismatch: Proxy settings needs to be the same across all Visual Grid tests");	
	    }
	}

	/**
	 * Only the API key, proxy and server are listed, and the last two only when they are set.
	 */
	@Override
	public String toString()
	{
		String result = new String();
		result += ("Eyes Configuratoin:\r\n");
		result += ("ApiKey: " + this.apiKey + "\r\n");
		if (proxySettings != null) result += ("Proxy: " + proxySettings.toString() + "\r\n");
		if (this.serverUrl != null) result += ("Server: " + this.serverUrl + "\r\n");
		return result;
	}

	/**
	 * Without a grid configuration the classic runner comes from BatchesHandler for this batch.
	 * With one, the shared Visual Grid runner is used, remembered for getGridRunner, and the grid
	 * configuration is installed before the shared settings are applied on top of it.
	 */
	public Eyes createSeleniumEyes() throws URISyntaxException 
	{
		Eyes eyes = null;
		if (gridConfig == null)	{
			ClassicRunner classicGridRunner = BatchesHandler.getInstance().getBatchClassicRunner(batchConfiguration);
			eyes = new Eyes(classicGridRunner);
		}
		else {
			VisualGridRunner visualGridRunner = ParallelRunsHandler.getGridRunner();
			eyes = new Eyes(visualGridRunner);
			this.visualGridRunner = visualGridRunner;
			eyes.setConfiguration(gridConfig);
		}
		initializeImagesParams(eyes);
		initializeSeleniumParams(eyes);
		return eyes;
	}
	
	/**
	 * Applies only the shared settings, with no capture or stitching settings.
	 */
	public com.applitools.eyes.images.Eyes createImagesEyes() throws URISyntaxException 
	{
		com.applitools.eyes.images.Eyes eyes = new com.applitools.eyes.images.Eyes();
		initializeImagesParams(eyes);
		return eyes;
	}
	
	/**
	 * Applies settings shared by both Eyes types to a Selenium Eyes. Unlike the images overload,
	 * it also sets rotation and stitch overlap, and it passes the server as a string rather than a
	 * URI.
	 */
	private void initializeImagesParams(Eyes eyes) throws URISyntaxException {
		eyes.setAgentId("ASTR/v" + ASTRConsts.VERSION + " ");
		eyes.setApiKey(apiKey);
		if (accessibilitySettings != null) {
			// Accessibility is set by reading the configuration, changing it and writing it back.
			com.applitools.eyes.selenium.Configuration config = eyes.getConfiguration();
			config.setAccessibilityValidation(accessibilitySettings);
			eyes.setConfiguration(config);
		}
     	if (ASTRConsts.APPLITOOLS_LOGS) {
     		eyes.setLogHandler(new StdoutLogHandler(true));
     	}
     	if (proxySettings != null) {
     		eyes.setProxy(proxySettings);
     	}
     	if (rotateAngle != null) {
     		eyes.setRotation(new ImageRotation(rotateAngle));
     	}
     	if (serverUrl != null) {
     		eyes.setServerUrl(serverUrl);
     	}
     	if (matchLevelValue != null) {
     		eyes.setMatchLevel(matchLevelValue);
     	}
     	if (hostOS != null) {
     		eyes.setHostOS(hostOS);
     	}
     	if (hostApp != null) {
     		eyes.setHostApp(hostApp);
     	}
     	if (baselineEnvName != null) {
     		eyes.setBaselineEnvName(baselineEnvName);
     	}
     	if (branch != null) {
     		eyes.setBranchName(branch);
     	}
     	if (parentBranch != null) {
     		eyes.setParentBranchName(parentBranch);
     	}
     	if (matchTimeOut != null) {
     		// For example, "5000" becomes a timeout of 5000.
     		eyes.setMatchTimeout(Integer.valueOf(matchTimeOut));
     	}
     	if (fixedCutProvider != null) {
     		eyes.setImageCut(fixedCutProvider);
     	}
	   	if (scaleRatio != null) {
     		eyes.setScaleRatio(Double.valueOf(scaleRatio));
	   	}
		// These four are applied with no null check, so they rely on initializeDefaults or the XML
		// having set them.
		eyes.setIgnoreCaret(ignoreCaret);
		eyes.setSaveFailedTests(saveFailedTests);
		eyes.setSaveNewTests(saveNewTests);
		eyes.setStitchOverlap(stitchOverlap);
		for (Map.Entry<String, String> property : testProperties.entrySet()) {
			eyes.addProperty(property.getKey(), property.getValue());
		}										
	}
	
	/**
	 * Same as the Selenium overload except that it has no rotation or stitch overlap. The server
	 * string is parsed into a URI here, which is where URISyntaxException can come from.
	 */
	private void initializeImagesParams(com.applitools.eyes.images.Eyes eyes) throws URISyntaxException {
		eyes.setAgentId("ASTR/v" + ASTRConsts.VERSION + " ");
		eyes.setApiKey(apiKey);
		if (accessibilitySettings != null) {
			Configuration config = eyes.getConfiguration();
			config.setAccessibilityValidation(accessibilitySettings);
			eyes.setConfiguration(config);
		}
     	if (ASTRConsts.APPLITOOLS_LOGS) {
     		eyes.setLogHandler(new StdoutLogHandler(true));
     	}
     	if (proxySettings != null) {
     		eyes.setProxy(proxySettings);
     	}
     	if (serverUrl != null) {
     		eyes.setServerUrl(new URI(serverUrl));
     	}
     	if (matchLevelValue != null) {
     		eyes.setMatchLevel(matchLevelValue);
     	}
     	if (hostOS != null) {
     		eyes.setHostOS(hostOS);
     	}
     	if (hostApp != null) {
     		eyes.setHostApp(hostApp);
     	}
     	if (baselineEnvName != null) {
     		eyes.setBaselineEnvName(baselineEnvName);
     	}
     	if (branch != null) {
     		eyes.setBranchName(branch);
     	}
     	if (parentBranch != null) {
     		eyes.setParentBranchName(parentBranch);
     	}
     	if (matchTimeOut != null) {
     		eyes.setMatchTimeout(Integer.valueOf(matchTimeOut));
     	}
     	if (fixedCutProvider != null) {
     		eyes.setImageCut(fixedCutProvider);
     	}
	   	if (scaleRatio != null) {
     		eyes.setScaleRatio(Double.valueOf(scaleRatio));
	   	}
		eyes.setIgnoreCaret(ignoreCaret);
		eyes.setSaveFailedTests(saveFailedTests);
		eyes.setSaveNewTests(saveNewTests);
		for (Map.Entry<String, String> property : testProperties.entrySet()) {
			eyes.addProperty(property.getKey(), property.getValue());
		}										
	}

	/**
	 * Settings that only the Selenium Eyes uses, applied after the shared ones.
	 */
	private void initializeSeleniumParams(Eyes eyes) 
	{
		eyes.setForceFullPageScreenshot(fullpage);
		eyes.setHideScrollbars(hideScrollbars);
		eyes.setStitchMode(stitchMode);
		eyes.setSendDom(isSendDom);
		if (waitBeforeScreenshot != null) {
			eyes.setWaitBeforeScreenshots(Integer.valueOf(waitBeforeScreenshot));
		}
	}

	public String getAPiKey() {
		return this.apiKey;
	}

	public String getViewKey() {
		return this.viewKey;
	}
	
	/**
	 * Null unless createSeleniumEyes has run with a grid configuration.
	 */
	public VisualGridRunner getGridRunner() {
		return this.visualGridRunner;
	}
}

/*
 * Builds the WebDriver for a test from XML. A configuration file supplies a remote URL, string
 * capabilities and optional proxy settings. Attributes on the associated node choose browser
 * options, mobile emulation, a chromedriver port and whether to force a plain RemoteWebDriver.
 * createDriver connects remotely when a URL was parsed: directly, or through an Apache HttpClient
 * proxy with NTLM credentials. Otherwise it launches a local browser binary named by the node's
 * text. Chrome and Firefox options are looked up by name in the shared Holders.
 */
package Core;

import Utils.Holders;
import Utils.MyHttpClientFactory;
import Utils.NoneDriver;
import Utils.XMLHandler;

import io.appium.java_client.AppiumDriver;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.http.HttpClient;
import org.openqa.selenium.safari.SafariDriver;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DriverConfigurator extends XMLHandler {

	private String url;
	private DesiredCapabilities desiredCapabilities;
	private Node alternateDriverInfo; // Driver location by driver's name
	private Node associatedNode;
	/**
	 * Proxy settings start as "?" from initialize(); the "?" marks a value that was not
	 * configured.
	 */
	String proxyHost;
	int proxyPort;
	String proxyUserDomain;
	String proxyUser;
	String proxyPassword;
	private boolean usingProxy;
	
	/**
	 * The node supplies the attributes that createDriver reads, while the file supplies the URL,
	 * capabilities and proxy.
	 */
	public DriverConfigurator(String filePath, Node associatedNode) throws Exception {
		super(filePath);
		this.alternateDriverInfo = associatedNode; // a file without a url launches the browser that the node names
		this.associatedNode = associatedNode;
	}
	
	/**
	 * Leaves url and capabilities null, so createDriver always launches a local binary named by
	 * this node's text.
	 */
	protected DriverConfigurator(Node node) {
		this.alternateDriverInfo = node;
		this.associatedNode = node;
	}
	
	@Override
	protected void extractData(Document doc) {
		
		// Resets the capabilities and proxy defaults before the children are read, so values from
		// an earlier parse do not carry over.
		initialize();
		// Load the XML data into the data objects
		Node node = doc.getFirstChild();

		if (node.getNodeType() == Node.ELEMENT_NODE) {
			Element eElement = (Element) node;
			NodeList children = eElement.getChildNodes();

			for (int temp = 0; temp < children.getLength(); temp++) {
				Node nNode = children.item(temp);
				String nodeName = nNode.getNodeName();

				// Element names are matched case-insensitively. Unknown children, whitespace text
				// included, are ignored.
				switch (nodeName.toLowerCase()) {
				case "url":
					url = getTextContent(nNode, null);
					break;

				case "capabilities":
					handleCapabilities(nNode);	
					break;
					
				case "proxy":
					handleProxy(nNode);
					break;
				}
			}
		}
	}
	
	
	private void initialize() {
		desiredCapabilities = new DesiredCapabilities();
		proxyHost = "?";
		proxyPort = 8080;
		proxyUserDomain = "?";
		proxyUser = "?";
		proxyPassword = "?";
		
	}

	private void handleProxy(Node nNode) {
		NodeList childrenNodes = nNode.getChildNodes();
		// The mere presence of a proxy element switches createDriver to the proxy path, even if it
		// has no children.
		usingProxy = true;
		for(int i=0;i<childrenNodes.getLength();i++){
			String nodeName = childrenNodes.item(i).getNodeName();
			switch(nodeName.toLowerCase()){
				case "proxyhost":
					proxyHost = getTextContent(childrenNodes.item(i), null);
					break;
				case "proxyport":
					// Needs a plain integer; any other text throws NumberFormatException.
					proxyPort = Integer.parseInt(getTextContent(childrenNodes.item(i), null));
					break;
				case "proxyuserdomain":
					proxyUserDomain = getTextContent(childrenNodes.item(i), null);
					break;
				case "proxyuser":
					proxyUser = getTextContent(childrenNodes.item(i), null);
					break;
				case "proxypassword":
					proxyPassword = getTextContent(childrenNodes.item(i), null);
					break;
			}
		}
	}

	private void handleCapabilities(Node capabilitiesNode) {
		
		NodeList capabilitiesNodes = capabilitiesNode.getChildNodes();
		
		for (int temp = 0; temp < capabilitiesNodes.getLength(); temp++) {
			Node capabilityNode = capabilitiesNodes.item(temp);
			String nodeName = capabilityNode.getNodeName();
			String value = getTextContent(capabilityNode, null);
			// Every capability is stored as a string value, whatever the text looks like.
			if(!isNodeSpecialNode(nodeName)){
				desiredCapabilities.setCapability(nodeName, value);
			}
		}
		
		
	}

	/* Returns null in case of failure  */
	public RemoteWebDriver createDriver() throws MalformedURLException {
		RemoteWebDriver driver = null;

		// These attributes are read on every call, so the same configurator can produce
		// differently configured drivers if the node changes.
		String chromeOptionsName = XMLHandler.getAttributeValue(associatedNode, "useChromeOptions",null);
		String firefoxOptionsName = XMLHandler.getAttributeValue(associatedNode, "useFirefoxOptions",null);
		String chromePort = XMLHandler.getAttributeValue(associatedNode, "chromedriverPort",null);
		String deviceName = XMLHandler.getAttributeValue(associatedNode, "deviceName",null);
		ChromeDriverService.Builder builder = new ChromeDriverService.Builder();
		Map<String, String> mobileEmulationMap = null;
		
		if(deviceName!=null){
			mobileEmulationMap = new HashMap<String, String>();
			mobileEmulationMap.put("deviceName",deviceName);
		}
		
		// Named Chrome options take precedence over named Firefox options. Without either, a
		// deviceName alone still adds Chrome mobile emulation through fresh ChromeOptions.
		if (url != null && desiredCapabilities != null) {
			
			if(chromeOptionsName!=null ){
				ChromeOptions chromeOptions = Holders.getChromeOptionsHolderInstance().getVariableValue(chromeOptionsName);
				if(mobileEmulationMap!=null)
					chromeOptions = withMobileEmulation(chromeOptions, mobileEmulationMap);
				desiredCapabilities.setCapability("goog:chromeOptions", chromeOptions);
			}
			else if(firefoxOptionsName!=null){
				FirefoxOptions firefoxOptions = Holders.getFirefoxOptionsHolderInstance().getVariableValue(firefoxOptionsName);
				desiredCapabilities.setCapability("moz:firefoxOptions", firefoxOptions);
			}
			else{
				if(mobileEmulationMap!=null){
					ChromeOptions chromeOptions = new ChromeOptions();
					chromeOptions.setExperimentalOption("mobileEmulation", mobileEmulationMap);
					desiredCapabilities.setCapability("goog:chromeOptions", chromeOptions);
				}
			}
			
			// Only the exact text "true" forces a plain RemoteWebDriver; any other value or no
			// attribute gives an AppiumDriver.
			if(!usingProxy){
				String forceRemoteDriver = XMLHandler.getAttributeValue(associatedNode, "forceRemoteDriver", null);
				if(forceRemoteDriver!=null && forceRemoteDriver.equals("true")){
					driver = new RemoteWebDriver(new URL(url), desiredCapabilities);
				}
				else{
					driver = new AppiumDriver<>(new URL(url), desiredCapabilities);
				}
			}
			else{
				driver = connectViaProxy(desiredCapabilities);
			}
			
			return driver;
		} 
		else { // Setup driver via appropriate binaries
			
			// The node's text picks the browser, case-insensitively. A location attribute sets the
			// matching webdriver system property before launch.
			String location = XMLHandler.getAttributeValue(alternateDriverInfo, "location", null);
			
			switch (getTextContent(alternateDriverInfo, null).toLowerCase()) {
			
			case "chrome":
				if (location != null) {
					System.setProperty("webdriver.chrome.driver", location);
				}
				if(chromeOptionsName!=null){
					ChromeOptions chromeOptions = Holders.getChromeOptionsHolderInstance().getVariableValue(chromeOptionsName);
					if(mobileEmulationMap!=null)
						chromeOptions = withMobileEmulation(chromeOptions, mobileEmulationMap);
					if(chromePort!=null){
						// A custom port needs its own ChromeDriverService; without one,
						// ChromeDriver starts its default service.
						builder.usingPort(new Integer(chromePort));
						return new ChromeDriver(builder.build(),chromeOptions);
					}
					else
						return new ChromeDriver(chromeOptions);
				}
				else{
					if(mobileEmulationMap!=null){
						ChromeOptions chromeOptions = new ChromeOptions();
						chromeOptions.setExperimentalOption("mobileEmulation", mobileEmulationMap);
						if(chromePort!=null){
							builder.usingPort(new Integer(chromePort));
							return new ChromeDriver(builder.build(),chromeOptions);
						}
						else
							return new ChromeDriver(chromeOptions);
					}
					else{
						if(chromePort!=null){
							builder.usingPort(new Integer(chromePort));
							return new ChromeDriver(builder.build());
						}
						else
							return new ChromeDriver();
					}
				}
			case "firefox":
				if (location != null) {
					System.setProperty("webdriver.gecko.driver", location);
				}
				if(firefoxOptionsName!=null){
					FirefoxOptions firefoxOptions = Holders.getFirefoxOptionsHolderInstance().getVariableValue(firefoxOptionsName);
					return new FirefoxDriver(firefoxOptions);
				}
				else
					return new FirefoxDriver();
				
			case "ie":
				if (location != null) {
					System.setProperty("webdriver.ie.driver", location);
				}
				return new InternetExplorerDriver();

			case "edge":
				if (location != null) {
					System.setProperty("webdriver.edge.driver", location);
				}
				return new EdgeDriver();
				
			case "safari":
				if (location != null) {
					System.setProperty("webdriver.safari.driver", location);
				}
				return new SafariDriver();
			
			case "none": 
				// "none" yields a NoneDriver, just as a runner without a configurator does.
				return new NoneDriver();
			
			}
		}
		// Reached when the node's text names no known browser.
		return null;
	}
	
	/**
	 * Copies named options and adds mobile emulation to the copy, so the options kept in Holders
	 * stay as defined for the nodes that name no device.
	 */
	@SuppressWarnings("unchecked")
	private ChromeOptions withMobileEmulation(ChromeOptions namedOptions, Map<String, String> mobileEmulationMap) {
		ChromeOptions chromeOptions = new ChromeOptions();
		Map<String, Object> options = new HashMap<>((Map<String, Object>) namedOptions.asMap().get(ChromeOptions.CAPABILITY));
		chromeOptions.addArguments((List<String>) options.remove("args"));
		chromeOptions.addEncodedExtensions((List<String>) options.remove("extensions"));
		options.forEach(chromeOptions::setExperimentalOption);
		chromeOptions.setExperimentalOption("mobileEmulation", mobileEmulationMap);
		return chromeOptions;
	}

	public Node getAssociatedNode() {
		return associatedNode;
	}

	private RemoteWebDriver connectViaProxy(DesiredCapabilities caps) {

		URL url;

		try {
			url = new URL(this.url);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e.getMessage(), e);
		}

		HttpClientBuilder builder;
		builder = HttpClientBuilder.create();

		HttpHost proxy = new HttpHost(proxyHost, proxyPort);

		// NTLM credentials are added only when user, password and domain were all configured and
		// none is still "?". Without them, the proxy is used with no credentials.
		if(proxyUser!=null && proxyPassword!=null && proxyUserDomain!=null && !proxyUser.equals("?") && !proxyPassword.equals("?") && !proxyUserDomain.equals("?")){

			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(
					new AuthScope(proxyHost, proxyPort),
					new NTCredentials(proxyUser, proxyPassword, getWorkstation(),proxyUserDomain)
			);

			// Basic credentials for the remote server, taken from the URL's user info
			if (url.getUserInfo() != null && !url.getUserInfo().isEmpty()) {
				// The URL's user info becomes basic credentials for the remote host, and only
				// inside the NTLM branch. With no explicit port, the scheme default is used, such
				// as 80 for http.
				credsProvider.setCredentials(new AuthScope(url.getHost(),
						url.getPort() > 0 ? url.getPort() : url.getDefaultPort()),
						new UsernamePasswordCredentials(url.getUserInfo()));
			}

			builder.setDefaultCredentialsProvider(credsProvider);
		}

		builder.setProxy(proxy);

		// The customized builder is wrapped so Selenium's command executor sends its requests
		// through the configured proxy.
		HttpClient.Factory factory = new MyHttpClientFactory(builder);

		HttpCommandExecutor executor = new HttpCommandExecutor(
				new HashMap<>(), url, factory);
		
		String forceRemoteDriver = XMLHandler.getAttributeValue(associatedNode, "forceRemoteDriver", null);
		if(forceRemoteDriver!=null && forceRemoteDriver.equals("true")){
			return new RemoteWebDriver(executor, caps);
		}
		else{
			return new AppiumDriver<>(executor, caps);
		}

	}

	private String getWorkstation() {
		Map<String, String> env = System.getenv();
		// Fallback order is COMPUTERNAME, then HOSTNAME, then the resolved local host name, and
		// finally "Unknown".
		if (env.containsKey("COMPUTERNAME"))
			return env.get("COMPUTERNAME");
		else if (env.containsKey("HOSTNAME"))
			return env.get("HOSTNAME");
		else
			try {
				return InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException ex) {
				return "Unknown";
			}
	}

}

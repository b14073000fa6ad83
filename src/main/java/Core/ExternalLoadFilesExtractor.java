/*
 * Reads a definitions XML document and files each top-level entry into the shared holders reached
 * through Holders, keyed by a name, so that other code can look entries up later. extractData
 * looks only at the direct children of the document's first node, and only when that node is an
 * element named "definitions" (any letter case). Each child is sent by its lower-cased name to a
 * handler. Configurations, locators and action blocks are kept as raw DOM nodes, browser option
 * sets are built into Selenium option objects, and variables and configuration groups are stored
 * as strings.
 */
package Core;

import Utils.Holders;
import Utils.XMLHandler;

import java.io.File;
import java.rmi.UnexpectedException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExternalLoadFilesExtractor extends XMLHandler 
{
	public ExternalLoadFilesExtractor(String filePath) throws Exception 
	{
		super(filePath);
	}
	
	@Override
	protected void extractData(Document doc) throws Exception 
	{
		// getFirstChild is not always the root element: if a comment or processing instruction
		// comes before the root, the element check below fails and nothing is registered.
		Node node = doc.getFirstChild();
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			Element eElement = (Element) node;
			String nodeType = eElement.getNodeName().toLowerCase();
			if (nodeType.equals("definitions")) {
				NodeList children = eElement.getChildNodes();
				for (int temp = 0; temp < children.getLength(); temp++) {
					Node nNode = children.item(temp);
					String nodeName = nNode.getNodeName();
					// This must come before the switch, because any name no case matches falls to
					// the default branch and would be stored as an action block.
					if (isNodeSpecialNode(nodeName)) continue;
					// Matching ignores case, so "ChromeOptions" and "chromeoptions" both reach
					// handleChromeOptions.
					switch(nodeName.toLowerCase()) {
						case "configuration":
							handleConfiguration(nNode);
							break;
						case "configurationgroup":
							handleConfigurationGroup(nNode);
							break;
						case "chromeoptions":
							handleChromeOptions(nNode);
							break;
						case "firefoxoptions":
							handleFirefoxOptions(nNode);
							break;
						case "var":
							handleVariable(nNode);
							break;
						case "locatorgroup":
							handleLocatorGroup(nNode);
							break;
						default:
							// Any other element is treated as a named action block
							handleBlock(nNode);
					}
				}
			}
		}
	}

	/**
	 * Appends each "locator" child to the list stored under the group's name attribute and ignores
	 * other children. Two groups with the same name share one list, and the locators of both are
	 * added to it. A missing name throws before anything is stored.
	 */
	private void handleLocatorGroup(Node nNode) throws Exception 
	{
		String groupName = XMLHandler.getAttributeValue(nNode, "name", null);
		if (groupName == null) throw new Exception("A locator group must have a name");
		NodeList children = nNode.getChildNodes();
		for (int temp = 0; temp < children.getLength(); temp++) {
			Node childNode = children.item(temp);
			String childNodeName = childNode.getNodeName();
			switch (childNodeName.toLowerCase()) {
				case "locator":
					// The list is created only when the first locator is found, so a group with no
					// locator children leaves no entry in the holder.
					if (!Holders.getLocatorGroupsHolderInstance().containsKey(groupName))
					{
						Holders.getLocatorGroupsHolderInstance().put(groupName, new LinkedList<Node>());
					}
					Holders.getLocatorGroupsHolderInstance().get(groupName).add(childNode); 
					break;
				default:
					break;
			}
		}		
	}

	/**
	 * Builds a FirefoxOptions from the "argument" children, each one's text becoming one argument,
	 * and stores it under the name attribute. Other children are skipped.
	 */
	private void handleFirefoxOptions(Node nNode) throws Exception 
	{
		String name = XMLHandler.getAttributeValue(nNode, "name", null);
		if (name == null) throw new Exception("A FirefoxOption must have a name");
		FirefoxOptions options = new FirefoxOptions();
		NodeList children = nNode.getChildNodes();
		for (int temp = 0; temp < children.getLength(); temp++) {
			Node childNode = children.item(temp);
			String childNodeName = childNode.getNodeName();
			switch (childNodeName.toLowerCase()) {
				case "argument":
					String argument = XMLHandler.getTextContent(childNode, null);
					options.addArguments(argument);  
					break;
				default:
					break;
			}
		}
		Holders.getFirefoxOptionsHolderInstance().addVariable(name, options);		
	}

	/**
	 * The key is the element's own tag name, not an attribute, so an element <login> is stored as
	 * "login" together with its whole subtree.
	 */
	private void handleBlock(Node nNode) 
	{
		String blockName = nNode.getNodeName();
		Holders.getActionBlocksHolder().addVariable(blockName, nNode);
	}

	private void handleConfigurationGroup(Node nNode) 
	{
		// Neither value is checked for null, and the configuration name list is stored as one
		// unsplit string.
		String groupName = XMLHandler.getAttributeValue(nNode, "groupName", null);
		String configurationsNames = XMLHandler.getAttributeValue(nNode, "configurationsNames", null);
		Holders.getConfigurationGroupsHolder().addVariable(groupName, configurationsNames);
	}

	private void handleConfiguration(Node nNode) 
	{
		// The whole node is stored, so its children are read later by whatever looks it up. A
		// missing name is not rejected here.
		String configurationName = XMLHandler.getAttributeValue(nNode, "name", null);
		Holders.getConfigurationNodesHolderInstance().addVariable(configurationName, nNode);
	}

	/**
	 * Builds a ChromeOptions from the child elements and stores it under the name attribute.
	 * Arguments and encoded extensions are passed on as text, while an extension's text is used as
	 * a file path.
	 */
	private void handleChromeOptions(Node nNode) throws Exception 
	{
		String name = XMLHandler.getAttributeValue(nNode, "name", null);
		if (name == null) throw new Exception("A ChromeOption must have a name");
		ChromeOptions options = new ChromeOptions();
		NodeList children = nNode.getChildNodes();
		for (int temp = 0; temp < children.getLength(); temp++) {
			Node childNode = children.item(temp);
			String childNodeName = childNode.getNodeName();
			switch (childNodeName.toLowerCase()) {
				case "argument":
					String argument = XMLHandler.getTextContent(childNode, null);
					options.addArguments(argument);  
					break;
				case "extension":
					String extension = XMLHandler.getTextContent(childNode, null);
					options.addExtensions(new File(extension));
					break;
				case "encodedextension":
					String encodedExtension = XMLHandler.getTextContent(childNode, null);
					options.addEncodedExtensions(encodedExtension);
					break;
				case "emulatemobiledevice":
					String mobileDeviceModel = XMLHandler.getTextContent(childNode, null);
					// Each emulatemobiledevice child sets the same "mobileEmulation" option, so
					// when there are several the last one replaces the earlier ones.
					Map<String, String> mobileEmulation = new HashMap<>();
                    mobileEmulation.put("deviceName", mobileDeviceModel);
                    options.setExperimentalOption("mobileEmulation", mobileEmulation);
					break;
				default:
					break;
			}
		}
		Holders.getChromeOptionsHolderInstance().addVariable(name, options);		
	}

	/**
	 * Stores the text content under the key attribute in the global variables holder. A missing
	 * key or text throws, and so does a repeated key, because addVariable returns false for it: a
	 * second <var key="url"> fails.
	 */
	private void handleVariable(Node nNode) throws Exception
	{
		String key = getAttributeValue(nNode, "key", null);
		String value = XMLHandler.getTextContent(nNode, null);
		if (key == null || value == null) throw new Exception("A variable has to have both a key and a value");
		if (!Holders.getGlobalVariablesHolderInstance().addVariable(key, value)) {
			throw new UnexpectedException("A variable with an identical key already exists");
		}
	}
}

package Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.w3c.dom.Node;

/**
 * Data allocator, used to allocate different types of holders under the same holders.
 * {@link Holders} includes only unique instances.
 * 
 */
public class Holders<K, V> {
	private static Holders<String, String> globalVariablesHolder = null;
	private static Holders<String, ChromeOptions> chromeOptionsHolder = null;
	private static Holders<String, FirefoxOptions> firefoxOptionsHolder = null;
	private static Holders<String, org.w3c.dom.Node> configurationNodesHolder = null;
	private static Holders<String, String> configurationGroupsHolder = null;
	private static Holders<String, String> executionVariablesHolder = null;
	private static Holders<String, org.w3c.dom.Node> actionBlocksHolder = null;
	private static HashMap<String, HashSet<String>> urlCollectionHolder = null;
	private static HashSet<String> executionTagsHolder = null;
	private static HashMap<String, List<org.w3c.dom.Node>> locatorGroupsHolder = null;
	
	private HashMap<K, V> variables = new HashMap<K, V>();
	
	private Holders() {}
	
	/**
	 * Get all the configurations node under the xml file.
	 * @return {@link Holders} instance.
	 */
	public static Holders<String, Node> getConfigurationNodesHolderInstance() {
		if (configurationNodesHolder== null) {
			configurationNodesHolder= new Holders<String, Node>();
		}
		return configurationNodesHolder;
	}
	
	/**
	 * Get all the groups of configurations.
	 * @return {@link Holders} instance.
	 */
	public static Holders<String, String> getConfigurationGroupsHolder() {
		if (configurationGroupsHolder== null) {
			configurationGroupsHolder= new Holders<>();
		}
		return configurationGroupsHolder;
	}
	
	/**
	 * Get all the global variables.
	 * @return {@link Holders} instance.
	 */
	public static Holders<String, String> getGlobalVariablesHolderInstance() {
		if (globalVariablesHolder == null) {
			globalVariablesHolder = new Holders<String, String>();
		}
		return globalVariablesHolder;
	}
	
	/**
	 * Get all the execution created variables.
	 * @return {@link Holders} instance.
	 */
	public static Holders<String, String> getExecutionVariablesHolderInstance() {
		if (executionVariablesHolder== null) {
			executionVariablesHolder= new Holders<String, String>();
		}
		return executionVariablesHolder;
	}
	
	/**
	 * Get all the chrome options.
	 * @return {@link Holders} instance.
	 */
	public static Holders<String, ChromeOptions> getChromeOptionsHolderInstance() {
		if (chromeOptionsHolder == null) {
			chromeOptionsHolder = new Holders<String, ChromeOptions>();
		}
		return chromeOptionsHolder;
	}
	
	/**
	 * Get all the firefox options.
	 * @return {@link Holders} instance.
	 */
	public static Holders<String, FirefoxOptions> getFirefoxOptionsHolderInstance() {
		if (firefoxOptionsHolder == null) {
			firefoxOptionsHolder = new Holders<String, FirefoxOptions>();
		}
		return firefoxOptionsHolder;
	}
	
	/**
	 * Get all the defined action blocks.
	 * @return {@link Holders} instance.
	 */
	public static Holders<String, org.w3c.dom.Node> getActionBlocksHolder() {
		if (actionBlocksHolder == null) {
			actionBlocksHolder = new Holders<String, org.w3c.dom.Node>();
		}
		return actionBlocksHolder;
	}
	
	/**
	 * Get all the URLs saved by name.
	 * @param collectionName name of the URL collection
	 * @return {@link HashSet}<{@link String}> of the collection's URLs.
	 */
	public static HashSet<String> getUrlCollection(String collectionName) {
		if (urlCollectionHolder == null) {
			urlCollectionHolder = new HashMap<String, HashSet<String>>();
		}
		if (!urlCollectionHolder.containsKey(collectionName)) {
			urlCollectionHolder.put(collectionName, new HashSet<String>());
		}
		return urlCollectionHolder.get(collectionName);
	}
	
	/**
	 * Add variable to the holder.
	 * @param key variable name
	 * @param value variable initial value
	 * @return Returns <code>true</code> if this holder did not already contain the specified
	 *         variable
	 */
	public boolean addVariable(K key, V value) {
		if (this.variables.containsKey(key)) {
			return false;
		}
		this.variables.put(key, value);
		return true;
	}
	
	/**
	 * Get the variable value.
	 * @param key variable name
	 * @return variable value
	 */
	public V getVariableValue(String key) {
		return this.variables.get(key);
	}
	
	/**
	 * Get all variables stored in {@link HashMap} 
	 * 
	 * @return {@link HashMap} of all variables
	 */
	public HashMap<K,V> getMap() {
		return this.variables;
	}
	
	/**
	 *  Get all execution tags as {@link HashSet}<{@link String}>
	 *  
	 * @return {@link HashSet}<{@link String}> of execution tags
	 */
	public static HashSet<String> getExecutionTagsHolder()  {
		if (executionTagsHolder == null) {
			executionTagsHolder = new HashSet<String>();
		}
		return executionTagsHolder;
	}
	
	/**
	 * 
	 * Get all locator group that defined in xml configuration file.
	 * @return {@link HashMap} of locator groups by name.
	 */
	public static HashMap<String, List<Node>> getLocatorGroupsHolderInstance(){
		if (locatorGroupsHolder == null) {
			locatorGroupsHolder = new HashMap<>();
		}
		return locatorGroupsHolder;
	}	
}

/*
 * Parses an XML file into a DOM and hands it to a subclass's extractData, and offers static
 * helpers that read node text and attributes and resolve variable references in them. The
 * constructor cleans the path, finds the file by name under the working directory, parses it,
 * normalizes it and then calls extractData. Text read through getTextContent or getAttributeValue
 * passes through extractTrueTextValue, which resolves env[], var[], exevar[] and exp[] forms in
 * that order, using the environment and the global and execution maps from Holders. The static
 * synchronized methods all share one lock, the class.
 */
package Utils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.UnexpectedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A base class for an XMLHandler. 
 */
public abstract class XMLHandler {
	
	/**
	 * Marks variable names inside exp[...]: %name% for the local map, *name* for globals and
	 * ^name^ for execution variables.
	 */
	protected static final char LOCAL_VARIABLE_SYMNOL = '%';
	protected static final char GLOBAL_VARIABLE_SYMNOL = '*';
	protected static final char EXE_VARIABLE_SYMNOL = '^';

	/**
	 * Lets subclasses build an instance without parsing a file.
	 */
	protected XMLHandler(){}

	/**
	 * XMLHandler constructor
	 * @param filePath - path to the xml file.
	 * @throws Exception 
	 */
	public XMLHandler(String filePath) throws Exception {
		filePath = filePath.replace("\n", "").replace("\t", "");
		// The search compares bare file names, so a value with directory parts is never found; it
		// comes back unchanged, and File then resolves it against the working directory.
		filePath = searchForAbsoluteFilePath(null, filePath);		
		File fXmlFile = new File(filePath);
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs.
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbFactory.setXIncludeAware(false);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(fXmlFile);
		doc.getDocumentElement().normalize();
		// extractData runs inside this constructor, before the subclass's field initializers and
		// constructor body, so an implementation must not depend on them.
		this.extractData(doc);
	}

	/**
	 * A template method that is implemented by the inheritor and contains
	 * its specific way to extract the data from the parsed xml file.
	 * @param doc
	 * @throws Exception 
	 */
	protected abstract void extractData(Document doc) throws UnexpectedException, Exception;
	
	/**
	 * Performs a breadth-first search from path, or from the working directory when path is null.
	 * The first regular file whose name equals fileName exactly is returned as an absolute path,
	 * and subdirectories are queued for later, so shallower matches win. Without a match, fileName
	 * comes back unchanged.
	 */
	public static String searchForAbsoluteFilePath(String path, String fileName)
	{
		ArrayList<File> queue = new ArrayList<File>();
		if(path==null)	
		{
			Path currentRelativePath = Paths.get("");
			path = currentRelativePath.toAbsolutePath().normalize().toString();
		}
		queue.add(new File(path));
		
		while(queue.size()>0)
		{
			File[] listOfFiles = queue.get(0).listFiles();
			// listFiles returns null for unreadable directories.
			if(listOfFiles != null)
			{
				for(int i=0; i<listOfFiles.length ;i++)
				{
					if(!listOfFiles[i].isDirectory() && listOfFiles[i].getName().equals(fileName))
					{
						return listOfFiles[i].getAbsolutePath().toString();
					}
					else if(listOfFiles[i].isDirectory())
					{
						queue.add(listOfFiles[i]);
					}
				}
			}
			queue.remove(0);
		}
		return fileName;
	}
	
	/**
	 * Extract the correct value of the element's text content.
	 * either in its original or translated form or declared environment variable.
	 * @param textContent
	 * @return The translated element's text content.
	 */
	public synchronized static String extractTrueTextValue(String textContent, HashMap<String, String> localVariables)
	{
		// Each step sees the previous result, so an environment value written as var[X] is then
		// resolved as a global. The first three steps act only when the whole text is wrapped in
		// their prefix and "]", while exp[ may appear anywhere in the text.
		textContent = extractIfEnvironmentVariable(textContent);
		textContent = extractIfUserDefinedVariable(textContent);
		textContent = extractIfExecutionVariable(textContent);
		textContent = translateExpressions(textContent, localVariables);
		return textContent;
	}
	
	/**
	 * Replaces the first exp[...] in the text content with its inner part,
	 * after substituting local (%name%), global (*name*) and
	 * execution (^name^) variables in it.
	 * For example, with a local variable a=2, the text content:
	 * 		String exp[%a%+3] String
	 * 
	 * is returned as:
	 * 
	 * 		String 2+3 String
	 * 
	 * @param textContent - The text-content to translate.
	 * @return - The translated string.
	 */
	private static synchronized String translateExpressions(String textContent, HashMap<String, String> localVariables)
	{
		// A negative start makes indexOf search from the beginning. Only the first exp[ is
		// translated.
		int startIndex = -1;
		String translatedExpression = "";
		int varStart = textContent.indexOf("exp[" , startIndex);
		if(varStart > -1)
		{	
			int varEnd = findClosingParentheses(textContent, varStart + "exp[".length() - 1, '[' , ']');
			String expression = textContent.substring(varStart , varEnd+1);
			translatedExpression = expression;
			if(localVariables != null){
				// Replacing the whole string amounts to taking the new value, and exp[ and ] stay
				// around it. Local substitution is skipped for a null map, while the global and
				// execution substitutions always run.
				translatedExpression = expression.replace(expression, getExpressionValue(expression, LOCAL_VARIABLE_SYMNOL, localVariables));
			}
			HashMap<String, String> globalVariables = Holders.getGlobalVariablesHolderInstance().getMap();
			translatedExpression = translatedExpression.replace(translatedExpression, getExpressionValue(translatedExpression, GLOBAL_VARIABLE_SYMNOL, globalVariables));
			HashMap<String, String> executionVariables = Holders.getExecutionVariablesHolderInstance().getMap();
			translatedExpression = translatedExpression.replace(translatedExpression, getExpressionValue(translatedExpression, EXE_VARIABLE_SYMNOL, executionVariables));
			// Values are substituted as text, not evaluated: with local x=3, "w=exp[%x%+1]"
			// becomes "w=3+1". The replace affects every copy of that exact expression in the
			// text.
			textContent = textContent.replace(expression , 
					extractIfPrefixAndSuffixMatch(translatedExpression, "exp["  , "]"));
		}
		return textContent;
	}
	
	/**
	 * Starts at depth 1 for the open character at openPos and adds one for each open character and
	 * subtracts one for each close character until the depth is 0. For "exp[a[1]]" with openPos 3,
	 * it returns 8. A matching close character must exist, or the index runs past the array and
	 * throws.
	 */
	private static int findClosingParentheses(String expression, int openPos, char openChar, char closeChar)
	{
		char[] text = expression.toCharArray();
	    int closePos = openPos;
	    int counter = 1;
	    while (counter > 0) {
	        char c = text[++closePos];
	        if (c == openChar) {
	            counter++;
	        }
	        else if (c == closeChar) {
	            counter--;
	        }
	    }
	    return closePos;
	}
	
	/**
	 * Every occurrence of symbol, key, symbol is replaced by the entry's value. HashMap order is
	 * unspecified, so a value that itself contains a marker may or may not be replaced as well.
	 */
	private static String getExpressionValue(String expression, char symbol, HashMap<String, String> variables){
		for(Map.Entry<String, String> innerExpression : variables.entrySet()){
			expression = expression.replace(symbol + innerExpression.getKey() + symbol , innerExpression.getValue());
		}
		return expression;
	}
	
	/**
	 * Given a text content like "var[APPBASE]" returns the value
	 * of the global variable APPBASE, else the original text content.
	 * @param textContent
	 * @return The variable value or the original text content.
	 */
	private static synchronized String extractIfUserDefinedVariable(String textContent) {
		String prefix = "var[";
		String suffix = "]";
		String variableName = extractIfPrefixAndSuffixMatch(textContent , prefix , suffix);
		String definedVarValue = variableName.equals(textContent) ? null : Holders.getGlobalVariablesHolderInstance().
				getVariableValue(variableName);
		return definedVarValue != null ? definedVarValue : textContent;
	}
	
	/**
	 * Given a text content like "exevar[NAME]" returns the value
	 * of the execution variable NAME, else the original text content.
	 * @param textContent
	 * @return The variable value or the original text content.
	 */
	private static String extractIfExecutionVariable(String textContent) {
		String prefix = "exevar[";
		String suffix = "]";
		String variableName = extractIfPrefixAndSuffixMatch(textContent , prefix , suffix);
		String executionVarValue = variableName.equals(textContent) ? null : Holders.getExecutionVariablesHolderInstance().
				getVariableValue(variableName);
		return executionVarValue != null ? executionVarValue : textContent;
	}
	
	/**
	 * Given a text content like "env[SAUCE_USERNAME]" returns the value
	 * of the environment variable SAUCE_USERNAME, else the original text content.
	 * @param textContent
	 * @return The variable value or the original text content.
	 */
	private static synchronized String extractIfEnvironmentVariable(String textContent) {
		String prefix = "env[";
		String suffix = "]";
		String environmentVariable = extractIfPrefixAndSuffixMatch(textContent , prefix , suffix);
		// An unset variable gives null, and the original text, env[ included, is returned.
		String environmentVariableValue = environmentVariable.equals(textContent) ? null : System.getenv(environmentVariable);
		return environmentVariableValue != null ? environmentVariableValue : textContent;
	}
	
	/**
	 * Extract only the inner part of the string
	 * given it contains a prefix and a suffix
	 * else return the original string
	 * @param textContent
	 * @param prefix 
	 * @param suffix 
	 * @return textContent or the string without it's prefix and suffix.
	 */
	private static synchronized String extractIfPrefixAndSuffixMatch(String textContent , String prefix , String suffix)
	{
		// Case is ignored, so "Var[X]" qualifies, and the prefix's length is what gets cut:
		// "var[APPBASE]" gives "APPBASE", and "var[]" gives an empty string.
		if(textContent.toLowerCase().startsWith(prefix.toLowerCase()) && textContent.toLowerCase().endsWith(suffix.toLowerCase())){
			return textContent.substring(prefix.length(), textContent.length() - suffix.length());
		}
		else{
			return textContent;
		}
	}
	
	/**
	 * Returns the text content of the given node's element
	 * either in its original or translated form.
	 * @param nNode
	 * @return The translated element's text content.
	 */
	public synchronized static String getTextContent(Node nNode , HashMap<String, String> localVariables)
	{
		String textContent = nNode.getTextContent();
		textContent = extractTrueTextValue(textContent, localVariables);
		
		return textContent;
	}
	
	/**
	 * Return the text-content of the given attribute.
	 * @param node - The node to extract the attribute from.
	 * @param attribute - The attribute to extract.
	 * @return The text-content of the given attribute.
	 */
	public synchronized static String getAttributeValue(Node node, String attribute, HashMap<String, String> localVariables)
	{
		Node namedItem = null;
		NamedNodeMap attributes = node.getAttributes();
		if (attributes != null) {
			for (int i = 0; i < attributes.getLength(); ++i) {
				// Names are compared ignoring case and the loop does not stop at a hit, so the
				// last matching attribute wins. Null is returned when nothing matches.
				if(attributes.item(i).getNodeName().toLowerCase().equals((attribute.toLowerCase()))){
					namedItem = attributes.item(i);
				}
			}
		}
		if(namedItem!=null)
		{
			return extractTrueTextValue(namedItem.getNodeValue(), localVariables);
		}
		return null;
	}
	
	/**
	 * Returns the space separated values of the given attribute.
	 * @param nNode
	 * @param attribute
	 * @return The set of values, empty if the attribute is missing.
	 */
	public synchronized static HashSet<String> getMultipleValuesOfAttribute(Node nNode,
			ATTRIBUTE attribute) {
		HashSet<String> lables = new HashSet<String>();
		String attributeName = attribute.toString().toLowerCase();
		NamedNodeMap attributes = nNode.getAttributes();
		if (attributes != null) {
			for (int attributeIndex = 0; attributeIndex < attributes.getLength(); ++attributeIndex) {
				Node attributeNode = attributes.item(attributeIndex);
				String attributeNodeName = attributeNode.getNodeName();
				String lowerCaseAttribute = attributeNodeName.toLowerCase();
				if(lowerCaseAttribute.equals(attributeName))
				{
					// Splitting on single spaces turns a double space into an empty entry.
					// Duplicates collapse in the set, and unlike getAttributeValue, the values get
					// no variable resolution.
					String[] lablesArray = attributeNode.getNodeValue().split(" ");
					for(int lableIndex=0; lableIndex<lablesArray.length ;lableIndex++)
					{
						lables.add(lablesArray[lableIndex]);
					}
				}
			}
		}
		return lables;
	}
	
	/**
	 * Returns the element node with the given name.
	 * Returns null if nothing was found.
	 * @param node
	 * @param name
	 * @return
	 */
	public synchronized static Node getChildNode(Node node, String name)
	{
		NodeList childrenNodes = node.getChildNodes();
		for(int i=0; i < childrenNodes.getLength(); i++)
		{
			Node childNode = childrenNodes.item(i);
			// Only direct children are checked, and the first name that matches ignoring case is
			// returned.
			if(childNode.getNodeName().toLowerCase().equals(name.toLowerCase()))
			{
				return childNode;
			}
		}
		return null;
	}
	
	public synchronized static boolean isNodeSpecialNode(String nodeName)
	{
		// DOM names non-element nodes such as text and comments with a leading '#', for example
		// "#text".
		return nodeName.startsWith("#");
	}
}

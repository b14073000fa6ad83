/*
 * Interprets a tree of XML test-script nodes and carries each one out against a Selenium driver
 * and Applitools Eyes. handle dispatches each node: 'if' nodes test a condition and recurse into
 * their children, 'action' nodes are mapped by their type attribute to an inner ActionPerformer
 * subclass, and any other name is looked up as a reusable action block. Each action is built
 * first, which reads its attributes and often resolves its elements, then performed, then
 * finalized. Every inner action reads the handler's shared state: local string variables, element
 * variables, a default element, a skip counter and a disabled flag. Crawl, iterateElements and
 * compare create child ActionsHandler instances that copy the variables and run nested nodes apart
 * from the parent.
 */
package Actions;

import Core.EyesConfigurator;
import Core.SiteMapExtractor;

import Utils.ASTRAssertion;
import Utils.ASTRConsts;
import Utils.ATTRIBUTE;
import Utils.AssertionsHandler;
import Utils.CSVHandler;
import Utils.Holders;
import Utils.LinksContainer;
import Utils.TestUtils;
import Utils.XMLHandler;

import com.applitools.ICheckSettings;
import com.applitools.eyes.MatchLevel;
import com.applitools.eyes.RectangleSize;
import com.applitools.eyes.Region;
import com.applitools.eyes.TestResults;
import com.applitools.eyes.selenium.Eyes;
import com.applitools.eyes.selenium.StitchMode;
import com.applitools.eyes.selenium.fluent.SeleniumCheckSettings;
import com.applitools.eyes.selenium.fluent.Target;
import com.applitools.eyes.visualgrid.model.VisualGridOption;

import io.appium.java_client.AppiumDriver;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.UnexpectedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingFormatArgumentException;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;

import javax.activation.UnsupportedDataTypeException;
import javax.imageio.ImageIO;
import javax.management.InvalidAttributeValueException;
import javax.ws.rs.NotSupportedException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.ElementNotVisibleException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ActionsHandler
{
	
	/**
	 * Number of seconds waitForIsDisplayed waits when the action node has no implicit_wait
	 * attribute.
	 */
	private static final int DEFAULT_WAIT_TIME_OUT = 5;
	/**
	 * Supplies the active driver, the active Eyes instance and the test runner that every inner
	 * action uses.
	 */
	private TestUtils testUtils;
	/**
	 * Labels of the current run, compared with each action's ifLabeled and ifNotLabeled values in
	 * shouldBePerformed.
	 */
	private HashSet<String> labels;
	/**
	 * Fallback target for getElements when an action has no 'by' attribute, and the arguments[0]
	 * of executeJS scripts; only iterateElements sets it, on each per-element child handler.
	 */
	private WebElement defaultElement = null;
	/**
	 * Set by onError="skipIteration" and never reset, so every later action on this handler is
	 * dropped; on a child handler this covers only the rest of one iteration.
	 */
	private boolean isDisabled = false;
	/**
	 * Count of upcoming actions to drop, set by onError="skip:N" and decremented once per action
	 * in shouldBePerformed.
	 */
	private int stepsToSkip = 0;
	/**
	 * Variables substituted into attribute and text values through XMLHandler; filled from the
	 * runner, block attributes, executeJS output and the function actions.
	 */
	private HashMap<String, String> localVariables;
	/**
	 * Elements kept by name, filled only when an executeJS script returns a WebElement and read
	 * back through an action's elementvariable attribute.
	 */
	private HashMap<String, WebElement> localElementVariables;
	
	/**
	 * Variables from the runner are copied entry by entry into a new map, so puts made by this
	 * handler do not write into the runner's map.
	 */
	public ActionsHandler(TestUtils testUtils, HashSet<String> labels)
	{
		this.testUtils = testUtils;
		this.labels = labels;
		HashMap<String,String> inheritedLocalVars = testUtils.getApplitoolsSeleniumTestRunner().getLocalVariables();
		this.localVariables = new HashMap<String, String>();
		this.localElementVariables = new HashMap<String, WebElement>();
		importLocalVariables(inheritedLocalVars);
	}
	
	/**
	 * Copies each entry through addToLocalVariables, overwriting keys that already exist; child
	 * handlers use it to take the parent's variables as they stand when the child is made, and
	 * later changes in the child do not flow back.
	 */
	private void importLocalVariables(HashMap<String, String> inheritedLocalVars)
	{
		for (Map.Entry<String, String> localVar : inheritedLocalVars.entrySet())
		{
			this.addToLocalVariables(localVar.getKey(),localVar.getValue());
		}
	}


	/**
	 * Synchronized on this handler, so one handler never runs two nodes at once. Node names are
	 * matched ignoring case, so "If" and "IF" both reach handleActionIf. Nodes that XMLHandler
	 * marks as special are skipped before the switch.
	 */
	public synchronized void handle(Node node) throws JSONException, Exception
	{
		String nodeName = node.getNodeName();
		if (XMLHandler.isNodeSpecialNode(nodeName)) 
			return;
		
		switch (nodeName.toLowerCase())
		{
			// A foreach node is not run in sequence; its children are run by the crawl or
			// iterateElements action that owns it, once per URL or element.
			case "foreach":
				return;
			case "if":
				handleActionIf(node);
				return;
			case "action":
				handleAction(node);
				return;
			default:
				handleActionBlock(node);
		}
	}
	
	/**
	 * The three conditions are OR'ed: any one that holds runs the children. Example: value="a",
	 * equals="b", contains="a" runs them because the contains test passes. With none of equals,
	 * not_equals or contains present, shouldDo stays false and the children never run. When a
	 * comparison attribute is present, value must be too.
	 */
	private void handleActionIf(Node node) throws InterruptedException, Exception 
	{
		String value = XMLHandler.getAttributeValue(node, "value", localVariables);
		String equals = XMLHandler.getAttributeValue(node, "equals", localVariables);
		String not_equals = XMLHandler.getAttributeValue(node, "not_equals", localVariables);
		String contains = XMLHandler.getAttributeValue(node, "contains", localVariables);
		
		boolean shouldDo = false;
		if (equals != null)
		{
			if (value.equals(equals))
				shouldDo = true;
		}
		if (not_equals != null)
		{
			if (!value.equals(not_equals))
				shouldDo = true;
		}
		if (contains != null)
		{
			if (value.contains(contains))
				shouldDo = true;
		}
		
		if (shouldDo == true)
		{
			// Children go back through handle, so nested ifs, blocks and actions inside the if
			// behave as they would at the top level.
			NodeList blockActionNodes = node.getChildNodes();
			for (int i = 0; i < blockActionNodes.getLength(); i++)
			{
				handle(blockActionNodes.item(i));
			}
		}
		
	}

	
	/**
	 * The node name is looked up in the action-block holder; an unknown name stops the run with an
	 * exception, since there is no way to guess the intended steps.
	 */
	private void handleActionBlock(Node blockCall) throws InterruptedException, Exception 
	{	
		String nodeName = blockCall.getNodeName();
		Node block = Holders.getActionBlocksHolder().getVariableValue(nodeName);
		if (block == null)
		{
			throw new UnexpectedException("Action Block '" + nodeName + "' does not exist.");
		}
				
		// The block's own attributes go in first as defaults and the call's attributes second, so
		// call values win in the shared map. Example: block user="guest", call user="admin" leaves
		// user=admin. The variables stay set after the block ends and are seen by later actions.
		this.addAttributesAsLocalVariables(block);
		this.addAttributesAsLocalVariables(blockCall);
		NodeList blockActionNodes = block.getChildNodes();
		for (int i = 0; i < blockActionNodes.getLength(); i++)
		{
			this.handle(blockActionNodes.item(i));
		}
	}

	/**
	 * Each attribute value is resolved against the current variables before it is stored, so a
	 * call attribute can refer to a variable set earlier or by the block's own defaults.
	 */
	private void addAttributesAsLocalVariables(Node node)
	{
		NamedNodeMap blockAttributes = node.getAttributes();
		for (int i = 0; i < blockAttributes.getLength(); i++)
		{
			Node attribute = blockAttributes.item(i);
			String key = attribute.getNodeName();
			String value = XMLHandler.extractTrueTextValue(attribute.getNodeValue(), localVariables);
			localVariables.put(key,value);
			
		}
	}

	private void handleAction(Node actionNode) throws Exception, InterruptedException
	{
		// Filtering comes before the type lookup and construction, so a skipped action never reads
		// attributes or searches for elements.
		if (!shouldBePerformed(actionNode))
			return;

		// An action node with no type attribute is ignored without error.
		String type = XMLHandler.getAttributeValue(actionNode, "type", localVariables);
		ActionPerformer action = null;
		if (type == null)
			return;
		
		// Types are matched ignoring case; the key strings must match exactly as written,
		// including "hidelements".
		switch (type.toLowerCase())
		{
			case "assertion":
				action = new ActionAssertion(actionNode);
				break;
			case "navigate":
				action = new ActionNavigate(actionNode);
				break;
			case "sendkeys":
				action = new ActionSendKeys(actionNode);
				break;
			case "click":
				action = new ActionClick(actionNode);
				break;
			case "check":
				action = new ActionCheck(actionNode);
				break;
			case "checkwindow":
				action = new ActionCheckWindow(actionNode);
				break;
			case "checkimage":
				action = new ActionCheckImage(actionNode);
				break;
			case "draganddrop":
				action = new ActionDragAndDrop(actionNode);
				break;
			case "sleep":
				action = new ActionSleep(actionNode);
				break;
			case "implicitwait":
				action = new ActionImplicitWait(actionNode);
				break;
			case "select":
				action = new ActionSelect(actionNode);
				break;
			case "forcepageload":
				action = new ActionForcePageLoad(actionNode);
				break;
			case "crawl":
				action = new ActionCrawl(actionNode);
				break;
			case "collectlinks":
				action = new CollectLinks(actionNode);
				break;
			case "executecommand":
				action = new ActionExecuteCommand(actionNode);
				break;
			case "gomanual":
				action = new ActionGoManual(actionNode);
				break;
			case "checkframe":
				action = new ActionCheckFrame(actionNode);
				break;
			case "checkregion":
				action = new ActionCheckRegion(actionNode);
				break;
			case "mouseover":
				action = new ActionMouseOver(actionNode);
				break;
			case "addcookie":
				action = new ActionAddCookie(actionNode);
				break;
			case "deleteallcookies":
				action = new ActionDeleteAllCookies(actionNode);
				break;
			case "hidelements":
				action = new ActionHideElement(actionNode);
				break;
			case "executejs":
				action = new ActionExecuteJavaScript(actionNode);
				break;
			case "switchcontext":
				action = new ActionSwitchContext(actionNode);
				break;
			case "iterateelements":
				action = new ActionIterateElements(actionNode);
				break;
			case "compare":
				action = new ActionCompare(actionNode);
				break;
			case "function-addprefix":
				action = new FunctionActionAddPrefix(actionNode);
				break;
			case "function-addqueryparams":
				action = new FunctionActionAddQueryParams(actionNode);
				break;
			
		}
		
		// An unrecognised type leaves action null and ends the run with a message, whatever
		// onError says, because this check sits outside the try.
		if (action == null)
		{
			throw new NullPointerException("An unsupported action was specified");
		}
		else
		{
			// Construction above happens outside this try, so failures while building an action,
			// such as a missing attribute or an element lookup that throws, bypass handleError and
			// its onError handling.
			try
			{
				Date dateStart = new Date();
				long startTime = dateStart.getTime();
				
				action.perform();
				action.finalizeAction();
				
				Date dateEnd = new Date();
				long endTime = dateEnd.getTime();
				// Elapsed time covers perform and finalizeAction together and is printed only when
				// ASTRConsts.TIME is on.
				if (ASTRConsts.TIME) System.out.println("Command Duration (" + action.getClass().getSimpleName() + "): " + (endTime - startTime) + " milliseconds.");
			}
			catch (Exception e)
			{
				// Any exception from perform or finalizeAction is handed to handleError, which
				// either rethrows it or applies the node's onError policy.
				handleError(actionNode,e);
			}
		}

	}
	

	/**
	 * With no onError attribute the original exception is rethrown unchanged. Otherwise spaces are
	 * removed and case is folded before matching, so "Skip: 2" becomes "skip:2". Values other than
	 * the three handled forms swallow the error with no message.
	 */
	private void handleError(Node actionNode, Exception e) throws Exception 
	{
		String onError = XMLHandler.getAttributeValue(actionNode, "onError", localVariables);
		
		if (onError == null)
		{
			throw e;
		}
		else
		{
			onError = onError.replace(" ","").toLowerCase();
			
			// "continue" only narrates; the next action runs as normal.
			if (onError.equals("continue")) 
			{
				if (ASTRConsts.NARRATE) System.out.println("Continuing despite error.");				
			}
			
			String onErrorSkipPrefix = "skip:";
			// The number after "skip:" becomes the count of following actions to drop. Example:
			// "skip:2" sets stepsToSkip to 2, so the next two action nodes return false from
			// shouldBePerformed. A non-numeric tail makes parseInt throw from inside handleError.
			if (onError.startsWith(onErrorSkipPrefix))
			{
				stepsToSkip = Integer.parseInt(onError.substring(onErrorSkipPrefix.length(), onError.length()));
				if (ASTRConsts.NARRATE) System.out.println("Skipping " + stepsToSkip + " steps.");
			}
			
			// Disables this handler for good; inside a crawl or iteration child handler that ends
			// only the current URL or element.
			if (onError.equals("skipiteration"))
			{
				isDisabled = true;
				if (ASTRConsts.NARRATE) System.out.println("Skipping iteration due to error.");
			}
		}

	}

	/**
	 * Creates the map on first use and overwrites any existing value for the key.
	 */
	public void addToLocalVariables(String key, String value)
	{
		if (localVariables == null) localVariables = new HashMap<String,String>();
		localVariables.put(key, value);
		
	}
	
	/**
	 * Used on child handlers by iterateElements, so that actions without 'by' or elementvariable
	 * act on the current element.
	 */
	private void setDefaultElement(WebElement webElement)
	{
		defaultElement = webElement;
	}

	/**
	 * The order of checks matters: a disabled handler rejects everything, and the skip counter is
	 * spent on the next action node even if its labels would have excluded it anyway. Then any
	 * present unwanted label rejects the action, and every wanted label must be present. An empty
	 * wanted set passes. Example: labels {smoke} with ifLabeled "smoke,mobile" returns false.
	 */
	private boolean shouldBePerformed(Node actionNode)
	{
		if (isDisabled) return false;
		if (stepsToSkip > 0)
		{
			stepsToSkip--;
			return false;
		}
		
		HashSet<String> wantedLabels = XMLHandler.getMultipleValuesOfAttribute(actionNode,ATTRIBUTE.IF_LABELED);
		HashSet<String> unwantedLabels = XMLHandler.getMultipleValuesOfAttribute(actionNode,ATTRIBUTE.IF_NOT_LABELED);
		
		for (String unwantedLabel : unwantedLabels)
		{
			if (labels.contains(unwantedLabel))
			{
				return false;
			}
		}
		
		if (labels.containsAll(wantedLabels))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Expands an inclusive range: "3-5" gives {3, 4, 5}. When the first number is larger than the
	 * second the loop never runs and the set is empty.
	 */
	private Set<Integer> getRangeNumbersList(String range)
	{
		if (isValidRange(range))
		{
			Set<Integer> rangeNumbersList = new HashSet<>();
			int indexOfDash = range.indexOf("-");
			int firstNumber = Integer.parseInt(range.substring(0, indexOfDash)); 
			int secondNumber = Integer.parseInt(range.substring(indexOfDash + 1, range.length()));
			for (int i = firstNumber; i <= secondNumber; i++)
			{
				rangeNumbersList.add(i);
			}
			return rangeNumbersList;
		}
		else
		{
			throw new IllegalArgumentException("Wrong range syntax detected.");
		}
	}
	
	/**
	 * Splits at the first dash, and both sides must consist of digits only per
	 * StringUtils.isNumeric. Example: "3-5" passes, while "1--3" fails because the right side is
	 * "-3".
	 */
	private boolean isValidRange(String range)
	{
		int indexOfDash = range.indexOf("-");
		String firstNumber = range.substring(0, indexOfDash); 
		String secondNumber = range.substring(indexOfDash + 1, range.length());
		if (StringUtils.isNumeric(firstNumber) && StringUtils.isNumeric(secondNumber))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Waits up to the given seconds for the element to be visible. A timeout returns false instead
	 * of throwing, so the caller still goes on to findElements, which may come back empty. A
	 * non-numeric timeout makes parseInt throw.
	 */
	private Boolean waitForIsDisplayed(By locator, WebDriver driver, String timeout)
	{
		int seconds = timeout != null ? Integer.parseInt(timeout) : DEFAULT_WAIT_TIME_OUT;
		try
		{
			new WebDriverWait(driver, seconds).until(ExpectedConditions.visibilityOfElementLocated(locator));
			return true;
		}
		catch (TimeoutException e)
		{
			return false;
		}
	}
	
	/**
	 * Base of every action. It captures the driver and Eyes that are active when the action is
	 * built. Subclasses read their attributes in the constructor or in perform; handleAction then
	 * calls perform followed by finalizeAction.
	 */
	public abstract class ActionPerformer
	{
		/**
		 * Stays null for actions built in code, such as the default navigate and check steps of a
		 * crawl.
		 */
		protected Node node;		
		
		protected WebDriver actionDriver;
		/**
		 * May be replaced by EyesActionPerformer with a separate Eyes instance when the node asks
		 * for its own test.
		 */
		protected Eyes actionEyes;
		
		/**
		 * Used for actions built in code rather than from XML. node remains null, so helpers that
		 * read node attributes give no attribute-driven behaviour here.
		 */
		public ActionPerformer() throws URISyntaxException
		{
			this.actionDriver = testUtils.getActiveDriver();
			this.actionEyes = testUtils.getActiveEyes();
		}	
		
		public ActionPerformer(Node node) throws URISyntaxException
		{
			this();
			this.node = node;
		}

		/**
		 * Closes Eyes only when this action's node is flagged as a separate test and its Eyes
		 * differ from the handler's active ones, which is the instance EyesActionPerformer
		 * created. The shared active Eyes are left open for the runner. deleteOn="finish" (any
		 * case) deletes the returned results. Actions performed directly in code never reach this
		 * method.
		 */
		public void finalizeAction() throws IOException, InterruptedException, JSONException, Exception
		{
			if (actionEyes.getIsOpen())
			{
				if (getIsSeparateTest(node) && actionEyes != testUtils.getActiveEyes()) { // only the Eyes of a separate test are closed here
					
					LinkedList<TestResults> testResults = testUtils.getApplitoolsSeleniumTestRunner().closeEyes(actionEyes);
					
					String deleteCriteria = XMLHandler.getAttributeValue(node, "deleteOn", localVariables);
					
					if (deleteCriteria != null)
					{
						if (deleteCriteria.toLowerCase().equals("finish") && testResults != null)
						{
							for (int i = 0; i < testResults.size(); i++) {
								testResults.get(i).delete();
							}
						}
					}
				}
					
			}
		}
		
		/**
		 * Subclasses call this first, so the narration line is printed before the effect happens.
		 */
		public void perform() throws Exception
		{
			if (ASTRConsts.NARRATE) System.out.println(getNarrationText());
		}
		
		public abstract String getNarrationText();
		
		/**
		 * Case-sensitive prefix test: "checkWindow" passes and "CheckWindow" does not.
		 * isApplitoolsCheckAction instead folds case and accepts "check" anywhere in the type.
		 */
		protected boolean isAVisualValidation (String actionType)
		{
			if (actionType.startsWith("check"))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	
		/**
		 * Builds a short label from the element's string form: it takes the text from "->" up to,
		 * but not including, the last character. Example: "[d -> css: #a]" gives "-> css: #a".
		 * Without "->" the whole string is used, and null gives "UNKNOWN".
		 */
		protected String getElementName(WebElement element)
		{
			if (element != null)
			{
				int index = element.toString().indexOf("->");
				if (index > -1)
				{
					return element.toString().substring(index,element.toString().length() - 1);
				}
				else
				{
					return element.toString();
				}
			}
			else
			{
				return "UNKNOWN";
			}
		}
		

		/**
		 * Returns the first match or null when nothing matched, so callers that use the result
		 * directly fail later if the element is absent.
		 */
		protected WebElement getElement(Node actionNode) throws Exception
		{
			List<WebElement> elements = getElements(actionNode);
			if (elements.isEmpty())
			{
				return null;
			}
			else
			{
				return elements.get(0);
			}
			
		}
		
		/**
		 * Resolution order: an elementvariable attribute wins, and an unknown name adds a null
		 * entry. Without 'by', the default element is used, or an exception is thrown when there
		 * is none. Otherwise each selector is tried in turn.
		 */
		protected List<WebElement> getElements(Node actionNode) throws Exception
		{
			
			List<WebElement> returnElementsList = new LinkedList<>();
			
			String selector = XMLHandler.getAttributeValue(actionNode, "selector", localVariables);
			String by = XMLHandler.getAttributeValue(actionNode, "by", localVariables);
			String timeout = XMLHandler.getAttributeValue(actionNode, "implicit_wait", localVariables);
			String elementVariable = XMLHandler.getAttributeValue(actionNode, "elementvariable", localVariables);
			
			if (elementVariable != null)
			{
				returnElementsList.add(localElementVariables.get(elementVariable));
				return returnElementsList;
			}
			
			if (by == null)
			{
				if (defaultElement != null)
				{
					returnElementsList.add(defaultElement);
					return returnElementsList;
				}
				else
				{
					throw new MissingFormatArgumentException("'by' attribute must be specified to find an element.");
				}
				
			}
			
			// Starts as the empty list, so an empty result is returned if no selector finds
			// anything.
			List<WebElement> elements = returnElementsList;
			
			List<By> bySelectors = getBySelectors(actionNode);
			//loop all selectors
			for (int i = 0; i < bySelectors.size(); i++)
			{
				// The visibility wait happens only for a single selector or an explicit timeout,
				// so a locator group without implicit_wait tries its alternatives without waiting
				// on each one.
				if (bySelectors.size() == 1 || timeout != null)
					waitForIsDisplayed(bySelectors.get(i),actionDriver,timeout);
				try
				{
					elements = actionDriver.findElements(bySelectors.get(i));
				}
				catch (Exception e)
				{
					// A throwing selector that is not the last one is skipped in favour of the
					// next alternative; a failure on the last one goes to handleError, which may
					// swallow it and fall through to return the current list.
					if (i < bySelectors.size() - 1)
					{
						//just advance to next selector
						continue;
					}
					else
					{
						handleError(actionNode,e);
					}
				}
				
				// The first selector that finds at least one element wins; later alternatives are
				// not tried.
				if (!elements.isEmpty())
				{
					return elements;
				}
				
			}
			
			return elements;

			
			
		}
		
		/**
		 * Looks only at the node's own flags, not at its children.
		 */
		protected boolean getIsSeparateTest(Node node)
		{
			return getIsSeparateTest(node,false);
		}
		
		/**
		 * A node whose createSeparateTests or createSeparateTest attribute equals "true" (any
		 * case) is separate. In recursive mode a check-type node without the flag is not separate,
		 * and any other node is separate only when every child is. A non-check node with no child
		 * nodes returns true, so only unflagged check-type descendants can make the result false.
		 */
		protected boolean getIsSeparateTest(Node node, boolean recursive) {
			if (node == null)
				return false;
			
			String isSeparateTest = XMLHandler.getAttributeValue(node, "createSeparateTests", localVariables);
			if(isSeparateTest != null && isSeparateTest.toLowerCase().equals("true")) {
				return true;
			}
			isSeparateTest = XMLHandler.getAttributeValue(node, "createSeparateTest", localVariables);
			if(isSeparateTest != null && isSeparateTest.toLowerCase().equals("true")) {
				return true;
			}
			
			if (!recursive)
				return false;
			
			//Deny running in a single test if not all children are separate
			//Return true if all children are sepparate test
			//Return false otherwise
			if (isApplitoolsCheckAction(node))
			{
				return false;
			}
			else
			{
				NodeList children = node.getChildNodes();
				boolean foundCheckNotSeperated = false;
				for (int temp = 0; temp < children.getLength(); temp++) {
					Node childNode = children.item(temp);
					boolean isChildSeparate = getIsSeparateTest(childNode,recursive);
					if (! isChildSeparate)
					{
						foundCheckNotSeperated = true;
					}

				}
				
				if (foundCheckNotSeperated)
				{
					return false;
				}
				else
				{
					return true;
				}
	
			}

		
		}

		/**
		 * Case-insensitive substring test, so checkWindow, checkRegion, checkFrame and checkImage
		 * all count as checks.
		 */
		private boolean isApplitoolsCheckAction(Node node) 
		{
			String type = XMLHandler.getAttributeValue(node, "type", localVariables);
			
			if (type == null)
				return false;
			
			if (type.toLowerCase().contains("check"))
				return true;
			
			return false;
		}

		/**
		 * Name of the runner's global test; EyesActionPerformer overrides it for separate tests.
		 */
		protected String getTestName() 
		{
			String testName;
			testName = testUtils.getApplitoolsSeleniumTestRunner().getTestName();
			return testName;
		}
		
		

		/**
		 * Maps 'by', ignoring case, to a Selenium locator built from the same node's selector. A
		 * null 'by' fails at toLowerCase, so callers check for it first. Unknown values throw
		 * NotSupportedException.
		 */
		protected List<By> getBySelectors(Node actionNode)
		{
			
			String selector = XMLHandler.getAttributeValue(actionNode, "selector", localVariables);
			String by = XMLHandler.getAttributeValue(actionNode, "by", localVariables);
			List<By> bySelectors = new LinkedList<By>();
			switch (by.toLowerCase())
			{
				case "css":
					bySelectors.add(By.cssSelector(selector));
					break;
				case "xpath":
					bySelectors.add(By.xpath(selector));
					break;
				case "id":
					bySelectors.add(By.id(selector));
					break;
				case "classname":
					bySelectors.add(By.className(selector));
					break;
				case "name":
					bySelectors.add(By.name(selector));
					break;
				case "linktext":
					bySelectors.add(By.linkText(selector));
					break;
				case "partiallinktext":
					bySelectors.add(By.partialLinkText(selector));
					break;
				case "tagname":
					bySelectors.add(By.tagName(selector));
					break;
				case "locatorgroup":
					// A locator group expands to the selectors of each node stored under
					// groupName, in stored order, by recursing on each stored node, which must
					// carry its own by and selector.
					String groupName = XMLHandler.getAttributeValue(actionNode, "groupName", localVariables);
					if (groupName == null)
					{
						throw new MissingFormatArgumentException("'groupName' attribute must be specified when 'by' is set to 'locatorGroup'.");
					}
					
					List<Node> locatorsNodes = Holders.getLocatorGroupsHolderInstance().get(groupName);
					if (locatorsNodes == null || locatorsNodes.isEmpty())
					{
						throw new MissingFormatArgumentException("No locators exist in locatorGroup: " + groupName);
					}
					for (Node locatorNode : locatorsNodes)
					{
						bySelectors.addAll(getBySelectors(locatorNode));
					}
					break;
				default:
					throw new NotSupportedException("The by attribute (" + by + ") is not supported");
			}
			return bySelectors;
		}

	}
	
	/**
	 * Base for Eyes-based checks. When the node is flagged as a separate test, the inherited
	 * active Eyes are replaced by a freshly generated instance. That instance takes
	 * overridebaseline (saving failed tests as the baseline) and matchlevel from the node, and
	 * finalizeAction closes it after perform.
	 */
	public abstract class EyesActionPerformer extends ActionPerformer{
		
		public EyesActionPerformer(Node node) throws URISyntaxException {
			super(node);
			

			if (getIsSeparateTest(node))
			{
				actionEyes = testUtils.getApplitoolsSeleniumTestRunner().generateSeleniumEyesInstance();
				
				String overrideBaseline = XMLHandler.getAttributeValue(node, "overridebaseline", localVariables);
				if (overrideBaseline != null && overrideBaseline.toLowerCase().equals("true"))
				{
					actionEyes.setSaveFailedTests(true);
				}
				
				String matchLevel = XMLHandler.getAttributeValue(node, "matchlevel", localVariables);
				//Set Match Level for each action
				if (matchLevel != null)
				{
					// Match level names are matched ignoring case; any other value leaves the
					// instance's default level in place.
					switch (matchLevel.toLowerCase())
					{
					case "strict":
						actionEyes.setMatchLevel(MatchLevel.STRICT);
						break;
					case "layout":
						actionEyes.setMatchLevel(MatchLevel.LAYOUT);
						break;
					case "content":
						actionEyes.setMatchLevel(MatchLevel.CONTENT);
						break;
					case "exact":
						actionEyes.setMatchLevel(MatchLevel.EXACT);
						break;
					}
				}
				
				
			}
		}
		
		/**
		 * node is still null at this point, so getIsSeparateTest returns false and the active Eyes
		 * are always kept for checks built in code.
		 */
		public EyesActionPerformer() throws URISyntaxException {
			super();
			
			if (getIsSeparateTest(node))
			{
				actionEyes = testUtils.getApplitoolsSeleniumTestRunner().generateSeleniumEyesInstance();
			}
		}
		
		
		/**
		 * A separate test requires a testname attribute, since it opens its own Eyes test.
		 * Otherwise the runner's global test name is used.
		 */
		@Override
		protected String getTestName() 
		{
			String testName;
			
			if (getIsSeparateTest(node))
			{
				String subTestName = XMLHandler.getAttributeValue(node, "testname", localVariables);
				if (subTestName != null)
				{
					testName = subTestName;
				}
				else
				{
					throw new MissingFormatArgumentException("A seperate test requires a \"testName\" attribute");
				}
			}
			else
			{
				//GlobalTest
				testName = testUtils.getApplitoolsSeleniumTestRunner().getTestName();
			}
			
			return testName;
		}

	}

	
	/**
	 * Takes its destination from the node's resolved text content. The keywords back, forward and
	 * refresh are matched ignoring case; anything else is loaded as a URL with get.
	 */
	public class ActionNavigate extends ActionPerformer
	{
		private String destination;
		
		public ActionNavigate(Node node) throws URISyntaxException
		{
			super(node);
			this.destination = XMLHandler.getTextContent(this.node, localVariables);
		}
		
		/**
		 * Used by crawl and compare to load a URL on a child handler's driver without an XML node.
		 */
		public ActionNavigate(String destination) throws URISyntaxException 
		{
			super();
			this.destination = destination;
		}

		@Override
		public void perform() throws Exception 
		{
			super.perform();
			if (this.destination.toLowerCase().equals("back"))
			{
				actionDriver.navigate().back();
			}
			else if (this.destination.toLowerCase().equals("forward"))
			{
				actionDriver.navigate().forward();
			}
			else if (this.destination.toLowerCase().equals("refresh"))
			{
				actionDriver.navigate().refresh();
			}
			else
			{
				actionDriver.get(this.destination);
			}
		}

		@Override
		public String getNarrationText() 
		{
			return "Navigating to " + this.destination;
		}
		
		
	}
	
	/**
	 * The target element is resolved when the action is built, before perform runs. If nothing
	 * matched it is null, and perform fails, with the failure routed through handleError.
	 */
	public class ActionSendKeys extends ActionPerformer
	{
		
		private WebElement element;
		private String value;
		
		public ActionSendKeys(Node node) throws Exception
		{
			super(node);
			this.element = this.getElement(this.node);
			this.value = XMLHandler.getTextContent(this.node, localVariables);
		}

		@Override
		public void perform() throws Exception 
		{
			super.perform();
			// clearBefore must be exactly "true", whereas clickReturn is matched ignoring case;
			// Return is sent after the text.
			String clearBefore = XMLHandler.getAttributeValue(node, "clearBefore", localVariables);
			if (clearBefore != null && clearBefore.equals("true"))
				element.clear();
			
			element.sendKeys(this.value);
			
			String clickReturn = XMLHandler.getAttributeValue(node, "clickReturn", localVariables);
			if (clickReturn != null && clickReturn.toLowerCase().equals("true"))
				element.sendKeys(Keys.RETURN);
			
		}

		@Override
		public String getNarrationText() 
		{
			return "Sending keys \"" + this.value + "\" to element: " + getElementName(this.element);
		}
	}
	
	/**
	 * Moves the pointer onto the element resolved at construction using a Selenium Actions chain.
	 */
	public class ActionMouseOver extends ActionPerformer
	{
		private WebElement element;
		
		public ActionMouseOver(Node node) throws Exception
		{
			super(node);
			element = this.getElement(node);
		}
		
		@Override
		public void perform() throws Exception 
		{
			super.perform();
			Actions builder = new Actions(actionDriver);
			builder.moveToElement(element).perform();
		}

		@Override
		public String getNarrationText() 
		{
			return "MouseOver element: " + getElementName(this.element);
		}
	}
	
	/**
	 * Adds a cookie with only a name and a value. WebDriver applies it to the domain of the page
	 * currently loaded, so a navigate must come first.
	 */
	public class ActionAddCookie extends ActionPerformer
	{
		private String cookieName;
		private String cookieValue;
		
		public ActionAddCookie(Node node) throws Exception
		{
			super(node);
			this.cookieName = XMLHandler.getAttributeValue(node, "cookieName", localVariables);
			this.cookieValue = XMLHandler.getAttributeValue(node, "cookieValue", localVariables);
		}
		
		@Override
		public void perform() throws Exception 
		{
			super.perform();
			Cookie cookie = new Cookie(this.cookieName, this.cookieValue);
			actionDriver.manage().addCookie(cookie);
		}

		@Override
		public String getNarrationText() 
		{
			return "Adding Cookie with name:" + this.cookieName;
		}
	}
	
	public class ActionDeleteAllCookies extends ActionPerformer
	{
		
		public ActionDeleteAllCookies(Node node) throws Exception
		{
			super(node);
		}
		
		@Override
		public void perform() throws Exception 
		{
			super.perform();
			actionDriver.manage().deleteAllCookies();
		}

		@Override
		public String getNarrationText() 
		{
			return "Deleting all cookies";
		}
	}
	
	/**
	 * Runs a shell command read from attributes. When executor is set it is joined in front with a
	 * space: executor="python", command="run.py" gives "python run.py".
	 */
	public class ActionExecuteCommand extends ActionPerformer
	{
		
		private String command;
		private String executor;

		public ActionExecuteCommand(Node node) throws Exception
		{
			super(node);
			this.command = XMLHandler.getAttributeValue(node, "command", localVariables);
			this.executor = XMLHandler.getAttributeValue(node, "executor", localVariables);
			if (executor != null && executor != "")
				this.command = executor + " " + this.command;
			
		}


		@Override
		public void perform() throws Exception 
		{
			super.perform();
			// A missing or empty command does nothing.
			if (command != null && !command.isEmpty())
				runCommand(this.command);
		}

		private final String NEWLINE = System.getProperty("line.separator");
        /**
         * Runtime.exec splits the string on whitespace without shell quoting. Only standard output
         * is echoed, line by line; the method returns when that stream ends, and the exit status
         * is not consulted. I/O errors are printed and then rethrown to handleError.
         */
        public void runCommand(String command) throws IOException
        {
        	try
        	{
                Process process = Runtime.getRuntime().exec(command);
                BufferedReader reader = new BufferedReader(
                                new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null)
                {
                        System.out.println(line);
                }
                reader.close();
        	
        	}
        	catch (IOException e)
        	{
        		e.printStackTrace();
        		throw e;
        	}
        }

		@Override
		public String getNarrationText() {
			return "Executing Command:" + this.command;
		}
		
		
	}
	
	/**
	 * Drives an HTML select element found at construction. selectBy must match one of the six
	 * method names exactly, including case; index values are parsed as integers.
	 */
	public class ActionSelect extends ActionPerformer {
		
		private String selectBy;
		private WebElement element;
		
		public ActionSelect(Node node) throws Exception
		{
			super(node);
			element = getElement(node);
			selectBy = XMLHandler.getAttributeValue(node, "selectBy", localVariables);
		}

		@Override
		public void perform() throws Exception 
		{
			super.perform();
			Select select = new Select(element);
			switch (this.selectBy)
			{
				case "selectByVisibleText":
					String text = XMLHandler.getAttributeValue(node, "text", localVariables);
					select.selectByVisibleText(text);
					break;
				case "selectByIndex":
					String index = XMLHandler.getAttributeValue(node, "index", localVariables);
					select.selectByIndex(new Integer(index));
					break;
				case "selectByValue":
					String value = XMLHandler.getAttributeValue(node, "value", localVariables);
					select.selectByValue(value);
					break;
				case "deselectByVisibleText":
					String deselectVisibleText = XMLHandler.getAttributeValue(node, "text", localVariables);
					select.deselectByVisibleText(deselectVisibleText);
					break;
				case "deselectByIndex":
					String deselectIndex = XMLHandler.getAttributeValue(node, "index", localVariables);
					select.deselectByIndex(new Integer(deselectIndex));
					break;
				case "deselectByValue":
					String deselectValue = XMLHandler.getAttributeValue(node, "value", localVariables);
					select.deselectByValue(deselectValue);
					break;
				default:
					throw new NotSupportedException("the selectBy attribute is not supported");
			}
		}

		@Override
		public String getNarrationText() 
		{
			return "Selecting element by " + this.selectBy;
		}
	}
	
	/**
	 * clickMethod="javascript" (any case) dispatches the click through a script on the element
	 * rather than the native WebDriver click; any other value or no value uses element.click().
	 */
	public class ActionClick extends ActionPerformer
	{
		
		private WebElement element;
		private String clickMethod;
		
		public ActionClick(Node node) throws Exception
		{
			super(node);
			this.element = this.getElement(node);
			clickMethod = XMLHandler.getAttributeValue(node, "clickMethod", localVariables);
		}

		@Override
		public void perform() throws Exception
		{
			super.perform();

			if(clickMethod != null && clickMethod.toLowerCase().equals("javascript")) {

				((JavascriptExecutor)actionDriver).executeScript("arguments[0].click()", element);

			} else {

				element.click();

			}
		}

		@Override
		public String getNarrationText() 
		{
			return "Clicking element " + getElementName(this.element);
		}
	}

	/**
	 * Finds child nodes named source and target, and resolves each with getElement using that
	 * child's own by and selector attributes. The last child of each name wins.
	 */
	public class ActionDragAndDrop extends ActionPerformer
	{
		private WebElement source = null;
		private WebElement target = null;

		
		public ActionDragAndDrop(Node node) throws Exception 
		{
			super(node);
			
			NodeList children = this.node.getChildNodes();	
			
			for (int temp = 0; temp < children.getLength(); temp++)
			{
				Node elementNode = children.item(temp);
				String nodeName = elementNode.getNodeName();
				switch (nodeName.toLowerCase())
				{
					case "source":
						source = getElement(elementNode);
						break;
					case "target":
						target = getElement(elementNode);
						break;
				}
			}
			
			
		}
		
		@Override
		public void perform() throws Exception 
		{
			super.perform();
			
			// When either element is missing, perform does nothing and reports no error.
			if (source != null && target != null)
			{
				new Actions(actionDriver).dragAndDrop(source, target).perform();
			}
		}

		@Override
		public String getNarrationText() 
		{
			return "Draging element " + getElementName(this.source) + " to element " + getElementName(this.target);
		}
		
	}

	/**
	 * Records an assertion instead of failing at once. Boolean.valueOf makes only "true" (any
	 * case) true, so a missing value attribute gives false. The messages describe each outcome.
	 */
	public class ActionAssertion extends ActionPerformer
	{
		
		private ASTRAssertion assertion;
		
		public ActionAssertion(Node node) throws Exception
		{
			super(node);
			
			Boolean assertionValue =  Boolean.valueOf(XMLHandler.getAttributeValue(node, "value", localVariables));
			String messageIfTrue = XMLHandler.getAttributeValue(node, "messageOnTrue", localVariables);
			String messageIfFalse = XMLHandler.getAttributeValue(node, "messageOnFalse", localVariables);
			
			this.assertion = new ASTRAssertion(assertionValue, messageIfTrue,messageIfFalse);
		}

		@Override
		public void perform() throws Exception 
		{
			super.perform();
			// The assertion is handed to the AssertionsHandler singleton, so the result is
			// collected there and this action itself never throws over a false value.
			AssertionsHandler.getInstance().addAssertion(this.assertion);
		}

		@Override
		public String getNarrationText() 
		{
			return "Assertion Result - " + this.assertion.getMessage();
		}
		
	}
	
	/**
	 * Window check whose step name is the node's resolved text content. Eyes are opened lazily
	 * with the runner's app name and getTestName before the check. The constructor taking a name
	 * is used by crawl and goManual.
	 */
	public class ActionCheckWindow extends EyesActionPerformer
	{
		private String stepName;

		public ActionCheckWindow(Node node) throws URISyntaxException
		{
			super(node);
			this.stepName = XMLHandler.getTextContent(this.node, localVariables);
		}
		
		public ActionCheckWindow(String stepName) throws Exception {
			super();
			this.stepName = stepName;
		}

		@Override
		public void perform() throws Exception 
		{
			super.perform();
			if (!actionEyes.getIsOpen()) 
			{
				actionEyes.open(
						actionDriver, 
						testUtils.getApplitoolsSeleniumTestRunner().getAppName(), 
						getTestName()
				);
			}
			actionEyes.checkWindow(stepName);
			
		}

		@Override
		public String getNarrationText() 
		{
			return "Performing a window check: " + this.stepName;
		}
		
	}
	
	/**
	 * Fluent Eyes check configured from the node's attributes and from child 'add' nodes. Eyes are
	 * opened on first use. The settings object is rebuilt step by step, and each fluent call's
	 * result is reassigned.
	 */
	public class ActionCheck extends EyesActionPerformer
	{
		private String stepName;
		private String target;
		private boolean scrollRootElementWasAdded = false;
		
		
		public ActionCheck(Node node) throws URISyntaxException
		{
			super(node);
			this.stepName = XMLHandler.getAttributeValue(node, "stepname", localVariables);
			this.target = XMLHandler.getAttributeValue(node, "target", localVariables);
		}

		@Override
		public void perform() throws Exception 
		{
			super.perform();
			if (!actionEyes.getIsOpen()) 
			{
				actionEyes.open(
						actionDriver, 
						testUtils.getApplitoolsSeleniumTestRunner().getAppName(), 
						getTestName()
				);
			} 
			
			//Set the check target
			SeleniumCheckSettings checkSettings = null;
			// target must be window, region or frame, ignoring case; region and frame resolve the
			// element from this node's by and selector.
			switch (this.target.toLowerCase())
			{
				case "window":
					checkSettings = Target.window();
					break;
				case "region":
					checkSettings = Target.region(getElement(node));
					break;
				case "frame":
					checkSettings = Target.frame(getElement(node));
					break;
			}
			
			//This section handles the following: 
			//"ignoreDisplacementDiffs", "fully", "stitchMode", "matchLevel"
			boolean ignoreDisplacementDiffsConfig = false;
			String ignoreDisplacementDiffs = XMLHandler.getAttributeValue(node, "ignoreDisplacementDiffs", localVariables);
			if (ignoreDisplacementDiffs != null && ignoreDisplacementDiffs.toLowerCase().equals("true"))
				ignoreDisplacementDiffsConfig = true;
			String fully = XMLHandler.getAttributeValue(node, "fullpage", localVariables);
			boolean fullyConfig = false;
			if (fully != null && fully.toLowerCase().equals("true"))
				fullyConfig = true;
			// ignoreDisplacements and fully are always applied, and default to false when their
			// attributes are absent or not "true".
			checkSettings = checkSettings.ignoreDisplacements(ignoreDisplacementDiffsConfig).fully(fullyConfig);
			String stitchMode = XMLHandler.getAttributeValue(node, "stitchmode", localVariables);
			if (stitchMode != null)
			{
				// Stitched content is switched on only when the configured stitch mode maps to
				// CSS; any other mode turns it off.
				checkSettings.setStitchContent(EyesConfigurator.getStitchMode(stitchMode).equals(StitchMode.CSS));
			}
			String matchLevel = XMLHandler.getAttributeValue(node, "matchlevel", localVariables);
			// Match level names are matched ignoring case; unknown names leave the settings' level
			// unchanged.
			if (matchLevel != null)
			{
				MatchLevel matchLevelEnum = null;
				//Set Match Level for each action
				if (matchLevel != null)
				{
					switch (matchLevel.toLowerCase())
					{
					case "strict":
						matchLevelEnum = MatchLevel.STRICT;
						break;
					case "layout":
						matchLevelEnum = MatchLevel.LAYOUT;
						break;
					case "content":
						matchLevelEnum = MatchLevel.CONTENT;
						break;
					case "exact":
						matchLevelEnum = MatchLevel.EXACT;
						break;
					}
					if (matchLevelEnum != null) checkSettings = checkSettings.matchLevel(matchLevelEnum);
				}
			}
			
			
			NodeList childNodes = node.getChildNodes();
			boolean useAllLayoutBreakpoints = false; //Defult: false.
			TreeSet<Integer> layoutBreakpoints = new TreeSet<>();
			
			LinkedList<VisualGridOption> ufgOptions = new LinkedList<>();
						
			// Each child named 'add' adds to the settings according to its type: ignore or layout
			// regions, a scroll root, layout breakpoints or Visual Grid options. Children with
			// other names are ignored.
			for (int i = 0; i < childNodes.getLength(); i++)
			{
				Node childNode = childNodes.item(i);
				// Add the respective element (Region/Regions/IgnoreRegion/IgnoreRegions).
				//Only one scrollRootElement may be added.
				if (childNode.getNodeName().toLowerCase().equals("add"))
				{
					String type = XMLHandler.getAttributeValue(childNode, "type", localVariables);
					switch (type.toLowerCase())
					{
						case "ignoreregions":
							WebElement[] elementsToIgnore = getElements(childNode).toArray(new WebElement[0]);
							checkSettings = checkSettings.ignore(elementsToIgnore);
							break;
						case "ignoreregion":
							WebElement elementToIgnore = getElement(childNode);
							checkSettings = checkSettings.ignore(elementToIgnore);
							break;
						case "layoutregions":
							WebElement[] elementsToLayout = getElements(childNode).toArray(new WebElement[0]);
							checkSettings = checkSettings.layout(elementsToLayout);
							break;
						case "layoutregion":
							WebElement elementToLayout = getElement(childNode);
							checkSettings = checkSettings.layout(elementToLayout);
							break;
						// scrollRootElementWasAdded is a field and perform runs once per action,
						// so a second scrollRootElement child in the same action throws.
						case "scrollrootelement":
							if (!scrollRootElementWasAdded)
							{
								WebElement elementByToScroll = getElement(childNode);
								checkSettings = checkSettings.scrollRootElement(elementByToScroll);
								scrollRootElementWasAdded = true;
							}
							else
							{
								throw new UnsupportedDataTypeException("ScrollRootElement cannot be added more than once.");
							}
							break;
						// "all" (any case) enables every breakpoint. Otherwise the integer width
						// is added to a TreeSet, which sorts and removes duplicates: widths 1200,
						// 768, 1200 become [768, 1200].
						case "gridlayoutbreakpoints":
							String vpWidthValue = XMLHandler.getAttributeValue(childNode, "viewportWidthValue", localVariables);
							if (vpWidthValue != null)
							{
								if (vpWidthValue.toLowerCase().equals("all"))
								{
									useAllLayoutBreakpoints = true;
								}
								else
								{
									int layoutWidthBrakepoint = Integer.parseInt(vpWidthValue);
									layoutBreakpoints.add(layoutWidthBrakepoint);
								}
								
							}
							break;
						case "visualgridoption":
							String ufgOptionKey = XMLHandler.getAttributeValue(childNode, "key", localVariables);
							String ufgOptionValue = XMLHandler.getAttributeValue(childNode, "value", localVariables);
							// Both key and value must be present; either one missing stops the
							// check with an exception.
							if (ufgOptionKey != null && ufgOptionValue != null)
							{
								ufgOptions.add(new VisualGridOption(ufgOptionKey, ufgOptionValue));
							}
							else
							{
								throw new MissingFormatArgumentException("Visual Grid Option must include both a key and a value attributes.");
							}
							break;
					}
				}
					
				// Runs inside the loop after every child, so the settings end up carrying the
				// complete breakpoint set collected by the last child.
				if (useAllLayoutBreakpoints)
				{
					checkSettings = checkSettings.layoutBreakpoints(true);
				}
				else if (!layoutBreakpoints.isEmpty())
				{
					checkSettings = checkSettings.layoutBreakpoints(layoutBreakpoints.toArray(new Integer[layoutBreakpoints.size()]));
				}
			}

			String useDom = XMLHandler.getAttributeValue(node, "useDom", localVariables);
			String enablePatterns = XMLHandler.getAttributeValue(node, "enablePatterns", localVariables);
			String variationGroupId = XMLHandler.getAttributeValue(node, "variationGroupId", localVariables);
			// Value: variationGroupId="value"
			ICheckSettings icheckSettings = checkSettings;
			// variationGroupId is only available on the Selenium settings type, so it is applied
			// first, before the value is widened to ICheckSettings.
			if (variationGroupId != null)
			{
				icheckSettings =  checkSettings.variationGroupId(variationGroupId);
			}
			// Values: useDom="bool" enablePatterns="bool"
			if (useDom != null && useDom.toLowerCase().equals("true"))
			{
				icheckSettings =  icheckSettings.useDom(true);
			}
			// Enabling patterns also turns on useDom, even when useDom itself is absent.
			if (enablePatterns != null && enablePatterns.toLowerCase().equals("true"))
			{
				icheckSettings =  icheckSettings.useDom(true).enablePatterns();
			}
			String beforeRenderScreenshotHook = XMLHandler.getAttributeValue(node, "beforeRenderScreenshotHook", localVariables);
			if (beforeRenderScreenshotHook != null)
			{
				icheckSettings =  icheckSettings.beforeRenderScreenshotHook(beforeRenderScreenshotHook);
			}
			if (!ufgOptions.isEmpty())
				icheckSettings = icheckSettings.visualGridOptions(ufgOptions.toArray(new VisualGridOption[ufgOptions.size()]));
			
			// With layout breakpoints the step name is attached through withName and the
			// single-argument check is used; otherwise the name is passed alongside the settings.
			if (useAllLayoutBreakpoints || (layoutBreakpoints != null && !layoutBreakpoints.isEmpty()))
			{
				actionEyes.check(icheckSettings.withName(stepName));
			}
			else
			{
				actionEyes.check(stepName, icheckSettings);
			}
			
		}

		@Override
		public String getNarrationText()
		{
			return "Performing a " + this.target.toLowerCase() +" check: " + this.stepName;
		}
		
	}
	
	/**
	 * Image check run through the image flavour of Eyes, always as its own test. The image comes
	 * from a file path or from a cropped screenshot of the element located by the node's first
	 * selector. Eyes are opened, checked and closed within one perform call.
	 */
	public class ActionCheckImage extends ActionPerformer 
	{
		private String stepName;
		private String subTestName;

		public ActionCheckImage(Node node) throws URISyntaxException
		{
			super(node);
			this.stepName = XMLHandler.getTextContent(this.node, localVariables);
			this.subTestName = XMLHandler.getAttributeValue(this.node, "testname", localVariables);
		}
		
		public ActionCheckImage(String stepName) throws URISyntaxException 
		{
			super();
			this.stepName = stepName;
		}

	
		@Override
		public void perform() throws Exception 
		{
			super.perform();
			
            String isSeparateTest = XMLHandler.getAttributeValue(node, "createSeparateTest", localVariables);
            // Only the presence of createSeparateTest is tested, not its value; without it, or
            // without testname, the check throws.
            if(isSeparateTest!=null)
            {
                  if(subTestName!=null)
                  {
                        com.applitools.eyes.images.Eyes eyes = testUtils.getApplitoolsSeleniumTestRunner().generateImagesEyesInstance();
                        
                        BufferedImage img=null;
                        
                        String path = XMLHandler.getAttributeValue(node, "path", localVariables);
                        if (path != null)
                        {
                              img = ImageIO.read(new File(path));
                              
                        }
                        else
                        {
                              
                              img = getElementScreenshot(getBySelectors(node).get(0));
 
                        }
                        
                        RectangleSize viewportSize = testUtils.getApplitoolsSeleniumTestRunner().getViewportSize();
                                                
                        if (!eyes.getIsOpen()) {
                              eyes.open(
                                          testUtils.getApplitoolsSeleniumTestRunner().getAppName(), 
                                          subTestName, 
                                          viewportSize);		                        
                        } 
                        String shouldScaleToVPWidth = XMLHandler.getAttributeValue(node, "scaleToViewportWidth", localVariables);
                        // scaleToViewportWidth="true" (any case) resizes the image to the runner's
                        // viewport width when a viewport size is known.
                        if (Boolean.valueOf(shouldScaleToVPWidth))
                        {
                              if (viewportSize != null) 
                              {
                                    int width = viewportSize.getWidth();	
                                    img = scale(img, width);
                              }
                        }
                        
                        eyes.checkImage(img);
                        testUtils.getApplitoolsSeleniumTestRunner().closeEyes(eyes);
                  }
                  else
                  {
                        throw new UnsupportedOperationException("An image check requires a 'testname' attribute.");
                  }
            }
            else
            {
                  throw new UnsupportedOperationException("An image check within the global test is currently not supported. Please add attribute 'createSeparateTest=\"true\"'");

            }
		}
		
		
		
		
		
		/**
		 * Scrolls the element into view, pauses half a second, records the vertical scroll offset,
		 * waits ten more seconds, then captures the visible viewport and crops it. The element's
		 * location is page-relative, so the scroll offset is subtracted, and everything is
		 * multiplied by devicePixelRatio to match the screenshot's pixels. Example: location (100,
		 * 1500), scrollY 1400, ratio 2, size 300x50 crops x=200, y=200, w=600, h=100. getSubimage
		 * throws if the crop leaves the screenshot.
		 */
		private BufferedImage getElementScreenshot(By by) throws IOException, InterruptedException {
			WebElement element = actionDriver.findElement(by);
			
			//scroll to point
			((JavascriptExecutor) actionDriver).executeScript("arguments[0].scrollIntoView(true);",element);

			//waiting image to load
			Thread.sleep(500); 
			
			Long scrollPos = (Long) ((JavascriptExecutor) actionDriver).executeScript("return window.scrollY");
			
			Thread.sleep(10000); 

			//Get the entire Screenshot
			File screenshot = ((TakesScreenshot) actionDriver).getScreenshotAs(OutputType.FILE);
			BufferedImage fullImg = ImageIO.read(screenshot);
			
			//get the element details
			Point point = element.getLocation();
			int eleWidth = element.getSize().getWidth();
			int eleHeight = element.getSize().getHeight();
			System.out.println("pointy: "+point.getY());
			//Crop the entire page screenshot to get only element screenshot
			double ratio = ((Number) ((JavascriptExecutor) actionDriver).executeScript("return window.devicePixelRatio")).doubleValue();
			BufferedImage eleScreenshot= fullImg.getSubimage((int) (point.getX()*ratio), (int) ((point.getY()-scrollPos)*ratio), (int) (eleWidth*ratio), (int) (eleHeight*ratio));

			return eleScreenshot;
		}
		
		@Override
		public String getNarrationText() 
		{
			return "Performing an image check: " + this.stepName;
		}

		//Scale an Image according to a wanted width
		private BufferedImage scale(BufferedImage img, int width)
		{

			int originalWidth = img.getWidth();
			int originalHeight = img.getHeight();

			double destinationHeight = ((double) width / originalWidth) * originalHeight;
			
			return toBufferedImage(img.getScaledInstance(width, (int) destinationHeight, Image.SCALE_SMOOTH));

		}

		/**
		 * getScaledInstance yields a general Image, so unless it is already a BufferedImage it is
		 * painted into a new ARGB buffer that the image Eyes can accept.
		 */
		private BufferedImage toBufferedImage(Image img)
		{
		    if (img instanceof BufferedImage)
		    {
		        return (BufferedImage) img;
		    }

		    // Create a buffered image with transparency
		    BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);

		    // Draw the image on to the buffered image
		    Graphics2D bGr = bimage.createGraphics();
		    bGr.drawImage(img, 0, 0, null);
		    bGr.dispose();

		    // Return the buffered image
		    return bimage;
		}
	}
	
	
	/**
	 * Region check by explicit coordinates or by element. Eyes are opened on first use, and 'by'
	 * is required because it is read with toLowerCase.
	 */
	public class ActionCheckRegion extends EyesActionPerformer
	{
		private String stepName;

		public ActionCheckRegion(Node node) throws URISyntaxException
		{
			super(node);
			this.stepName = XMLHandler.getTextContent(this.node, localVariables);
		}
		
		
		@Override
		public void perform() throws Exception 
		{
			super.perform();
			if (!actionEyes.getIsOpen()) 
			{
				actionEyes.open(
						actionDriver, 
						testUtils.getApplitoolsSeleniumTestRunner().getAppName(), 
						getTestName()
				);
			}
			String by = XMLHandler.getAttributeValue(node, "by", localVariables);
			
			// by="region" (any case) reads left, top, width and height as integers, and each of
			// them must be present.
			if (by.toLowerCase().equals("region")){
				int left = Integer.valueOf(XMLHandler.getAttributeValue(node, "left", localVariables));
				int top = Integer.valueOf(XMLHandler.getAttributeValue(node, "top", localVariables));
				int width = Integer.valueOf(XMLHandler.getAttributeValue(node, "width", localVariables));
				int height = Integer.valueOf(XMLHandler.getAttributeValue(node, "height", localVariables));
				actionEyes.checkRegion(new Region(left, top, width, height), 5, stepName);

			}
			else{

				WebElement element = getElement(node);
				
				boolean shouldStitchContent = true;
				
				// if a stitchContent argument exist, it's an override and should be used accordingly
				// otherwise, default should be an image scroll stitch 
				String stitchContent = XMLHandler.getAttributeValue(node, "stitchContent", localVariables);
				// stitchContent defaults to true, which runs a full fluent region check;
				// Boolean.valueOf makes every value other than "true" turn it off, which uses the
				// plain checkRegion call.
				if (stitchContent != null)
				{
					shouldStitchContent = Boolean.valueOf(stitchContent);
				}
				
				if (!shouldStitchContent) 
				{
					actionEyes.checkRegion(element, stepName);
				}
				else
				{
					actionEyes.check(stepName, Target.region(element).fully());
				}
				
			}

			
		}

		@Override
		public String getNarrationText() 
		{
			return "Performing a region check: " + this.stepName;
		}
		
	}
	
	/**
	 * Runs the node's text content as a script with the default element as arguments[0], which is
	 * null outside an iteration.
	 */
	public class ActionExecuteJavaScript extends ActionPerformer
	{
		private String command;
		
		public ActionExecuteJavaScript(Node node) throws URISyntaxException
		{
			super(node);
			this.command = XMLHandler.getTextContent(this.node, localVariables);
		}
		
		@Override
		public void perform() throws Exception 
		{
			super.perform();
			Object returnedValue = ((JavascriptExecutor) actionDriver).executeScript(this.command, defaultElement);
			String outputVariable = XMLHandler.getAttributeValue(node, "OutputVariable", localVariables);
			// With OutputVariable set, the result's string form is stored as a local variable; a
			// WebElement result is also stored as an element variable, so later actions can target
			// it through elementvariable.
			if (outputVariable != null)
			{
				String returnedString = returnedValue.toString();
				localVariables.put(outputVariable, returnedString);
				if (returnedValue instanceof WebElement) {
					localElementVariables.put(outputVariable, (WebElement) returnedValue);
				} 
			}
		}

		@Override
		public String getNarrationText() 
		{
			return "Executing JavaScript command: " + this.command;
		}
	}
	
	/**
	 * Gathers the links inside one element into a named, shared URL collection that a later crawl
	 * with from="collection" reads. An optional logFileInfo child appends one CSV row per link.
	 */
	public class CollectLinks extends ActionPerformer
	{
		private String collectionName;
		private Node logFileInfoNode = null;
		
		public CollectLinks(Node node) throws URISyntaxException
		{
			super(node);
			this.collectionName = XMLHandler.getAttributeValue(this.node, "collectionName", localVariables);
			logFileInfoNode = XMLHandler.getChildNode(node, "logFileInfo");
		}

		@Override
		public String getNarrationText()
		{
			return "Grabbing URLs into collection " + this.collectionName;
		}

		@Override
		public void perform() throws JSONException, Exception 
		{
			super.perform();
			
			//Build a dummy ActionCrawl for reusing functionalities
			ActionCrawl crawl = new ActionCrawl();
			
			//Identify the specified element
			Node elementNode = XMLHandler.getChildNode(node, "element");
			WebElement element = getElement(elementNode);
			//Grab the links hashmap from the webElement, using the crawl's function
			HashMap<WebElement, String> links = crawl.extractLinksFromSpecifiedElements(element);
			
			//Set the URL Collection to include all of the links
			HashSet<String> collection = Holders.getUrlCollection(this.collectionName);
			// The collection is a set, so links already collected, here or by an earlier action,
			// are not added twice.
			collection.addAll(links.values());
			
			//Do A CSV Log (if needed)
			if (logFileInfoNode != null)
			{
				Node logFilePathNode = XMLHandler.getChildNode(logFileInfoNode, "path");
				String path = XMLHandler.getTextContent(logFilePathNode, localVariables);
				CSVHandler csvHandler = new CSVHandler(path);
				// Each row holds the time (dd/MM/yyyy HH:mm:ss), the link, and then one column per
				// 'js' child. Each js script runs with the link's element as arguments[0], and its
				// string result is wrapped in double quotes.
				for (Map.Entry<WebElement, String> linkEntry : links.entrySet())
				{
					ArrayList<String> titles = new ArrayList<String>();
					ArrayList<String> values = new ArrayList<String>();
					
					NodeList childrenNodes = logFileInfoNode.getChildNodes();
					titles.add("Time");
					titles.add("Link");
					SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");  
					Date date = new Date();  
					values.add(formatter.format(date));
					values.add(linkEntry.getValue());
					
					for (int i = 0; i < childrenNodes.getLength(); i++)
					{
						Node childNode = childrenNodes.item(i);
						if (childNode.getNodeName().toLowerCase().equals("js"))
						{
							String title = XMLHandler.getAttributeValue(childNode, "title", localVariables);
							String command = XMLHandler.getTextContent(childNode, localVariables);
							String value = (String) ((JavascriptExecutor) actionDriver).executeScript(command,linkEntry.getKey());
							value = '"' + value + '"';
							titles.add(title);
							values.add(value);
						}
					}
					
					// The header is written only while the handler reports no file; the check
					// repeats for every link, so on a fresh file only the first row gets a header.
					if (!csvHandler.fileExists())
					{
						csvHandler.writeRow(titles);
					}
					
					csvHandler.writeRow(values);
				}
				

			}
			


		}
		
	}
	
	
	/**
	 * Builds a URL list when constructed, from a sitemap file, from links inside an element, or
	 * from a named collection. For each selected URL it runs a child handler whose 'url' variable
	 * is set to that URL. The child runs the crawl's foreach block, or a navigate plus a window
	 * check when there is none. Smart-split variables can narrow which positions run.
	 */
	public class ActionCrawl extends ActionPerformer
	{
		private String from;
		/**
		 * Recursive only when a foreach block exists: true when the crawl node is flagged, or when
		 * every check inside the block is flagged. Smart split requires it to be true.
		 */
		private boolean isSeparateTest;
		private LinkedList<String> urls;
		private Node forEachOverride = null;
		private int crawledUrlsCounter = 0;
		/**
		 * The crawl node's own flag only; it decides whether each URL gets its own Eyes instance
		 * and test.
		 */
		private boolean isCrawlLevelSeperateTest;
		protected String separateTestName;


		public ActionCrawl(Node node) throws Exception
		{
			super(node);
			// 'from' is read before getUrls, which switches on it, and node is already set by
			// super, so the order of these assignments matters.
			this.from = XMLHandler.getAttributeValue(this.node, "from", localVariables);
			isSeparateTest = getIsSeparateTest(node,getForEachOverrideBlock(node) != null);
			isCrawlLevelSeperateTest = getIsSeparateTest(node,false);
			separateTestName = XMLHandler.getAttributeValue(this.node, "testName", localVariables);
			urls = getUrls();
			forEachOverride = getForEachOverrideBlock(node);
		}
		
		/**
		 * Used by CollectLinks; node, from and urls stay null, so only
		 * extractLinksFromSpecifiedElements may be called on it.
		 */
		public ActionCrawl() throws Exception
		{
			super();
		}

		/**
		 * Returns the first child named foreach, ignoring case, or null.
		 */
		private Node getForEachOverrideBlock(Node node) 
		{
			NodeList childNodes = node.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++)
			{
				Node childNode = childNodes.item(i);
				if (childNode.getNodeName().toLowerCase().equals("foreach"))
				{
					return childNode;
				}
			}
			return null;
		}

		@Override
		public void perform() throws JSONException, Exception
		{
			super.perform();
			// select chooses which URLs run: absent means all, "indexes:1,3-5" picks 1-based
			// positions, and "domains:a,b" picks URLs containing any of the listed strings.
			String select = XMLHandler.getAttributeValue(node, "select", localVariables);
			crawlBySelectValue(select);
			if (ASTRConsts.NARRATE)
			{
				LinkedList<Integer> smartSplitIndexes = testUtils.getApplitoolsSeleniumTestRunner().getSmartSplitIndexes();
				String smartSplitSitemapPath = localVariables.get("SmartSplitSitemapPath");
				String smartSplitCollectionName = localVariables.get("SmartSplitCollectionName");
				
				String sitemapFileLocation = XMLHandler.getAttributeValue(node, "path", localVariables);
				String collectionName = XMLHandler.getAttributeValue(node, "collectionName", localVariables);

				if (smartSplitIndexes != null && (smartSplitSitemapPath != null || smartSplitCollectionName != null) && (sitemapFileLocation == null || smartSplitSitemapPath == null || smartSplitSitemapPath.equals(sitemapFileLocation)) && (collectionName == null || smartSplitCollectionName == null || smartSplitCollectionName.equals(collectionName)))
				{
					int smartSplitUrlsNum = smartSplitIndexes.size();
				}
				else
				{
					int iterateLength = urls.size();
				}
			}
		}
		
		/**
		 * The from values are whole phrases matched ignoring case. A sitemap path comes from the
		 * path attribute, or from the text content when path is absent. An unmatched value returns
		 * null.
		 */
		private LinkedList<String> getUrls() throws Exception
		{
			LinkedList<String> urls = null;
			switch (from.toLowerCase())
			{
				case "sitemap.xml file":
					String sitemapFileLocation = XMLHandler.getAttributeValue(node, "path", localVariables);
					if (sitemapFileLocation == null)
					{
						sitemapFileLocation = XMLHandler.getTextContent(node, localVariables);
					}
					urls = new SiteMapExtractor(sitemapFileLocation).getURLs();
					break;
				case "links in elements":
					Node elementNode = XMLHandler.getChildNode(node, "element");
					WebElement element = getElement(elementNode);
					HashMap<WebElement, String> links = extractLinksFromSpecifiedElements(element);
					urls = new LinkedList<>(links.values());
					break;
				case "collection":
					urls = extractLinksFromCollection(node);
					break;
			}
			return urls;
		}
		
		/**
		 * The collection is a hash set with no fixed order, so sorted="true" is needed when index
		 * selection or smart split must refer to stable positions; the sort is plain string order.
		 */
		private LinkedList<String> extractLinksFromCollection(Node node)
		{
			String collectionName = XMLHandler.getAttributeValue(node, "collectionName", localVariables);
			boolean sorted = Boolean.parseBoolean(XMLHandler.getAttributeValue(node, "sorted", localVariables));
			
			HashSet<String> collection = Holders.getUrlCollection(collectionName);
			LinkedList<String> urls = new LinkedList<>();
			
			urls.addAll(collection);
			
			if (sorted)
			{
				Collections.sort(urls); 
			}
			
			return urls;
		}
		
		/**
		 * A null element yields an empty map; the LinkedHashMap keeps the order LinksContainer
		 * gives.
		 */
		public HashMap<WebElement, String> extractLinksFromSpecifiedElements(WebElement element) throws Exception 
		{
			LinksContainer linksContainer = new LinksContainer();
			if (element != null)
			{
				linksContainer.addLinksIn(element);
			}
			return new LinkedHashMap<WebElement, String>(linksContainer.getLinksList());
		}

		
		/**
		 * Both prefixes are tested on their own, so a select value with neither prefix crawls
		 * nothing.
		 */
		private void crawlBySelectValue(String select) throws JSONException, Exception
		{
			if (select == null)
			{
				crawlAllUrls(urls);
			}
			else
			{
				if (select.startsWith("indexes:"))
				{
					crawlSelectedIndexes(extractIndexes(select.substring("indexes:".length())));
				}
				if (select.startsWith("domains:"))
				{
					crawlSelectedDomains(extractDomains(select.substring("domains:".length())));
				}
			}
		}

		/**
		 * Converts the 0-based loop index to the 1-based numbering of the smart split list. When
		 * the node's path differs from SmartSplitSitemapPath, the split is taken to belong to
		 * another sitemap and the URL is allowed. Otherwise the URL runs only if its position is
		 * in the runner's list, and only if the crawl is a separate test. Example: list [2, 5]
		 * with i=1 becomes 2, which is included.
		 */
		private boolean isAccordingToSmartSplitLogic(int i) throws UnexpectedException
		{
			//Adding one as indexes start from 1 for user
			i = i + 1;
			
			if (! isSmartSplitCrawl())
			{
				return true;
			}
			
			LinkedList<Integer> smartSplitIndexes = testUtils.getApplitoolsSeleniumTestRunner().getSmartSplitIndexes();
			String sitemapPath = localVariables.get("SmartSplitSitemapPath");
			String collectionName = localVariables.get("SmartSplitCollectionName");
			
			if (smartSplitIndexes != null && (sitemapPath != null || collectionName != null))
			{
				String sitemapFileLocation = XMLHandler.getAttributeValue(node, "path", localVariables);
				
				if (sitemapFileLocation != null)
				{
					if (!sitemapPath.equals(sitemapFileLocation))
						return true;
				}


				if (isSeparateTest)
				{
					return smartSplitIndexes.contains(i);
				}
				else
				{
					throw new UnexpectedException("Smart split requires the flag 'createSeparateTests' to be set to true either for all Applitools checks separately, or for the entire iterative operation");
				}
				
			}
			else
			{
				return true;
			}


		}

		/**
		 * && binds tighter than ||: a sitemap source with SmartSplitSitemapPath set, or a
		 * collection source with SmartSplitCollectionName set.
		 */
		private boolean isSmartSplitCrawl() 
		{
			if (from.toLowerCase().equals("sitemap.xml file") && localVariables.get("SmartSplitSitemapPath") != null || from.toLowerCase().equals("collection") && localVariables.get("SmartSplitCollectionName") != null)
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		/**
		 * Spaces are removed before splitting on commas. Example: "1, 3-5" gives tokens "1" and
		 * "3-5", which give {1, 3, 4, 5}. Non-numeric tokens are expanded as ranges.
		 */
		private Set<Integer> extractIndexes(String indexesString)
		{
			Set<Integer> indexesSet = new HashSet<>();
			if (isIndexesStringValid(indexesString))
			{
				indexesString = indexesString.replaceAll(" ", "");
				String[] tempIndexesArray = indexesString.split(",");
				for (int i = 0; i < tempIndexesArray.length; i++)
				{
					if (StringUtils.isNumeric(tempIndexesArray[i]))
					{
						indexesSet.add(Integer.parseInt(tempIndexesArray[i]));
					}
					else
					{
						indexesSet.addAll(getRangeNumbersList(tempIndexesArray[i]));
					}
				}
			}
			else
			{
				throw new IllegalArgumentException("Wrong indexes syntax detected.");
			}
			return indexesSet;
		}
		
		/**
		 * Checks only the characters: after stripping spaces, commas and dashes, what remains must
		 * be digits. "1,a" fails here, while "1--3" passes and is then rejected by
		 * getRangeNumbersList.
		 */
		private boolean isIndexesStringValid(String indexesString)
		{
			indexesString = indexesString.replaceAll(" ", "");
			indexesString = indexesString.replaceAll(",", "");
			indexesString = indexesString.replaceAll("-", "");
			if (StringUtils.isNumeric(indexesString))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		/**
		 * Tokens are later matched by substring anywhere in the URL, including the path, so a
		 * short token can match more URLs than intended.
		 */
		private String[] extractDomains(String domainsString)
		{
			domainsString = domainsString.replaceAll(" ", "");
			return domainsString.split(",");
		}
		
		private void crawlAllUrls(LinkedList<String> urls) throws JSONException, Exception
		{
			for (int i = 0; i < urls.size(); i++)
			{
				if (isAccordingToSmartSplitLogic(i)) performInnerCrawlSequence(urls.get(i), i);
			}
		}

		/**
		 * Positions are tested as i + 1 against the user's 1-based indexes.
		 */
		private void crawlSelectedIndexes(Set<Integer> selectedIndexes) throws JSONException, Exception
		{
			for (int i = 0; i < urls.size(); i++)
			{
				boolean isAccordingToLogic = isAccordingToSmartSplitLogic(i);
				// Adding 1 because users usually refer to site map as first url as 1, etc.
				if (isAccordingToLogic && selectedIndexes.contains(i + 1)) performInnerCrawlSequence(urls.get(i), i);
			}
		}

		private void crawlSelectedDomains(String[] domains) throws JSONException, Exception
		{
			for (int i = 0; i < urls.size(); i++)
			{
				boolean isAccordingToLogic = isAccordingToSmartSplitLogic(i);
				if (isAccordingToLogic)
				{
					boolean isFromDomain = false;
					// The break after the first matching domain ensures that a URL matching
					// several domains is crawled once.
					for (int j = 0; j < domains.length; j++)
					{
						if (urls.get(i).contains(domains[j]))
						{
							performInnerCrawlSequence(urls.get(i), i);
							isFromDomain = true;
							break;
						}
					}
					if (!isFromDomain && ASTRConsts.NARRATE) {
						System.out.println("URL " + urls.get(i) + " was skipped");
					}
				}

			}
		}
	
		/**
		 * Uses either the shared active Eyes, or a new instance opened under "<test name> (<url>)"
		 * when the crawl node is flagged. A child handler with the same labels gets the parent's
		 * current variables plus 'url'. Its skip and disabled state stay separate, so
		 * onError="skipIteration" ends only this URL.
		 */
		private void performInnerCrawlSequence(String url, int index) throws JSONException, Exception
		{
			Eyes crawlingEyes = testUtils.getActiveEyes();
			if (isCrawlLevelSeperateTest){
				crawlingEyes = testUtils.getApplitoolsSeleniumTestRunner().generateSeleniumEyesInstance();
				String appName = testUtils.getApplitoolsSeleniumTestRunner().getAppName();
				// A testName attribute on the crawl node replaces the runner's test name as the
				// base of each per-URL test name.
				String testName = (separateTestName == null?getTestName():separateTestName) + " ("+ url + ")";
				if (!crawlingEyes.getIsOpen()) 
				{
					crawlingEyes.open(
							actionDriver, 
							appName, 
							testName
					);
				}
			} 
			TestUtils tmpTestUtils = new TestUtils(crawlingEyes, actionDriver, testUtils.getApplitoolsSeleniumTestRunner());
			ActionsHandler tmpActionHandler = new ActionsHandler(tmpTestUtils,labels);
			tmpActionHandler.importLocalVariables(localVariables);
			tmpActionHandler.addToLocalVariables("url", url);
			if (forEachOverride != null)
			{
				NodeList childNodes = forEachOverride.getChildNodes();
				for (int i = 0; i < childNodes.getLength(); i++)
				{
					tmpActionHandler.handle(childNodes.item(i));
				}
			}
			else
			{
				// Without a foreach block the defaults are performed directly, so they skip
				// shouldBePerformed and finalizeAction.
				tmpActionHandler.new ActionNavigate(url).perform();
				tmpActionHandler.new ActionCheckWindow(url).perform();
			}
			if (isCrawlLevelSeperateTest)
			{
				testUtils.getApplitoolsSeleniumTestRunner().closeEyes(crawlingEyes);
			}
			// crawledUrlsCounter only counts URLs; nothing reads it in this class.
			crawledUrlsCounter++;
			if (isSmartSplitCrawl())
			{
				LinkedList<Integer> indexes = testUtils.getApplitoolsSeleniumTestRunner().getSmartSplitIndexes();
				if (indexes != null)
				{
					// remove is given an Integer object, so it removes that 1-based value from the
					// runner's list rather than the element at that position.
					indexes.remove(new Integer(index + 1));
				}
			}

		}

		@Override
		public String getNarrationText() 
		{
			return "Crawling " + this.from;
		}
		
	}
	
	/**
	 * Hides every matched element by setting CSS visibility to hidden, which keeps the space they
	 * occupy in the layout, for example to keep changing content out of a later check.
	 */
	public class ActionHideElement extends ActionPerformer
	{
		private int sleepDuration;
		private List<WebElement> elements;
		
		
		public ActionHideElement(Node node) throws Exception
		{
			super(node);
			this.elements = getElements(node);
		}
		
		@Override
		public void perform() throws Exception 
		{
			super.perform();
			for (WebElement element : elements){
				((JavascriptExecutor) actionDriver).executeScript("arguments[0].style.visibility = 'hidden';", element);
			}
			
		}

		@Override
		public String getNarrationText() 
		{
			return "Hiding elements...";
		}

		
	}
	
	
	public class ActionSleep extends ActionPerformer
	{
		/**
		 * Initialised after super(node) has set node, so the text content is available. A
		 * non-numeric value throws while the action is built, which is outside handleAction's try,
		 * so onError does not apply.
		 */
		private int sleepDuration = this.getSleepTime();

		
		public ActionSleep(Node node) throws Exception
		{
			super(node);
		}
		
		@Override
		public void perform() throws Exception 
		{
			super.perform();
			Thread.sleep(this.sleepDuration);
			
		}

		/**
		 * The text content is taken raw, without variable substitution, and must be digits only;
		 * it is a duration in milliseconds.
		 */
		private int getSleepTime() throws Exception 
		{
			String sleepDurationString = this.node.getTextContent();
			if (StringUtils.isNumeric(sleepDurationString))
			{
				return Integer.parseInt(sleepDurationString);
			}
			else
			{
				throw new Exception("Sleep duration must be a numeric value.");
			}
			
		}

		@Override
		public String getNarrationText() 
		{
			return "Currently asleep. Will wake up in " + this.sleepDuration + " milliseconds";
		}

		
	}
	
	
	/**
	 * Fails the step when getElement, which waits per implicit_wait or the default, finds nothing.
	 * The ElementNotVisibleException goes through handleError, so onError can let the script
	 * continue.
	 */
	public class ActionImplicitWait extends ActionPerformer
	{
		
		
		public ActionImplicitWait(Node node) throws Exception
		{
			super(node);
		}
		
		@Override
		public void perform() throws Exception 
		{
			super.perform();
			WebElement waitedElement = this.getElement(this.node);
			if (waitedElement == null)
			{
				String message = "Element could not be found in time.";
				if (ASTRConsts.NARRATE) 
				{
					System.out.println(message);
				}
				throw new ElementNotVisibleException(message);
			}
			
		}

		@Override
		public String getNarrationText() 
		{
			return "Waiting for an element. Will be back soon...";
		}

		
	}
	
	
	public class ActionForcePageLoad extends ActionPerformer
	{
		/**
		 * Default pause in milliseconds after each scroll step.
		 */
		private static final int DEFAULT_SUSPENSION_DURATION = 1000;
		/**
		 * Upper bound in pixels for how far the scroll loop goes; the maxHeight attribute
		 * overrides it.
		 */
		private int maxHeight = 15000;
		private Boolean returnToTop = true;
		
		public ActionForcePageLoad(Node node) throws URISyntaxException
		{
			super(node);
			String maxHeightAttribute = XMLHandler.getAttributeValue(this.node, "maxHeight", localVariables);
			String returnToTop = XMLHandler.getAttributeValue(this.node, "returnToTop", localVariables);
			if (maxHeightAttribute != null)
				maxHeight = new Integer(maxHeightAttribute);
			if (returnToTop != null)
				this.returnToTop = new Boolean(returnToTop);
		}
		
		/**
		 * Steps down the page by the viewport height minus 20 pixels, so that consecutive views
		 * overlap. Example: viewport 800 and a 3000-pixel page scroll to 0, 780, 1560 and 2340,
		 * then stop at 3120. The first limit is the uncapped page height; afterwards it is
		 * re-measured and capped at maxHeight, which lets lazily growing pages extend the loop.
		 */
		private void loadPage(int suspensionDuration) throws Exception 
		{
			int heightSize =  getEntireHeight();
			/* We will scroll window by window, from top to bottom
			 * This way we won't load all images of the page at one time.
			 */
			RectangleSize viewport;
			
			viewport = Eyes.getViewportSize(actionDriver);			
			// Scrolling window by window
			for (int j = 0; j < heightSize; j += viewport.getHeight() - 20)
            {
                ((JavascriptExecutor) actionDriver).executeScript("window.scrollTo(0," + j + ")");
                Thread.sleep(suspensionDuration);
                // Recalculate the height every time, as it may grow while scrolling.
                heightSize = Math.min(maxHeight, getEntireHeight());
            }		
			// Return to top of the page, if the user didn't set the attr to false, it will arrive to top by default.
			if (returnToTop)
			{
				((JavascriptExecutor) actionDriver).executeScript("window.scrollTo(0,0)");
			}
		}
		
		/**
		 * Takes the largest of the client and scroll heights of both the document element and the
		 * body, since pages report their full height in different places.
		 */
		private int getEntireHeight() throws Exception
		{
			int clientHeight = getDocumentArgumentValue("document.documentElement.clientHeight");
			int bodyClientHeight = getDocumentArgumentValue("document.body.clientHeight");
			int scrollHeight = getDocumentArgumentValue("document.documentElement.scrollHeight");
			int bodyScrollHeight = getDocumentArgumentValue("document.body.scrollHeight");
			int maxDocElementHeight = Math.max(clientHeight, scrollHeight);
			int maxBodyHeight = Math.max(bodyClientHeight, bodyScrollHeight);
			return Math.max(maxDocElementHeight, maxBodyHeight);
		}

		/**
		 * The script result's string form must be all digits; a fractional or negative value
		 * throws.
		 */
		private int getDocumentArgumentValue(String documentArgumentValue) throws Exception 
		{
			JavascriptExecutor javascriptExecutor = (JavascriptExecutor) actionDriver;
			String documentValue = javascriptExecutor.executeScript("return " + documentArgumentValue).toString();
			if (StringUtils.isNumeric(documentValue))
			{
				return Integer.parseInt(documentValue);
			}
			else
			{
				throw new Exception("Value should be a numeric one.");
			}
		}
		
		@Override
		public void perform() throws Exception 
		{
			super.perform();
			// Page loading is forced only in CSS stitch mode; in any other mode perform does
			// nothing beyond narrating.
			if (actionEyes.getStitchMode().equals(StitchMode.CSS))
			{				
				int suspensionDuration = DEFAULT_SUSPENSION_DURATION;
				String suspensionTime = XMLHandler.getAttributeValue(node, "suspension_time", localVariables);
				// A non-numeric suspension_time is ignored and the 1000 ms default kept.
				if(suspensionTime != null && StringUtils.isNumeric(suspensionTime))
				{
					suspensionDuration = Integer.parseInt(suspensionTime);
				}
				loadPage(suspensionDuration);
			}
			
			
		}

		@Override
		public String getNarrationText() 
		{
			return "Forcing current page to load...";
		}

		
	}
	
	/**
	 * Pauses the script for console input. Each non-empty line triggers a window check named after
	 * it, "-info" prints debug details, and an empty line resumes the automated run. With recordTo
	 * set, an action recorder thread runs during the pause.
	 */
	public class ActionGoManual extends ActionPerformer 
	{
		private Scanner scanner = new Scanner(System.in);
		
		public ActionGoManual(Node node) throws URISyntaxException 
		{
			super(node);
		}

		@Override
		public void perform() throws Exception {
			super.perform();
			
			String recordTo = XMLHandler.getAttributeValue(node, "recordTo", localVariables);
			ASTRActionsRecorder recorder = null;
			if (recordTo != null)
			{
				recorder = new ASTRActionsRecorder(actionDriver);
				recorder.start();
			}
			
			String message = "Enter a step name to take a screenshot, print \"-info\" for a debug menu or press the RETURN key to continue with your automated test.";
			System.out.println(message);
			String choice = scanner.nextLine();
			try
			{
				while (!choice.equals(""))
				{
					if (choice.toLowerCase().equals("-info"))
					{
						printAvailableInfo();
						System.out.println(message);
						choice = scanner.nextLine();
					}
					else
					{
						// Built on this handler with the name constructor, so it uses the current
						// active Eyes and is not finalized.
						new ActionCheckWindow(choice).perform();	
						System.out.println(message);
						choice = scanner.nextLine();
					}
				
				}
			}
			finally
			{
				// The finally block stops recording even when a check fails. join then waits for
				// the recorder thread before its code is read. Only recordTo="console" prints the
				// code; other values record it without output.
				if (recorder != null) recorder.stopRecording(); // also when a check fails, so the recorder thread ends
			}
			
			if (recorder != null)
			{
				recorder.join();
				String code = recorder.getASTRCode();
				switch (recordTo)
				{
					case "console":
						System.out.println(code);
						break;
				}
			}

		}
		
		/**
		 * The Appium cast fails for other drivers; that exception is swallowed, so only the
		 * SmartSplitGroup variable, or "No info available.", is shown.
		 */
		private void printAvailableInfo() {
			boolean hasInfo = false;
			try
			{
				AppiumDriver appiumDriver = (AppiumDriver) actionDriver;
				System.out.println("Available Context Handles:");
				System.out.println(appiumDriver.getContextHandles());
				System.out.println("Current Context:");
				System.out.println(appiumDriver.getContext());
				hasInfo = true;
			}
			catch (Exception e) 
			{}
			
			if (localVariables.containsKey("SmartSplitGroup"))
			{
				System.out.println("Current Smart Split Group: " + localVariables.get("SmartSplitGroup"));
				hasInfo = true;
			}
			
			if (!hasInfo)
			{
				System.out.println("No info available.");
			}
			
		}

		@Override
		public String getNarrationText() 
		{
			return "Switching to Manual Gear - it's on you now!";
		}
		
		
	}
	
	/**
	 * Checks a frame located by its name attribute, or by id when name is absent. The text content
	 * is the step name, and Eyes are opened on first use.
	 */
	public class ActionCheckFrame extends EyesActionPerformer
	{
		private String frameNameOrId;
		private String stepName;

		public ActionCheckFrame(Node node) throws URISyntaxException
		{
			super(node);
			this.stepName = XMLHandler.getTextContent(this.node, localVariables);
			this.frameNameOrId = XMLHandler.getAttributeValue(this.node, "name", localVariables);
			if(this.frameNameOrId == null) {
				this.frameNameOrId = XMLHandler.getAttributeValue(this.node, "id", localVariables);
			}
		}
		
		@Override
		public void perform() throws Exception {
			super.perform();
			if (!actionEyes.getIsOpen()) 
			{
				actionEyes.open(
						actionDriver, 
						testUtils.getApplitoolsSeleniumTestRunner().getAppName(), 
						getTestName()
				);
			}
			actionEyes.checkFrame(this.frameNameOrId, this.stepName);
		}

		@Override
		public String getNarrationText() {
			return "Performing a frame check: " + this.stepName;
		}
		
	}
	
	/**
	 * Runs the foreach child block once per matched element, each time on a fresh child handler
	 * whose default element is that element. Child actions without 'by' therefore act on it.
	 */
	public class ActionIterateElements extends ActionPerformer
	{

		private int counter = 0;
		
		public ActionIterateElements(Node node) throws URISyntaxException
		{
			super(node);
		}

		/**
		 * A tag attribute is a shortcut for a tag-name search. Otherwise the matches of every
		 * selector are combined, unlike getElements, which stops at the first non-empty one. A
		 * withincontainer child limits the search to that element.
		 */
		private List<WebElement> getElementsList(Node node) throws Exception
		{
			
			String tagName = XMLHandler.getAttributeValue(node, "tag", localVariables);
			SearchContext container = getContainerElement(node);
			
			List<WebElement> elements = new LinkedList<WebElement>();
			
			if (tagName == null)
			{
				List<By> selectors = getBySelectors(node);
				for (By selector : selectors)
				{
					elements.addAll(container.findElements(selector));
				}
			}
			else
			{
				elements.addAll(container.findElements(By.tagName(tagName)));
			}
			
			Node withNode = XMLHandler.getChildNode(node, "with");
			Node withoutNode = XMLHandler.getChildNode(node, "without");
			
			// An element is kept when it meets every 'with' condition and fails at least one
			// 'without' condition. Example: without type="class" is="x" removes elements whose
			// class is exactly "x" and keeps one whose class is "y".
			if (withNode != null || withoutNode != null)
			{
				Iterator<WebElement> iterator = elements.iterator();
				int foundElements = 0;
				while (iterator.hasNext())
				{
					WebElement element = iterator.next();
					
					if (getShouldElementBeRemoved(withNode, element))
					{
						iterator.remove();
						continue;
					}
					
					if (withoutNode == null || getShouldElementBeRemoved(withoutNode, element))
					{
						foundElements++;
					}
					else
					{
						iterator.remove();
					}
				}
			}
			
			
			return elements;
		}
		
		/**
		 * Returns true as soon as an attribute condition fails: the element lacks the attribute,
		 * its value differs from 'is', or it does not contain 'contains'. Child nodes other than
		 * 'attribute' are ignored. A null node means no conditions and returns false.
		 */
		private boolean getShouldElementBeRemoved(Node withNode, WebElement element)
		{
			if (withNode != null)
			{
				// Returns true as soon as one of the conditions is not met
				NodeList withChildren = withNode.getChildNodes();
				for (int i = 0; i < withChildren.getLength(); i++)
				{
					String nodeName = withChildren.item(i).getNodeName().toLowerCase();
					switch (nodeName)
					{
						case "attribute":
							String type = XMLHandler.getAttributeValue(withChildren.item(i), "type", localVariables);
							String is = XMLHandler.getAttributeValue(withChildren.item(i), "is", localVariables);
							String contains= XMLHandler.getAttributeValue(withChildren.item(i), "contains", localVariables);
							String elementAttributeValue = element.getAttribute(type);
														
							if (elementAttributeValue != null && is != null)
							{
								if (!elementAttributeValue.equals(is))
								{
									return true;
								}
							}

							//Add the ability to use INCLUDES instead of EQUALS
							if (elementAttributeValue != null && contains != null)
							{
								if (!elementAttributeValue.contains(contains))
								{
									return true;
								}
							}

							//If the element doesn't have the attribute, return true
							if  (elementAttributeValue == null)
							{
								return true;
							}
					}
					
				}
				
				return false;
			}
			
			return false;
		}


		/**
		 * Returns the driver when there is no withincontainer child, so the search covers the
		 * whole page.
		 */
		private SearchContext getContainerElement(Node node) throws Exception 
		{
			Node containerNode = XMLHandler.getChildNode(node, "withincontainer");
			if (containerNode != null)
			{
				return getElement(containerNode);
			}
			else
			{
				return actionDriver;
			}
		}

		@Override
		public void perform() throws Exception
		{
			super.perform();
			// step sets how far the counter advances: with step 2 and five elements, positions 0,
			// 2 and 4 are visited.
			String stepSizeAsString = XMLHandler.getAttributeValue(node, "step", localVariables);
			int stepSize = 1;
			if (stepSizeAsString != null)
			{
				stepSize = Integer.parseInt(stepSizeAsString);
			}
			
			Node foreachNode = XMLHandler.getChildNode(node, "foreach");
			// A foreach child is required.
			NodeList foreachChildrenNodes = foreachNode.getChildNodes();
			List<WebElement> webElements;
			
			ActionsHandler tmpActionHandler;
			
			try
			{
				 // Reset on each perform, so the same action object starts from the first element
				 // again.
				 counter = 0;
				
				webElements = getElementsList(node);
				while (counter < webElements.size())
				{				
					tmpActionHandler = new ActionsHandler(testUtils, labels);
					tmpActionHandler.importLocalVariables(localVariables);
					tmpActionHandler.setDefaultElement(webElements.get(counter));
					
					for (int i = 0; i < foreachChildrenNodes.getLength(); i++)
					{
						tmpActionHandler.handle(foreachChildrenNodes.item(i));
					}
					
					// The list is fetched again after each element, so the loop works on fresh
					// references and ends early if the page now has fewer matches.
					counter += stepSize;
					
					//Protect against StaleElementException
					webElements = getElementsList(node);
				}
			}
			catch (NoSuchElementException e)
			{
				// A NoSuchElementException anywhere in the loop ends the iteration quietly instead
				// of failing the step.
				if (ASTRConsts.NARRATE) System.out.println("Action was aborted because element was not found.");
			}

		}

		@Override
		public String getNarrationText()
		{
			return "Iterating over elements:";
		}
		
		
	}
	
	/**
	 * Switches the driver's focus. destination is matched ignoring case against default, iframe,
	 * window, alert and mobilecontext; the tests are separate ifs, so an unknown destination does
	 * nothing.
	 */
	public class ActionSwitchContext extends ActionPerformer
	{
		
		private String destination;
		
		public ActionSwitchContext(Node node) throws URISyntaxException
		{
			super(node);
			this.destination = XMLHandler.getAttributeValue(this.node, "destination", localVariables);
		}
		
		@Override
		public void perform() throws Exception 
		{
			super.perform();
			if (this.destination.toLowerCase().equals("default"))
			{
				actionDriver.switchTo().defaultContent();
			}
			
			if (this.destination.toLowerCase().equals("iframe"))
			{
				actionDriver.switchTo().frame(this.getElement(this.node));
			}
			
			if (this.destination.toLowerCase().equals("window"))
			{
				// index is a 0-based position in the order the driver's window-handle set
				// iterates. With closeCurrent true the current window is closed before switching.
				// Choosing the current window itself is refused, since after closing it there
				// would be no window to switch to.
				ArrayList<String> tabs = new ArrayList<String> (actionDriver.getWindowHandles());
				int index = new Integer(XMLHandler.getAttributeValue(this.node, "index", localVariables));
				Boolean closeCurrent = new Boolean(XMLHandler.getAttributeValue(this.node, "closeCurrent", localVariables));
				
				String destinationWindow = tabs.get(index);
				
				if(closeCurrent)
				{					
					if (destinationWindow.equals(actionDriver.getWindowHandle()))
					{
						throw new InvalidAttributeValueException("Destination window cannot be the same as the currenct window if 'closeCurrent' is set to true");
					}
					
					actionDriver.close();
				
				}
				
				actionDriver.switchTo().window(destinationWindow);

			}
			
			if (this.destination.toLowerCase().equals("alert"))
			{
				
				// action is required, and must be dismiss or accept, ignoring case.
				String action = XMLHandler.getAttributeValue(this.node, "action", localVariables).toLowerCase();
				switch (action)
				{
					case "dismiss":
						actionDriver.switchTo().alert().dismiss();
						break;
					case "accept":
						actionDriver.switchTo().alert().accept();
						break;
					default:
						throw new NotSupportedException("The action (" + action + ") is not supported");
				}
				
			}
			
			if (this.destination.toLowerCase().equals("mobilecontext"))
			{
				String errorMessage = "A problem occurred while switching to the specified mobile context. Please make sure it's available.\n";
				errorMessage += "Use the \"goManual\" action to stop here and check the \"-info\" flag.";
				try
				{
					String appiumContext = XMLHandler.getAttributeValue(this.node, "context", localVariables);
					AppiumDriver appiumDriver = (AppiumDriver) actionDriver;
					Set contextHandles = appiumDriver.getContextHandles();
					// Selects the first context whose name contains the requested text, ignoring
					// case. When nothing matches, nothing happens. Any exception prints guidance
					// and is rethrown.
					for (Object context : contextHandles)
					{
						if (context.toString().toLowerCase().contains(appiumContext.toLowerCase()))
						{
							appiumDriver.context(context.toString());
							break;
						}
					}
				}
				catch (Exception e)
				{
					System.out.println(errorMessage);
					throw e;
				}

			}	
			
		}

		@Override
		public String getNarrationText()
		{
			return "Switching context to: " + this.destination;
		}
		
	}
	
	/**
	 * Runs the same visual check on two pages under one local test name: the 'baseline' child with
	 * failed results saved, and the 'current' child normally. Both use testName, so the current
	 * run is matched against the baseline just saved. perform does not call super, so nothing is
	 * narrated.
	 */
	public class ActionCompare extends ActionPerformer
	{
		
		private String testName;
		
		public ActionCompare(Node node) throws URISyntaxException
		{
			super(node);
		}
		
		@Override
		public void perform() throws Exception 
		{

			this.testName = XMLHandler.getAttributeValue(this.node, "testName", localVariables);
			if (testName == null)
			{
				throw new UnexpectedException("Local Test Name (attribure 'testName') must be specified.");
			}
			
			NodeList children = this.node.getChildNodes();			

			for (int temp = 0; temp < children.getLength(); temp++) {
				Node elementNode = children.item(temp);
				String nodeName = elementNode.getNodeName();
				switch (nodeName.toLowerCase())
				{
					case "baseline":
						handleBaselineCheck(elementNode);
						break;
					case "current":
						handleCurrentCheck(elementNode);
						break;
				}
			}
		}
		
		private void handleCurrentCheck(Node elementNode) throws UnexpectedException, URISyntaxException, JSONException, IOException, InterruptedException, Exception 
		{
			handleCheck(elementNode, false, testUtils.getApplitoolsSeleniumTestRunner().getBatchConfiguration().getBatchName());
		}

		private void handleBaselineCheck(Node elementNode) throws Exception 
		{
			handleCheck(elementNode, true, "COMPARE BASELINES");
		}

		/**
		 * Each side gets a new Eyes instance and a child handler that shares the driver and
		 * inherits the variables. The child navigates to the side's url, then handles its first
		 * element child, which must be a check-type action. Eyes are opened before that action
		 * runs, so it reuses them, and the finally block closes them even when the check fails.
		 */
		private void handleCheck(Node elementNode, boolean saveFailedTests, String batchName) throws URISyntaxException, Exception, UnexpectedException, JSONException, IOException, InterruptedException 
		{
			Eyes tmpEyes = testUtils.getApplitoolsSeleniumTestRunner().generateSeleniumEyesInstance();
			
			// Saving failed tests makes the baseline side's result become the baseline that the
			// current side is compared with.
			if (saveFailedTests) tmpEyes.setSaveFailedTests(saveFailedTests);
			TestUtils tmpTestUtils = new TestUtils(tmpEyes,this.actionDriver, testUtils.getApplitoolsSeleniumTestRunner());
			ActionsHandler tmpActionHandler = new ActionsHandler(tmpTestUtils, labels);
			tmpActionHandler.importLocalVariables(localVariables);
			
			String url = XMLHandler.getAttributeValue(elementNode, "url", localVariables);
			tmpActionHandler.new ActionNavigate(url).perform();
			Node actionNode = elementNode.getFirstChild();
			// Whitespace text between tags is skipped, so the first element child is the action.
			while (actionNode != null && actionNode.getNodeType() != Node.ELEMENT_NODE)
			{
				actionNode = actionNode.getNextSibling(); // skip the indentation
			}
			String actionType = XMLHandler.getAttributeValue(actionNode, "type", localVariables);
			if (!isAVisualValidation(actionType))
			{
				throw new UnexpectedException("A visual check point is expected.");
			}

			try
			{
				if (!tmpEyes.getIsOpen()) 
				{
					tmpEyes.open(
							testUtils.getActiveDriver(), 
							testUtils.getApplitoolsSeleniumTestRunner().getAppName(), 
							this.testName
							);
				}
				tmpActionHandler.handle(actionNode);
			}
			finally
			{
				testUtils.getApplitoolsSeleniumTestRunner().closeEyes(tmpEyes);
			}
		}

		@Override
		public String getNarrationText()
		{
			return "";
		}
		
	}
	
	
	/**
	 * Base for actions that compute a value into a local variable instead of driving the browser;
	 * the subclasses do not call super.perform, so they print no narration.
	 */
	public abstract class FunctionAction extends ActionPerformer
	{

		public FunctionAction(Node node) throws URISyntaxException
		{
			super(node);
		}
		
	}
	
	/**
	 * Appends each 'param' child, in document order, as key=value to the URL in 'to', and stores
	 * the result under OutputVariable. Example: "/p?a=1" with params b=2 and c=3 gives
	 * "/p?a=1&b=2&c=3".
	 */
	public class FunctionActionAddQueryParams extends FunctionAction
	{
		
		private String url;
		private String outputVariable;

		public FunctionActionAddQueryParams(Node node) throws URISyntaxException
		{
			super(node);
			this.url = XMLHandler.getAttributeValue(node, "to", localVariables);
			this.outputVariable = XMLHandler.getAttributeValue(node, "OutputVariable", localVariables);
		}

		@Override
		public String getNarrationText() 
		{
			return "Adding query params to " + this.url;
		}

		@Override
		public void perform() throws Exception 
		{
			String tmpURL = this.url;
			NodeList childNodes = node.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++)
			{
				Node childNode = childNodes.item(i);
				if (childNode.getNodeName().equals("param"))
				{
					String key = XMLHandler.getAttributeValue(childNode, "key", localVariables);
					String value = XMLHandler.getAttributeValue(childNode, "value", localVariables);
					tmpURL = appendUri(tmpURL,key+"="+value);
				}
			}
			addToLocalVariables(outputVariable, tmpURL);
		}
		
		/**
		 * Splits the URI, joins the new pair onto any existing query with "&", and rebuilds it.
		 * The multi-argument URI constructor quotes characters that are illegal in a query, so a
		 * value containing a space comes out as %20.
		 */
		private String appendUri(String uri, String appendQuery) throws URISyntaxException 
		{
		    URI oldUri = new URI(uri);

		    String newQuery = oldUri.getQuery();
		    if (newQuery == null) 
		    {
		        newQuery = appendQuery;
		    } 
		    else 
		    {
		        newQuery += "&" + appendQuery;
		    }

		    URI newUri = new URI(oldUri.getScheme(), oldUri.getAuthority(), oldUri.getPath(), newQuery, oldUri.getFragment());

		    return newUri.toString();
		}
		
		
	}
	
	/**
	 * Stores prefix followed by the 'to' value under OutputVariable: prefix "v_" and to "42" give
	 * "v_42". Plain string concatenation turns a missing part into the text "null".
	 */
	public class FunctionActionAddPrefix extends FunctionAction
	{
		private String value;
		private String outputVariable;
		private String prefix;
		
		public FunctionActionAddPrefix(Node node) throws URISyntaxException
		{
			super(node);
			this.value = XMLHandler.getAttributeValue(node, "to", localVariables);
			this.prefix = XMLHandler.getAttributeValue(node, "prefix", localVariables);
			this.outputVariable = XMLHandler.getAttributeValue(node, "OutputVariable", localVariables);
		}

		@Override
		public String getNarrationText() 
		{
			return "Adding prefix to " + this.value;
		}

		@Override
		public void perform() throws Exception 
		{
			addToLocalVariables(outputVariable, prefix + this.value);
		}
		
	}
	

	
}

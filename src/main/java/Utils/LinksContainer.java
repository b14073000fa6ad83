/*
 * Collects the anchor elements inside a web element together with their href values, and lets
 * callers iterate over them as element-to-URL entries.
 */
package Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

public class LinksContainer implements Iterable<Map.Entry<WebElement,String>> {

	/**
	 * A LinkedHashMap keeps the links in the order they were found, and iteration follows that
	 * order.
	 */
	private HashMap<WebElement, String> linkHashMap = new LinkedHashMap<>();

	public void addLinksIn(WebElement element) {
		List<WebElement> links = element.findElements(By.tagName("a"));
		if (links == null) {
			return;
		}

		for (WebElement link : links) {
			String linkAddress = link.getAttribute("href");
			// Anchors without an href are skipped. Adding the same element again replaces its URL
			// but keeps its original position.
			if (linkAddress != null) {
			 linkHashMap.put(link, linkAddress);
			}
		}
	    
    }
	
	public HashMap<WebElement, String>  getLinksList() {
		// This returns the live map, so changes made by the caller affect later iteration.
		return linkHashMap;	
	}

	@Override
	public Iterator<Map.Entry<WebElement, String>> iterator() {
		return linkHashMap.entrySet().iterator();
	}
	
}

/*
 * Collects ASTRAssertion results in the order they are added, in one lazily created shared
 * instance, and builds a text report from them.
 */
package Utils;

import java.util.LinkedList;

public class AssertionsHandler {
	private LinkedList<ASTRAssertion> assertionsList = new LinkedList<ASTRAssertion>();
	public static AssertionsHandler instance = null;
	
	public static AssertionsHandler getInstance() {
		// The lazy creation is not synchronized, so it relies on the first call not racing with
		// another thread.
		if (instance == null) {
			instance = new AssertionsHandler();
		}
		return instance;
	}
	
	public void addAssertion(ASTRAssertion assertion) {
		this.assertionsList.add(assertion);
	}

	public String getAssertionsReport() {
		// With no assertions the report is empty, so callers can append it without adding a
		// header.
		if (this.assertionsList.isEmpty())
			return "";
		String report = "\r\n\r\n\r\nAssertions Report:\r\n\r\n";
		for (ASTRAssertion astrAssertion : this.assertionsList) {
			// Each entry becomes one CRLF-terminated line such as "true:title found".
			report += astrAssertion.getMessage() + "\r\n";
		}
		return report;
	}
}

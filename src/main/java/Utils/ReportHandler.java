/*
 * Keeps one lazily created shared instance that appends one ASTRTestResult to an in-memory list
 * for each call to addTestResult.
 */
package Utils;

import com.applitools.eyes.TestResults;

import java.util.LinkedList;

public class ReportHandler {
	private static ReportHandler instance = null;
	private LinkedList<ASTRTestResult> results = new LinkedList<ASTRTestResult>();
	
	
	private ReportHandler() {
		
	}
	
	public static ReportHandler getInstance() {
		if (instance == null) {
			instance = new ReportHandler();
		}
		
		return instance;
	}
	
	public void addTestResult(TestResults testResults) {
		ASTRTestResult tmpResult = new ASTRTestResult();
		
		
		this.results.add(tmpResult);
	}

	public class ASTRTestResult {
		
	}
}

/*
 * Turns the clicks and typing that ActionsRecorder detects into XML action lines and collects them
 * for getASTRCode. Clicks become click actions, and changed input boxes become sendkeys actions
 * with clearBefore set; both locate their element by CSS selector and are appended in the order
 * they are handled.
 */
package Actions;

import java.util.HashSet;

import org.openqa.selenium.WebDriver;

public class ASTRActionsRecorder extends ActionsRecorder {
	StringBuilder ASTRCode = new StringBuilder();

	public ASTRActionsRecorder(WebDriver driver) {
		super(driver);
	}

	@Override
	protected void handleClick(String selector, boolean suppressRecording) {
		// The superclass flushes changed input text before a non-input click, so those sendkeys
		// lines land above this click's line.
		super.handleClick(selector, suppressRecording);
		if (!suppressRecording) {
			// Double quotes become single quotes so the selector can sit inside the double-quoted
			// selector attribute.
			selector = escapeXml(selector.replace("\"", "'"));
			String clickCommand = "\t<action type=\"click\" by=\"css\" selector=\"" + selector + "\" />\n";
			ASTRCode.append(clickCommand);
			System.out.println("RECORDED: " + clickCommand);
		}
	}
	
	public String getASTRCode() {
		String recording = "";
		recording += "<!-- RECORDING STARTED -->\n";
		recording += ASTRCode.toString();
		recording += "<!-- RECORDING ENDED -->";
		return recording;
	}

	@Override
	protected void flushTextInputs(HashSet<InputBox> updatedInputBoxes) {
		for (InputBox inputBox : updatedInputBoxes) {
			String selector = inputBox.getSelector();
			selector = escapeXml(selector.replace("\"", "'"));
			String sendKeysCommand = "\t<action type=\"sendkeys\" by=\"css\" selector=\"" + selector
					+ "\" clearBefore=\"true\">" + escapeXml(inputBox.getText()) + "</action>\n";
			ASTRCode.append(sendKeysCommand);
			System.out.println("RECORDED: " + sendKeysCommand);
		}
	}

	/** Typed text and the selectors built from it go into XML, where & and < must be written as entities. */
	private static String escapeXml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;");
	}

}

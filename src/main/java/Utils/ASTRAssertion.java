/*
 * Stores one boolean check result with a message for each outcome, and reports the message that
 * matches.
 */
package Utils;

public class ASTRAssertion {
	private boolean value;
	private String messageIfTrue;
	private String messageIfFalse;
	
	public ASTRAssertion(boolean value, String messageIfTrue, String messageIfFalse) {
		this.value = value;
		this.messageIfTrue = messageIfTrue;
		this.messageIfFalse = messageIfFalse;
	}
	
	public boolean isTrue() {
		return this.value;
	}
	
	public String getMessage() {
		String message = null;
		if (isTrue()) {
			message = this.messageIfTrue;
		}
		else {
			message = this.messageIfFalse;
		}
		
		// For example, a false value with messageIfFalse "missing logo" returns "false:missing
		// logo".
		return this.value + ":" + message;
	}
}

/*
 * Describes a batch by name, an optional id and two flags, notify-on-completion and don't-close,
 * which both default to false.
 */
package Utils;

public class BatchConfiguration {
	private String name = null;
	private String id = null;
	private boolean isNotifyOnCompletion = false;
	private boolean isDontClose = false;
	
	public BatchConfiguration(String name) {
		this.name = name;
	}
	
	/**
	 * The id stays null when the one-argument constructor is used.
	 */
	public BatchConfiguration(String name, String id) {
		this(name);
		this.id = id;
	}
	
	public String getBatchName() {
		return this.name;
	}
	
	public String getBatchId() {
		return this.id;
	}
	
	public void setIsNotifyOnCompletion(boolean notifyOnCompletion) {
		this.isNotifyOnCompletion = notifyOnCompletion;
	}
	
	/**
	 * Returns the value stored by setIsNotifyOnCompletion.
	 */
	public boolean getIsNotifyOnClose() {
		return this.isNotifyOnCompletion;
	}
	
	public void setIsDontClose(boolean b) {
		this.isDontClose = b;
	}

	public boolean getIsDontClose() {
		return this.isDontClose;
	}
}

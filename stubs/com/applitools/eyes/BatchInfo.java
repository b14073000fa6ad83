/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools.eyes;

import java.util.UUID;

public class BatchInfo {
	private final String name;
	private String id = UUID.randomUUID().toString();
	private boolean notifyOnCompletion;

	public BatchInfo(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setNotifyOnCompletion(boolean notifyOnCompletion) {
		this.notifyOnCompletion = notifyOnCompletion;
	}

	String getName() {
		return name;
	}

	boolean isNotifyOnCompletion() {
		return notifyOnCompletion;
	}
}

/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools.eyes.visualgrid.model;

public class VisualGridOption {
	private final String key;
	private final Object value;

	public VisualGridOption(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}

/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools.eyes;

public class AccessibilitySettings {
	private final AccessibilityLevel level;
	private final AccessibilityGuidelinesVersion guidelinesVersion;

	public AccessibilitySettings(AccessibilityLevel level, AccessibilityGuidelinesVersion guidelinesVersion) {
		this.level = level;
		this.guidelinesVersion = guidelinesVersion;
	}

	@Override
	public String toString() {
		return level + "/" + guidelinesVersion;
	}
}

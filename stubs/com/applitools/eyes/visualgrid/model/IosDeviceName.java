/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools.eyes.visualgrid.model;

public enum IosDeviceName {
	iPhone_11, iPhone_XR, iPad_Air_2
}

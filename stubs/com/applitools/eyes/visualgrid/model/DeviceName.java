/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools.eyes.visualgrid.model;

public enum DeviceName {
	iPhone_X, Pixel_2, Galaxy_S5, iPad
}

/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools.eyes;

import java.awt.Rectangle;

public class Region extends Rectangle {
	public Region(int left, int top, int width, int height) {
		super(left, top, width, height);
	}
}

/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools.eyes;

import java.awt.image.BufferedImage;

/** Cuts fixed margins off every screenshot. */
public class FixedCutProvider {
	final int header, footer, left, right;

	public FixedCutProvider(int header, int footer, int left, int right) {
		this.header = header;
		this.footer = footer;
		this.left = left;
		this.right = right;
	}

	BufferedImage cut(BufferedImage image) {
		int width = Math.max(1, image.getWidth() - left - right);
		int height = Math.max(1, image.getHeight() - header - footer);
		return image.getSubimage(Math.min(left, image.getWidth() - 1), Math.min(header, image.getHeight() - 1),
				Math.min(width, image.getWidth() - Math.min(left, image.getWidth() - 1)),
				Math.min(height, image.getHeight() - Math.min(header, image.getHeight() - 1)));
	}
}

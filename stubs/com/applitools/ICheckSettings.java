/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools;

import com.applitools.eyes.visualgrid.model.VisualGridOption;

public interface ICheckSettings {
	ICheckSettings withName(String name);

	ICheckSettings useDom(boolean useDom);

	ICheckSettings enablePatterns();

	ICheckSettings beforeRenderScreenshotHook(String hook);

	ICheckSettings visualGridOptions(VisualGridOption... options);
}

/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools.eyes.selenium;

import com.applitools.eyes.EyesRunner;

public class ClassicRunner extends EyesRunner {
}

/* Stand-in for the visual-testing SDK: written only from this project's calls, not the real SDK. */
package com.applitools.eyes.visualgrid.model;

public class IosDeviceInfo {
	private final IosDeviceName deviceName;
	private final ScreenOrientation orientation;

	public IosDeviceInfo(IosDeviceName deviceName, ScreenOrientation orientation) {
		this.deviceName = deviceName;
		this.orientation = orientation;
	}

	@Override
	public String toString() {
		return deviceName + " " + orientation;
	}
}

/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves:
 * the phone's vibrator and backlight, which the host has not, do nothing.
 */
package com.nokia.mid.ui;

public final class DeviceControl {

	public static void startVibra(int frequency, long duration) {
	}

	public static void setLights(int light, int level) {
	}
}

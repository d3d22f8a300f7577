/*
 * A mutable static slot for the Device that screens draw on.
 */
package org.meteoroid.core;

import com.calrero.api.device.Device;

/**
 * The device in use, set by the launcher Activity.
 */
public final class CurrentDevice {
	public static Device device;

	private CurrentDevice() {
	}
}

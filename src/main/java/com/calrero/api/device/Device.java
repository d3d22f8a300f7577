package com.calrero.api.device;

/**
 * The device the runtime draws on; org.meteoroid.core.CurrentDevice.device holds the one in use.
 */
public abstract class Device {
}

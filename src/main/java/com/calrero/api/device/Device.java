package com.calrero.api.device;

/**
 * The device the runtime draws on; org.meteoroid.core.c.nI holds the one in use.
 */
public abstract class Device {
}

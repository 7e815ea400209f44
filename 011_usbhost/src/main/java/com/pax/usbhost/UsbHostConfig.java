package com.pax.usbhost;

/**
 * Build Configuration for the usbhost library
 */
public final class UsbHostConfig {

	/**
	 * Parsed from a string, so the value is read at run time rather than folded as a constant.
	 */
	public static final boolean enabled = Boolean.parseBoolean("true");
	
	public static final String PACKAGE_NAME = "com.pax.usbhost";
	public static final String BUILD_TYPE = "debug";
}

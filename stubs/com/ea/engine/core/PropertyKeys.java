/*
 * Stand-in for the maker's engine: the system-property keys the client reports about the device.
 * The real keys are hidden in the engine; these are opaque placeholders that name no property.
 */
package com.ea.engine.core;

/**
 * Keys (as bytes) of system properties read for the client-info string.
 */
public class PropertyKeys {

	public static final byte[] osName = { 0x71, 0x2e, 0x4b, 0x39, 0x5a, 0x63 };

	public static final byte[] javaHome = { 0x57, 0x2e, 0x68, 0x33, 0x7a, 0x41, 0x52 };

	public static final byte[] osUser = { 0x4d, 0x2e, 0x75, 0x38, 0x66, 0x22 };
}

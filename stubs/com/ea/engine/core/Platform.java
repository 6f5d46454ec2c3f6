/*
 * Stand-in for the maker's engine: the platform the game runs on.
 */
package com.ea.engine.core;

/**
 * The running platform (EaMIDlet.checkPlatform returns it).
 */
public class Platform {

	static final Platform current = new Platform();

	private Platform() {
	}

	public static String getName() {
		return "android";
	}
}

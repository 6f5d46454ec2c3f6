/*
 * Stand-in for the maker's engine: the contract of something a canvas paints and sends input to.
 */
package com.ea.engine.core;

import unnamed.Painter;

/**
 * Paints an area and takes its input. mode tells which area (the caller's own number); key
 * types: 10 pressed, 11 released; pointer types: 20 press, 21 release, 22 drag, 23 click.
 */
public interface ScreenHandler {

	void paint(int mode, Painter g, int width, int height);

	boolean onKey(int mode, byte type, int key);

	boolean onPointer(int mode, byte type, int x, int y);
}

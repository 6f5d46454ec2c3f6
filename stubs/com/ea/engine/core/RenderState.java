/*
 * Stand-in for the maker's engine: a drawing state a Painter applies (unnamed.RenderStates makes them).
 */
package com.ea.engine.core;

/**
 * How a Painter draws: a mode, a colour and flags. DEFAULT draws plainly.
 */
public class RenderState {

	public static final RenderState DEFAULT = new RenderState(0, 0, 0);

	public final int mode;

	public final int color;

	public final int flags;

	public RenderState(int mode, int color, int flags) {
		this.mode = mode;
		this.color = color;
		this.flags = flags;
	}
}

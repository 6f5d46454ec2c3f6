package com.ea.product;

/**
 * Marks the game's handlers and models (no methods).
 */
public interface GameCommandListener {
}

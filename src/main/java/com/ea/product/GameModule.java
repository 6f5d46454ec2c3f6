package com.ea.product;

/**
 * GameController's name for {@link GameCommandListener} (no methods).
 */
public interface GameModule extends GameCommandListener {
}

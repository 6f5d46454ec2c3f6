package unnamed;

/**
 * The view engine behind the screens (Game.getEngine()); the battle resets its view.
 */
public class GameEngine {

	public void resetView() {
		throw new UnsupportedOperationException("pending: ui");
	}
}

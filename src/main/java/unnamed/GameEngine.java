package unnamed;

/**
 * The view engine behind the screens (Game.getEngine()); the battle resets its view.
 */
public class GameEngine {

	/**
	 * Lays the windows out again now, so the screen just shown (the battle scene) has the
	 * positions its widgets are asked for right after (getOriginX/getOriginY).
	 */
	public void resetView() {
		Game.getInstance().refresh();
	}
}

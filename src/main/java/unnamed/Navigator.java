package unnamed;

/**
 * GameController's name for {@link Game}: its calls (Navigator.dispatch, getText, ...) reach
 * Game's static members.
 */
public final class Navigator extends Game {

	private Navigator() {
	}
}

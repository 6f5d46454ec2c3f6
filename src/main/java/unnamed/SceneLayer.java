package unnamed;

/** The chat layers painted over the map scene, advanced by the scene's frame timer. */
public class SceneLayer {
	public static SceneLayer instance;

	public void paintBackground(Painter painter) {
		throw new UnsupportedOperationException("pending: chat");
	}

	public void paintMiddle(Painter painter) {
		throw new UnsupportedOperationException("pending: chat");
	}

	public void paintForeground(Painter painter) {
		throw new UnsupportedOperationException("pending: chat");
	}

	public void paintOverlay(Painter painter) {
		throw new UnsupportedOperationException("pending: chat");
	}

	public void advance() {
		throw new UnsupportedOperationException("pending: chat");
	}

	public void advanceAnim() {
		throw new UnsupportedOperationException("pending: chat");
	}

	public void advanceTimer() {
		throw new UnsupportedOperationException("pending: chat");
	}

	public void advanceMotion() {
		throw new UnsupportedOperationException("pending: chat");
	}
}

package unnamed;

/** Cache of built scenes, dropped on exit to the main menu. */
public final class SceneCache {

	private SceneCache() {
	}

	public static void clear() {
		throw new UnsupportedOperationException("pending: map");
	}
}

package unnamed;

/** The map scene kept aside (RiskScene.suspended, the scene being prepared), dropped on exit to the main menu. */
public final class SceneCache {

	private SceneCache() {
	}

	/** Drops the scene being prepared (packet 760); unload() drops the current one. */
	public static void clear() {
		RiskScene.suspended = null;
	}
}

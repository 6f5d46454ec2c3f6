package unnamed;

/** The map scenes kept aside (RiskScene.pending, RiskScene.suspended), dropped on exit to the main menu. */
public final class SceneCache {

	private SceneCache() {
	}

	/** Drops the scene being prepared (packet 760) and the suspended one; unload() drops the current one. */
	public static void clear() {
		RiskScene.pending = null;
		RiskScene.suspended = null;
	}
}

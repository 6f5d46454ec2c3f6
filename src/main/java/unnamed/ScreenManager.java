package unnamed;

/**
 * The display (what EaMIDlet.getDisplay returns): holds the screen shown now.
 */
public class ScreenManager {

	private static MenuScreen current;

	/** The screen shown now, or null before the first setCurrent. */
	public static synchronized MenuScreen getCurrent() {
		return current;
	}

	/** Shows next: the old screen gets returnToMain, then next gets launchTarget. */
	public void setCurrent(MenuScreen next) {
		MenuScreen old;
		synchronized (ScreenManager.class) {
			old = current;
			current = next;
		}
		if (old == next)
			return;
		if (old != null)
			old.returnToMain();
		if (next != null)
			next.launchTarget();
	}
}

package unnamed;

/** Screen that owns popup menus and sub-screens, both defined with it by key. */
public class Menu2 extends Widget {
	/** The popup menu of this screen with that key. */
	public Menu getMenu(String key) {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** Shows this screen with the menu open on it. */
	public void showMenu(Menu menu) {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** The sub-screen (page) of this screen with that key, built on first use. */
	public Widget getPage(Object key) {
		throw new UnsupportedOperationException("pending: ui");
	}
}

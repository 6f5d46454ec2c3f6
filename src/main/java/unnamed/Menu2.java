package unnamed;

/** Screen that owns popup menus and sub-screens, both defined with it by key. */
public class Menu2 extends BattleWidget {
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

	// Names other files call (same members)

	/** GameController's name for {@link #getMenu}. */
	public Menu createMenu(String key) {
		return getMenu(key);
	}

	/** ClientCommandHandler's name for {@link #getMenu}. */
	public Menu loadMenu(String key) {
		return getMenu(key);
	}

	/** GameController's name for {@link #getMenu}. */
	public Menu openSubMenu(String key) {
		return getMenu(key);
	}

	/** Entity's name for {@link #getMenu} (the layout variant of a menu). */
	public Menu getVariant(String key) {
		return getMenu(key);
	}

	/** ClientCommandHandler's name for {@link #getPage}. */
	public Widget openChild(Object key) {
		return getPage(key);
	}

	/** ClientCommandHandler's name for {@link #getPage} (KeypadForm, TouchForm). */
	public Widget switchTo(Object key) {
		return getPage(key);
	}
}

package unnamed;

import java.util.Hashtable;

/** Screen that owns popup menus and sub-screens, both defined with it by key. */
public class Menu2 extends BattleWidget {
	/** Menus and sub-screens built so far, by key. */
	private final Hashtable owned = new Hashtable();

	/**
	 * The popup menu of this screen with that key: a Menu child of its definition, else the
	 * definition of that key; built once and kept. Null when there is neither.
	 */
	public Menu getMenu(String key) {
		Menu menu = (Menu) owned.get(key);
		if (menu == null) {
			Widget w = getChild(key);
			if (!(w instanceof Menu)) {
				w = Controls.has(key) ? Controls.build(key, null) : null;
			}
			if (!(w instanceof Menu)) {
				Logger.warn("screen " + name + " has no menu " + key);
				return null;
			}
			menu = (Menu) w;
			menu.owner = this;
			owned.put(key, menu);
		}
		return menu;
	}

	/** Shows this screen (if it is not on the display) with the menu open on it. */
	public void showMenu(Menu menu) {
		if (layer < 0) {
			Game.show(this, -1);
		}
		menu.owner = this;
		Game.show(menu, Game.MENU);
	}

	/**
	 * Back to this screen (the map) from the panels opened over it: it is shown if it is not on the
	 * display, and the windows over it close, but for a message box, which stays on top.
	 */
	public void showMap() {
		if (layer < 0) {
			Game.show(this, -1);
		}
		boolean over = false;
		for (Widget w = Game.getRoot().getFirst(); w != null; ) {
			Widget next = w.nextSibling;
			if (over && w.layer != Game.ALERT) {
				Game.close(w);
			}
			over |= w == this;
			w = next;
		}
	}

	/**
	 * The sub-screen (page) of this screen with that key: a widget of it with that key, else the
	 * definition of that key built on first use (a keypad or touch form builds the same kind).
	 */
	public Widget getPage(Object key) {
		String k = String.valueOf(key);
		Widget w = getChild(k);
		if (w == null) {
			w = (Widget) owned.get(k);
		}
		if (w == null && Controls.has(k)) {
			w = Controls.build(k, this instanceof KeypadForm || this instanceof TouchForm ? getClass() : null);
			owned.put(k, w);
		}
		return w;
	}
}

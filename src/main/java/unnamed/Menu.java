package unnamed;

/** Popup menu: its items are its children, found by key; it may own submenus. */
public class Menu extends Menu2 {
	protected boolean cancelable = true;
	/** Milliseconds until the menu closes by itself; 0 = never. */
	protected int timeout;
	/** The screen that owns the menu (Menu2.getMenu), or null. */
	Widget owner;

	/** The item (direct child) with that key, or null. */
	public Widget getItem(String key) {
		for (Widget w = firstChild; w != null; w = w.nextSibling) {
			if (key.equals(w.name)) {
				return w;
			}
		}
		return null;
	}

	/** Whether the back key closes the menu. */
	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/** The screen the menu belongs to: its owner (a variant's is the say dialog it stands for), else itself. */
	public Widget getScreen() {
		return owner != null ? owner : this;
	}
}

package unnamed;

/** Tab container: shows one of its pages at a time. */
public class Container extends Widget {
	protected Widget current;

	/** The page shown now, or null. */
	public Widget getCurrent() {
		return current;
	}

	public void setCurrent(Widget page) {
		current = page;
	}

	/** Shows the page after the current one (the first after the last). */
	public void nextTab() {
		Widget next = current == null ? null : current.nextSibling;
		setCurrent(next != null ? next : firstChild);
	}
}

package unnamed;

/** Tab container: shows one of its pages at a time. */
public class Container extends BattleWidget {
	protected Widget current;

	/** The page shown now, or null. */
	public Widget getCurrent() {
		return current;
	}

	/** Shows the page (a tab of this container) or the panel; a panel that is not a child yet becomes one. */
	public void setCurrent(Widget page) {
		if (page != null && page.parent != this) {
			if (page.parent != null) {
				page.parent.removeChild(page);
			}
			append(page);
			if (width > 0) {
				layoutChildren();
			}
		}
		current = page;
		focused = page;
	}

	/** Tabs (Pages) are always drawn; of the panels only the current one. */
	protected boolean showsChild(Widget child) {
		return child.visible && (child instanceof Page || child == current);
	}

	/** The first page is the current one at first. */
	protected void built() {
		if (current == null) {
			setCurrent(firstChild);
		}
	}

	/** The pages are tabs side by side in the top row (each lays its panel out in the body below); other panels fill the body. */
	protected void layoutChildren() {
		int n = 0;
		for (Widget w = firstChild; w != null; w = w.nextSibling) {
			if (w instanceof Page) {
				n++;
			}
		}
		int tw = n == 0 ? 0 : (width - PAD * (n + 1)) / n;
		int tx = PAD;
		int top = n == 0 ? 0 : LINE + PAD;
		for (Widget w = firstChild; w != null; w = w.nextSibling) {
			if (w instanceof Page) {
				w.setBounds(tx, PAD, tw, LINE);
				tx += tw + PAD;
			} else {
				w.setBounds(0, top, width, height - top);
			}
			w.layoutChildren();
		}
	}

	/** Tabs and the body take what they are given (h=fill) or ten lines. */
	public int preferredHeight(int w) {
		String h = getOption("h");
		return h != null && !"fill".equals(h) ? Integer.parseInt(h) : 10 * LINE;
	}

	/** Shows the page after the current one (the first after the last). */
	public void nextTab() {
		Widget next = current == null ? null : current.nextSibling;
		setCurrent(next != null ? next : firstChild);
	}

	/** The widget shown inside a Container is its current page ({@link #getCurrent}). */
	public Widget getContent() {
		return getCurrent();
	}
}

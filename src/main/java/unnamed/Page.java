package unnamed;

/** Tab/page button of a Container: showing it makes its panel the container's current page. */
public class Page extends BattleWidget {
	/** Id of the entry the page stands for (NPC menu entries). */
	public int itemId;
	/** The panel this page shows. */
	protected Widget content;

	public Widget getContent() {
		return content;
	}

	/** The panel is the page's first child unless set otherwise. */
	protected void built() {
		if (content == null) {
			content = firstChild;
		}
	}

	/** The Container above, or null. */
	private Container container() {
		for (Widget w = parent; w != null; w = w.parent) {
			if (w instanceof Container) {
				return (Container) w;
			}
		}
		return null;
	}

	/** Whether this page is the current one of its Container (a page outside one always is). */
	public boolean isCurrent() {
		Container c = container();
		return c == null || c.getCurrent() == this;
	}

	/** The panel is drawn and tapped only while the page is current. */
	protected boolean showsChild(Widget child) {
		return super.showsChild(child) && isCurrent();
	}

	/** The panel lies in the Container's body under the tab row, not in the tab. */
	protected void layoutChildren() {
		Container c = container();
		if (c == null) {
			super.layoutChildren();
			return;
		}
		int bodyTop = LINE + 2 * PAD;
		for (Widget w = firstChild; w != null; w = w.nextSibling) {
			if (laysOut(w)) {
				int h = "fill".equals(w.getOption("h")) || w.getOption("h") == null && w == firstChild
						? c.height - bodyTop - PAD : w.preferredHeight(c.width - 2 * PAD);
				w.setBounds(PAD - x, bodyTop - y, c.width - 2 * PAD, h);
				w.layoutChildren();
				bodyTop += h + PAD;
			}
		}
	}

	/** A tab is one line high. */
	public int preferredHeight(int w) {
		return container() == null ? super.preferredHeight(w) : LINE;
	}

	/** A page with a title draws it as a tab (current: highlighted). */
	protected void drawSelf(Painter g) {
		if (container() == null) {
			super.drawSelf(g);
			return;
		}
		g.setColor(isCurrent() ? 0x4A78A8 : 0x263A55);
		g.fillRect(0, 0, width, height);
		g.setColor(0x9CC2E8);
		g.drawRect(0, 0, width - 1, height - 1);
		if (getText() != null) {
			drawCentered(g, getText(), 0xFFFFFF);
		}
	}

	/** Marks the page: selected, it becomes the current one of its Container, without running its command (a reply's tab). */
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		Container c = container();
		if (selected && c != null) {
			c.setCurrent(this);
		}
	}

	/** A tap shows the page (which runs its command). */
	public void tap() {
		show();
	}

	public boolean isTappable() {
		return enabled;
	}

	/**
	 * Makes this page the current one of the Container above it (a page in no Container and no
	 * list goes on the display), then runs its command if it has one, as a tap does: a tab chosen
	 * by the handlers (the bags' "chag" stepping, a screen opening on its first tab) fills its list.
	 */
	public void show() {
		Container c = container();
		if (c != null) {
			c.setCurrent(this);
		} else if (!(parent instanceof ItemList)) {
			Game.show(this, -1);
		}
		activate();
	}

	/** Chosen (a widget found by key), a page shows itself. */
	public void select() {
		show();
	}

	/** Pressed (the focused widget of a panel), a page shows itself. */
	public void press() {
		show();
	}

	/** Shows the next page of the Container above ({@link Container#nextTab}). */
	public void switchPage() {
		for (Widget w = parent; w != null; w = w.parent) {
			if (w instanceof Container) {
				((Container) w).nextTab();
				return;
			}
		}
		Logger.warn("switchPage: page " + name + " is in no Container");
	}
}

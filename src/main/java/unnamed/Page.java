package unnamed;

/** Tab/page button of a Container: showing it makes its panel the container's current page. */
public class Page extends Widget {
	/** Id of the entry the page stands for (NPC menu entries). */
	public int itemId;
	/** The panel this page shows. */
	protected Widget content;

	public Widget getContent() {
		return content;
	}

	/** Makes this page the current one of the Container above it. */
	public void show() {
		for (Widget w = parent; w != null; w = w.parent) {
			if (w instanceof Container) {
				((Container) w).setCurrent(this);
				return;
			}
		}
		throw new UnsupportedOperationException("pending: ui");
	}
}

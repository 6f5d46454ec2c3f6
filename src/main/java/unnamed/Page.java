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

	// Names other files call (same members)

	/** Entity's and ItemMenuHandler's name for {@link #setText}. */
	public void setLabel(String label) {
		setText(label);
	}

	/** PetPanel's and ClientCommandHandler's name for {@link #show}. */
	public void select() {
		show();
	}

	/** ClientCommandHandler's name for {@link #show}. */
	public void press() {
		show();
	}

	/** SkillFrame's name: shows the next page of the Container above ({@link Container#nextTab}). */
	public void switchPage() {
		for (Widget w = parent; w != null; w = w.parent) {
			if (w instanceof Container) {
				((Container) w).nextTab();
				return;
			}
		}
		throw new UnsupportedOperationException("pending: ui");
	}
}

package unnamed;

/** Tab container: shows one of its pages at a time. */
public class Container extends BattleWidget implements Panel {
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

	// Names other files call (same members)

	/** The current page (PetPanel's, SkillFrame's and ClientCommandHandler's name for {@link #getCurrent}). */
	public Widget getContent() {
		return getCurrent();
	}

	/** ClientCommandHandler's name for {@link #nextTab}. */
	public void switchTab() {
		nextTab();
	}

	/** ClientCommandHandler's name for {@link #nextTab}. */
	public void switchView() {
		nextTab();
	}
}

package unnamed;

/** GameController's name for the tab panel of a page: a Container is one. */
public interface Panel {
	/** Shows the next tab. */
	void nextTab();
}

package unnamed;

/**
 * A command of a native form (a button of GameScreen's button bar).
 */
public class MenuItem {

	private final String label;

	final int type;

	final int priority;

	public MenuItem(String label, int type, int priority) {
		this.label = label;
		this.type = type;
		this.priority = priority;
	}

	public String getLabel() {
		return label;
	}
}

package unnamed;

/** Widget that holds and plays one animation (Action). */
public class Board extends Widget {
	protected Action action;
	protected int index;

	public void setAction(Action action) {
		this.action = action;
	}

	/** Which drawing of the action the board shows (0 or 2). */
	public void setIndex(int index) {
		this.index = index;
	}

	/** Shows the heads of the team members (null: no team). */
	public void update(Object members) {
		throw new UnsupportedOperationException("pending: ui");
	}

	// Names other files call (same members)

	/** Player's name for {@link #setAction} (the pet head's animation). */
	public void setSelectedPet(Action action) {
		setAction(action);
	}
}

package unnamed;

/** Radio group: a list of ToggleOptions of which one is selected. */
public class ToggleGroup extends ItemList {
	protected ToggleOption choice;

	public ToggleOption getSelected() {
		return choice;
	}

	/** Marks the option as the chosen one (its command does not run: callers show a state); focus also focuses it. */
	public void select(ToggleOption option, boolean focus) {
		if (choice != null) {
			choice.setSelected(false);
		}
		choice = option;
		if (option != null) {
			option.setSelected(true);
			if (focus) {
				focusChild(option, true);
			}
		}
	}
}

package unnamed;

/** Radio group: a list of ToggleOptions of which one is selected. */
public class ToggleGroup extends ItemList {
	protected ToggleOption choice;

	public ToggleOption getSelected() {
		return choice;
	}

	/** Selects the option; activate also runs its command. */
	public void select(ToggleOption option, boolean activate) {
		if (choice != null) {
			choice.setSelected(false);
		}
		choice = option;
		if (option != null) {
			option.setSelected(true);
			if (activate) {
				option.activate();
			}
		}
	}
}

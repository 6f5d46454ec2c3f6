package unnamed;

/** One option of a ToggleGroup: isChecked/setSelected of Widget hold its state. */
public class ToggleOption extends BattleWidget {
	/** A tap selects the option in its group and runs its command. */
	public void tap() {
		for (Widget w = parent; w != null; w = w.parent) {
			if (w instanceof ToggleGroup) {
				((ToggleGroup) w).select(this, true);
				activate();
				return;
			}
		}
		setSelected(true);
		activate();
	}

	public boolean isTappable() {
		return enabled;
	}
}

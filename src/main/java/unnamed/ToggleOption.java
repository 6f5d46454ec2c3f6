package unnamed;

/** One option of a ToggleGroup: isChecked/setSelected of Widget hold its state. */
public class ToggleOption extends BattleWidget {
}

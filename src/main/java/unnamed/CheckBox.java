package unnamed;

/** Toggle (check) widget: isChecked/setSelected of Widget hold its state. */
public class CheckBox extends BattleWidget {
}

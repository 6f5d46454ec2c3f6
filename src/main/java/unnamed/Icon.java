package unnamed;

/** Icon slot widget (skill or item icon that takes the focus). */
public class Icon extends BattleWidget {
}

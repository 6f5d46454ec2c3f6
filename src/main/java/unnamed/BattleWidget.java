package unnamed;

/**
 * A widget as most of the game's files name the type of what a screen is built from (labels,
 * fields, tabs, buttons, lists, the map and battle canvas "rik"/"mrisk"/"bat"): the widget types
 * of the screen definitions extend it (Board and the screen root extend Widget itself), so a widget
 * found by key can be taken as a BattleWidget. control.cntl names it as a type, and where a
 * definition names Widget, the screen builder makes a BattleWidget. All members are Widget's; the
 * canvas part is Widget.setHandler.
 */
public class BattleWidget extends Widget {
}

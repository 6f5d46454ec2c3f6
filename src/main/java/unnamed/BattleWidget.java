package unnamed;

/**
 * A widget as most of the game's files name the type of what a screen is built from (labels,
 * fields, tabs, buttons, lists, the map and battle canvas "rik"/"mrisk"/"bat"): every widget type
 * extends it, so a widget found by key can be taken as a BattleWidget. Where a definition names no
 * special type, the screen builder makes a BattleWidget. All members are Widget's; the canvas part
 * is Widget.notify.
 */
public class BattleWidget extends Widget {
}

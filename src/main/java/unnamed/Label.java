package unnamed;

/** Static text widget. */
public class Label extends BattleWidget {
	/** White text on a black outline. */
	protected TextStyle style = new TextStyle(0xFFFFFF, 0x000000);

	/** The style the text is drawn with. */
	public TextStyle getStyle() {
		return style;
	}
}

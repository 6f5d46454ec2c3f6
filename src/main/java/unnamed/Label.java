package unnamed;

/** Static text widget. */
public class Label extends BattleWidget {
	/** White text on a black outline. */
	protected TextStyle style = new TextStyle(0xFFFFFF, 0x000000);

	/** The style the text is drawn with. */
	public TextStyle getStyle() {
		return style;
	}

	// Names other files call (same members)

	/** ClientCommandHandler's name for {@link #setText}. */
	public void setCaption(String caption) {
		setText(caption);
	}

	/** ClientCommandHandler's name for {@link #setText} (a price label). */
	public void setPrice(String price) {
		setText(price);
	}
}

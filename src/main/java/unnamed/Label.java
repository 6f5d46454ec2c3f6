package unnamed;

/** Static text widget. */
public class Label extends BattleWidget {
	protected TextStyle style;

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

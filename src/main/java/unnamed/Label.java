package unnamed;

/** Static text widget. */
public class Label extends Widget {
	protected TextStyle style;

	/** The style the text is drawn with. */
	public TextStyle getStyle() {
		return style;
	}
}

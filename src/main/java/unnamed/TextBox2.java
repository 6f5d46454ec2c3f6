package unnamed;

/** Rich-text box: tagged text ("<sp ct=red>"), talk bubbles, timed popup notices. */
public class TextBox2 extends BattleWidget implements TextBox {
	protected byte style;
	protected int textColor;
	protected int backgroundColor;
	protected int lineSpacing;
	/** Milliseconds the box stays up. */
	protected int duration;

	/** Sets tagged rich text (DateFormatter.wrapTag markup). */
	public void setContent(String content) {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** Sizes the box to its text within the bounds of the widget. */
	public void fitTo(Widget bounds) {
		throw new UnsupportedOperationException("pending: ui");
	}

	public void setStyle(byte style) {
		this.style = style;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setLineSpacing(int lineSpacing) {
		this.lineSpacing = lineSpacing;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	// Names other files call (same members)

	/** RiskScene's name for {@link #paint}. */
	public void render(Painter g) {
		paint(g);
	}
}

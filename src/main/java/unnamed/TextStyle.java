package unnamed;

/** Text style of a text widget: text and outline colours; draws text with them. */
public class TextStyle {
	public int color;
	public int outlineColor;

	public TextStyle(int color, int outlineColor) {
		this.color = color;
		this.outlineColor = outlineColor;
	}

	/** Draws the text at (x, y) with the MIDP anchor. */
	public void drawText(Painter g, String s, int x, int y, int anchor) {
		Draw.drawText(g, s, x, y, anchor, outlineColor, color, 40);
	}
}

package unnamed;

/** Progress bar widget: value of max. */
public class ProgressBar extends BattleWidget {
	protected int value;
	protected int max;

	public void setProgress(int value, int max) {
		this.value = value;
		this.max = max;
	}

	/** The filled part of the bar, and the text over it. */
	protected void drawSelf(Painter g) {
		g.setColor(0x303030);
		g.fillRect(0, 0, width, height);
		g.setColor(0x40C040);
		g.fillRect(0, 0, max <= 0 ? 0 : (int) ((long) width * Math.min(value, max) / max), height);
		if (getText() != null) {
			drawCentered(g, getText(), 0xFFFFFF);
		}
	}
}

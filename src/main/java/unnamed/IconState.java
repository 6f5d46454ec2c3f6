package unnamed;

/** Icon image with UI states (enabled, disabled, highlighted). */
public class IconState extends AnimTemplate {
	protected boolean enabled = true;
	protected boolean highlighted;

	public IconState(String path, GameImage image) {
		super(path, image);
	}

	public void setEnabled() {
		enabled = true;
	}

	public void setDisabled() {
		enabled = false;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	/** Ticks of the highlight blink (update counts them). */
	protected int phase;

	/** Advances the icon's animation one tick (the highlight blinks every 4 ticks). */
	public void update() {
		phase++;
	}

	/** Whether the highlight shows in this tick. */
	public boolean isHighlightOn() {
		return highlighted && (phase >> 2 & 1) == 0;
	}
}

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

	/** Advances the icon's animation one tick. */
	public void update() {
		throw new UnsupportedOperationException("pending: ui");
	}
}

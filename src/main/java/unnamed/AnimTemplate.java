package unnamed;

/**
 * Animation or image template loaded by ImageLoader (.anmt, .cpng). Templates are shared:
 * instantiate makes the playable Action.
 */
public class AnimTemplate {
	/** The resource name it was loaded from ("shdw.cpng"). */
	public String path;
	/** Vertical offset of the drawing (name placement, flight lift). */
	public int offsetY;
	/** Keys of the sprite sheets the frames' parts use ("rlt", "rly", "rlw", ...). */
	public String[] spriteKeys;
	protected GameImage image;

	public AnimTemplate() {
	}

	public AnimTemplate(String path, GameImage image) {
		this.path = path;
		this.image = image;
	}

	/** The image of an image template (.cpng). */
	public GameImage getImage() {
		return image;
	}

	/** True when the template's data is loaded. */
	public boolean isReady() {
		return image != null;
	}

	/** Links the template to the character that plays it. */
	public void bind(ActorState character) {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** Makes a playable Action of this template; ownCopy gives it its own sprites and text. */
	public AnimTemplate instantiate(AnimTemplate parent, boolean ownCopy) {
		throw new UnsupportedOperationException("pending: ui");
	}
}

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

	/** True while the template's data is missing (RiskScene draws the map backdrop once it is false). */
	public boolean isReady() {
		return image == null;
	}

	/** The character the template was last bound to (an NPC's own animation), or null. */
	public ActorState owner;

	/** Links the template to the character that plays it. */
	public void bind(ActorState character) {
		owner = character;
	}

	/**
	 * Makes a playable Action of this template; ownCopy gives it its own sprites and text. An
	 * image template (.cpng) plays as one frame showing the image centred on the position.
	 */
	public AnimTemplate instantiate(AnimTemplate parent, boolean ownCopy) {
		Action a = new Action();
		a.template = this;
		a.path = path;
		a.offsetY = offsetY;
		Action.Frame f = new Action.Frame();
		if (path != null) {
			Action.Part p = new Action.Part();
			p.image = path;
			p.anchor = 3;
			f.addPart(p);
		}
		a.frames = new Action.Frame[][] { { f } };
		a.frame = f;
		return a;
	}
}

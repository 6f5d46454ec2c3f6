package unnamed;

/** Playable animation made from an AnimTemplate: frame, direction, position, digits text. */
public class Action extends AnimTemplate {
	/** The template this action plays. */
	public AnimTemplate template;
	/** The frame shown now. */
	public Frame frame;
	public int posX;
	public int posY;
	protected int direction;
	protected int frameIndex;
	protected int count;
	protected String digits;
	protected int digitWidth;
	protected String text;
	protected IconState[] sprites;

	/** An action of the named animation; create(null) is an empty action. */
	public static Action create(String name) {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** Advances one tick. */
	public void update() {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** True when a non-looping animation has ended. */
	public boolean isFinished() {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** Draws the current frame at (posX, posY). */
	public void draw(Painter g) {
		paint(g, posX, posY);
	}

	/** Draws the current frame at (x, y). */
	public void paint(Painter g, int x, int y) {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** Frees what the action holds. */
	public void release() {
		throw new UnsupportedOperationException("pending: ui");
	}

	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public int getDirection() {
		return direction;
	}

	public void setFrame(int frameIndex) {
		this.frameIndex = frameIndex;
	}

	/** How many times the animation plays. */
	public void setCount(int count) {
		this.count = count;
	}

	/** Bitmap-font glyph order ("1234567890+-") and glyph width for setText. */
	public void setDigits(String digits, int digitWidth) {
		this.digits = digits;
		this.digitWidth = digitWidth;
	}

	/** Text drawn with the digit glyphs. */
	public void setText(String text) {
		this.text = text;
	}

	/** One sprite sheet per template.spriteKeys entry (null = part not drawn). */
	public void setSprites(IconState[] sprites) {
		this.sprites = sprites;
	}

	/** A frame of an animation. */
	public static final class Frame {
		/** Vertical offset of the frame (name and HP bar placement). */
		public int offsetY;
	}
}

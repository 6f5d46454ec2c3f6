package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Playable animation made from an AnimTemplate: frame, direction, position, digits text.
 * A loaded ".anmt" file is an Action that serves as the shared template; instantiate makes the
 * copies that play (each with its own frame, direction and position).
 * <p>
 * The ".anmt" format (read by {@link #read}): UTF-8 text, one item a line; blank lines and lines
 * starting with '#' are skipped; numbers are decimal.
 * <pre>
 *   offset Y               the template's vertical offset (name placement); default 0
 *   sprites KEY KEY ...    keys of the sprite sheets parts may name by index (rlt rly rlw ...)
 *   loop 0|1               1 (default): plays forever; 0: plays count times (setCount, default 1), then isFinished
 *   dir N                  the frames that follow are those of direction N (default 0); a direction
 *                          with no frames plays direction 0's
 *   frame TICKS Y          a frame shown for TICKS updates, with offsetY Y
 *   part IMAGE X Y ANCHOR  a part of the last frame: IMAGE is a ".cpng" file, or #n = sprite n of
 *                          setSprites (not drawn when null); drawn at (x+X, y+Y) with the MIDP anchor
 * </pre>
 * With setDigits/setText the parts' images are glyph strips: character c of the text is the
 * glyph digits.indexOf(c), digitWidth pixels wide; the text is centred on the part's position.
 */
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
	/** Frames by direction (shared with the template). */
	Frame[][] frames = new Frame[0][];
	boolean loop = true;
	private int ticks;
	private int plays;
	private boolean finished;

	/** An action of the named animation (loaded by ImageLoader); create(null) is an empty action. */
	public static Action create(String name) {
		if (name != null) {
			AnimTemplate t = ImageLoader.instance.load(name);
			if (t != null) {
				return (Action) t.instantiate(null, false);
			}
			Logger.warn("no animation " + name);
		}
		Action empty = new Action();
		empty.template = empty;
		empty.frame = new Frame();
		empty.finished = true;
		return empty;
	}

	/** Reads a ".anmt" file (format above) into a template. */
	static Action read(String name, byte[] data) {
		Action a = new Action();
		a.path = name;
		a.template = a;
		Vector dirs = new Vector();
		Vector current = null;
		Frame last = null;
		String[] lines = DateFormatter.split(new String(data, StandardCharsets.UTF_8), '\n');
		for (int n = 0; n < lines.length; n++) {
			String line = lines[n].trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] w = line.split("\\s+");
			try {
				if ("offset".equals(w[0])) {
					a.offsetY = Integer.parseInt(w[1]);
				} else if ("sprites".equals(w[0])) {
					a.spriteKeys = new String[w.length - 1];
					System.arraycopy(w, 1, a.spriteKeys, 0, w.length - 1);
				} else if ("loop".equals(w[0])) {
					a.loop = !"0".equals(w[1]);
				} else if ("dir".equals(w[0])) {
					int d = Integer.parseInt(w[1]);
					while (dirs.size() <= d) {
						dirs.addElement(new Vector());
					}
					current = (Vector) dirs.elementAt(d);
				} else if ("frame".equals(w[0])) {
					if (current == null) {
						dirs.addElement(current = new Vector());
					}
					last = new Frame();
					last.ticks = Math.max(1, Integer.parseInt(w[1]));
					last.offsetY = w.length > 2 ? Integer.parseInt(w[2]) : 0;
					current.addElement(last);
				} else if ("part".equals(w[0]) && last != null) {
					Part p = new Part();
					if (w[1].startsWith("#")) {
						p.sprite = Integer.parseInt(w[1].substring(1));
					} else {
						p.image = w[1];
					}
					p.x = Integer.parseInt(w[2]);
					p.y = Integer.parseInt(w[3]);
					p.anchor = Integer.parseInt(w[4]);
					last.addPart(p);
				} else {
					throw new IllegalArgumentException("unknown item");
				}
			} catch (RuntimeException e) {
				throw new IllegalArgumentException(name + " line " + (n + 1) + ": " + line, e);
			}
		}
		a.frames = new Frame[dirs.size()][];
		for (int d = 0; d < a.frames.length; d++) {
			Vector v = (Vector) dirs.elementAt(d);
			a.frames[d] = new Frame[v.size()];
			v.copyInto(a.frames[d]);
		}
		a.frame = a.firstFrame();
		return a;
	}

	/** A new action playing this one's template; ownCopy gives it its own copy of the sprites. */
	@Override
	public AnimTemplate instantiate(AnimTemplate parent, boolean ownCopy) {
		Action a = new Action();
		a.template = template != null ? template : this;
		a.path = path;
		a.offsetY = offsetY;
		a.spriteKeys = spriteKeys;
		a.frames = frames;
		a.loop = loop;
		a.direction = direction;
		a.count = count;
		a.digits = digits;
		a.digitWidth = digitWidth;
		a.text = text;
		IconState[] s = parent instanceof Action ? ((Action) parent).sprites : sprites;
		a.sprites = ownCopy && s != null ? (IconState[]) s.clone() : s;
		a.frame = a.firstFrame();
		a.finished = a.frames.length == 0;
		return a;
	}

	@Override
	public boolean isReady() {
		return frames.length == 0;
	}

	/** The frames of the current direction (direction 0's when it has none). */
	private Frame[] current() {
		if (frames.length == 0) {
			return new Frame[0];
		}
		Frame[] f = direction >= 0 && direction < frames.length ? frames[direction] : null;
		return f != null && f.length > 0 ? f : frames[0];
	}

	private Frame firstFrame() {
		Frame[] f = current();
		return f.length > 0 ? f[0] : new Frame();
	}

	private void showFrame() {
		Frame[] f = current();
		if (f.length == 0) {
			frame = new Frame();
			return;
		}
		frame = f[Math.max(Math.min(frameIndex, f.length - 1), 0)];
	}

	/** Advances one tick: the next frame after the current one's ticks; the end loops or finishes. */
	public void update() {
		Frame[] f = current();
		if (f.length == 0 || finished) {
			return;
		}
		if (++ticks < frame.ticks) {
			return;
		}
		ticks = 0;
		frameIndex = Math.min(frameIndex, f.length - 1);
		if (++frameIndex >= f.length) {
			plays++;
			if (loop || plays < Math.max(count, 1)) {
				frameIndex = 0;
			} else {
				frameIndex = f.length - 1;
				finished = true;
			}
		}
		showFrame();
	}

	/** True when a non-looping animation has played its count (an empty action is finished). */
	public boolean isFinished() {
		return finished;
	}

	/** Draws the current frame at (posX, posY). */
	public void draw(Painter g) {
		paint(g, posX, posY);
	}

	/** Draws the current frame at (x, y): its parts, or the text in their glyphs. */
	public void paint(Painter g, int x, int y) {
		for (int i = 0; i < frame.parts.length; i++) {
			Part p = frame.parts[i];
			GameImage img = imageOf(p);
			if (img == null) {
				continue;
			}
			if (text != null && digits != null && digitWidth > 0) {
				drawDigits(g, img, x + p.x, y + p.y);
			} else {
				Draw.drawImage(g, img, 0, x + p.x, y + p.y, p.anchor);
			}
		}
	}

	private GameImage imageOf(Part p) {
		AnimTemplate t;
		if (p.sprite >= 0) {
			t = sprites != null && p.sprite < sprites.length ? sprites[p.sprite] : null;
		} else {
			t = ImageLoader.instance.load(p.image);
		}
		return t == null ? null : t.getImage();
	}

	private void drawDigits(Painter g, GameImage strip, int x, int y) {
		int left = x - text.length() * digitWidth / 2;
		for (int i = 0; i < text.length(); i++) {
			int glyph = digits.indexOf(text.charAt(i));
			if (glyph >= 0) {
				Draw.drawImage(g, strip, glyph * digitWidth, 0, digitWidth, strip.getHeight(), 0, left + i * digitWidth, y, 6);
			}
		}
	}

	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	public void setDirection(int direction) {
		this.direction = direction;
		showFrame();
	}

	public int getDirection() {
		return direction;
	}

	public void setFrame(int frameIndex) {
		this.frameIndex = frameIndex;
		ticks = 0;
		showFrame();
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
		/** Updates the frame is shown for. */
		int ticks = 1;
		Part[] parts = new Part[0];

		void addPart(Part p) {
			Part[] more = new Part[parts.length + 1];
			System.arraycopy(parts, 0, more, 0, parts.length);
			more[parts.length] = p;
			parts = more;
		}
	}

	/** One image of a frame. */
	static final class Part {
		String image;
		int sprite = -1;
		int x;
		int y;
		int anchor;
	}
}

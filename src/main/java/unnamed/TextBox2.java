package unnamed;

import android.graphics.Paint;

import java.util.Vector;

/**
 * Rich-text box: tagged text, talk bubbles, timed popup notices. Markup: {@code <br/>} breaks the
 * line, {@code <sp ct="red">…</sp>} colours a span, {@code <a href="cmd" ct="cgreen">…</a>} is a
 * link whose command a tap runs; lines wrap at the box's width.
 */
public class TextBox2 extends BattleWidget {
	protected byte style;
	protected int textColor = 0xFFFFFF;
	protected int backgroundColor = -1;
	protected int lineSpacing = 2;
	/** Milliseconds the box stays up. */
	protected int duration;
	/** Links drawn last time: {x, y, w, h} boxes and their commands. */
	private final Vector linkBoxes = new Vector();
	private final Vector linkCommands = new Vector();
	/** Where the last hit test found the box (its own coordinates). */
	private int hitX;
	private int hitY;

	/** Measures text as the Painter draws it. */
	private static final Painter.Font MEASURE = new Painter.Font(measurePaint());

	private static Paint measurePaint() {
		Paint p = new Paint();
		p.setTextSize(16);
		return p;
	}

	/** Sizes the box to its text within the bounds of the widget: its width, as many lines as the text needs. */
	public void fitTo(Widget bounds) {
		int w = bounds.getWidth();
		int h = Math.min(bounds.getHeight() > 0 ? bounds.getHeight() : Integer.MAX_VALUE, preferredHeight(w));
		setBounds(bounds.x, bounds.y, w, h);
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

	/** Lines of runs: each run is {String text, Integer colour, String href or null}. */
	Vector layoutLines(Painter.Font f, int w) {
		Vector lines = new Vector();
		Vector line = new Vector();
		lines.addElement(line);
		String s = getText();
		if (s == null) {
			return lines;
		}
		Vector colors = new Vector();
		colors.addElement(Integer.valueOf(textColor));
		String href = null;
		int lineWidth = 0;
		int max = Math.max(20, w - 2 * PAD);
		for (int i = 0; i < s.length(); ) {
			char c = s.charAt(i);
			if (c == '<') {
				int close = s.indexOf('>', i);
				if (close > i) {
					String tag = s.substring(i + 1, close).trim();
					i = close + 1;
					if (tag.startsWith("br")) {
						line = new Vector();
						lines.addElement(line);
						lineWidth = 0;
					} else if (tag.startsWith("/")) {
						if (colors.size() > 1) {
							colors.removeElementAt(colors.size() - 1);
						}
						if (tag.startsWith("/a")) {
							href = null;
						}
					} else {
						String ct = attribute(tag, "ct");
						colors.addElement(Integer.valueOf(ct == null ? ((Integer) colors.lastElement()).intValue() : color(ct)));
						if (tag.startsWith("a ")) {
							href = attribute(tag, "href");
						}
					}
					continue;
				}
			}
			int end = i;
			while (end < s.length() && s.charAt(end) != '<' && s.charAt(end) != ' ') {
				end++;
			}
			if (end < s.length() && s.charAt(end) == ' ') {
				end++;
			}
			if (end == i) {
				end = i + 1;
			}
			String word = s.substring(i, end);
			int ww = f.stringWidth(word);
			if (lineWidth > 0 && lineWidth + ww > max) {
				line = new Vector();
				lines.addElement(line);
				lineWidth = 0;
			}
			line.addElement(new Object[] { word, colors.lastElement(), href });
			lineWidth += ww;
			i = end;
		}
		return lines;
	}

	private static String attribute(String tag, String name) {
		int at = tag.indexOf(name + "=");
		if (at < 0) {
			return null;
		}
		int start = at + name.length() + 1;
		if (start < tag.length() && tag.charAt(start) == '"') {
			int end = tag.indexOf('"', start + 1);
			return tag.substring(start + 1, end < 0 ? tag.length() : end);
		}
		int end = tag.indexOf(' ', start);
		return tag.substring(start, end < 0 ? tag.length() : end);
	}

	/** Colour of a "ct" value: a name (red, green/cgreen, yellow, blue, orange, purple, white, gray) or RRGGBB. */
	static int color(String ct) {
		String[] names = { "red", "green", "cgreen", "yellow", "blue", "orange", "purple", "white", "gray", "black" };
		int[] rgb = { 0xFF4040, 0x40E040, 0x40E040, 0xFFE040, 0x60A0FF, 0xFF9A30, 0xC070FF, 0xFFFFFF, 0xA0A0A0, 0x000000 };
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(ct)) {
				return rgb[i];
			}
		}
		try {
			return Integer.parseInt(ct.startsWith("#") ? ct.substring(1) : ct, 16);
		} catch (NumberFormatException e) {
			return 0xFFFFFF;
		}
	}

	/** As many lines as the text needs at that width. */
	public int preferredHeight(int w) {
		String h = getOption("h");
		if (h != null && !"fill".equals(h)) {
			return Integer.parseInt(h);
		}
		return layoutLines(MEASURE, w).size() * (MEASURE.getHeight() + lineSpacing) + 2 * PAD;
	}

	/** Draws the runs line by line and notes where the links are. */
	protected void drawSelf(Painter g) {
		if (backgroundColor >= 0) {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, width, height);
		}
		linkBoxes.removeAllElements();
		linkCommands.removeAllElements();
		Painter.Font f = g.getFont();
		Vector lines = layoutLines(f, width);
		int ly = PAD;
		for (int i = 0; i < lines.size(); i++) {
			Vector line = (Vector) lines.elementAt(i);
			int lx = PAD;
			for (int j = 0; j < line.size(); j++) {
				Object[] run = (Object[]) line.elementAt(j);
				String word = (String) run[0];
				g.setColor(((Integer) run[1]).intValue());
				g.drawString(word, lx, ly);
				int ww = f.stringWidth(word);
				if (run[2] != null) {
					g.drawLine(lx, ly + f.getHeight() - 1, lx + ww, ly + f.getHeight() - 1);
					linkBoxes.addElement(new int[] { lx, ly, ww, f.getHeight() });
					linkCommands.addElement(run[2]);
				}
				lx += ww;
			}
			ly += f.getHeight() + lineSpacing;
		}
	}

	public Widget hit(int px, int py) {
		hitX = px;
		hitY = py;
		return super.hit(px, py);
	}

	/** A box with links (or a command) takes taps. */
	public boolean isTappable() {
		return super.isTappable() || !linkCommands.isEmpty();
	}

	/** A tap on a link runs its command; elsewhere the box's own command runs. */
	public void tap() {
		for (int i = 0; i < linkBoxes.size(); i++) {
			int[] b = (int[]) linkBoxes.elementAt(i);
			if (hitX >= b[0] && hitX < b[0] + b[2] && hitY >= b[1] && hitY < b[1] + b[3]) {
				Game.dispatch(Game.parseCommand((String) linkCommands.elementAt(i), this));
				return;
			}
		}
		activate();
	}
}

package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Chat state and the data of the chat screens (talk, rpri, clog, rata; keys "mesc" = input text,
 * "cont" = recipient, "chtag"/"cltag" = the names of the send and log channels): send mode, shown
 * log channel, the logs, link history, recent private contacts and the channels switched off.
 * Channels: world, map, factn, group, prvte, systm; "chall" = all; lines also come on ctask (tasks),
 * top (the loudspeaker of "rata") and cast (broadcasts).
 * <p>
 * It also holds the chat drawn over the map, which RiskScene paints and advances every 100 ms: the
 * box of the latest lines at the bottom left (middle: its ground, foreground: its lines; both left
 * out in a battle) and the band of the broadcasts (top, cast, systm) across the map (background:
 * its ground, overlay: its line).
 */
public class ChatSettings extends Attributes {
	public static ChatSettings instance;
	/** 1 = the channel is switched off. */
	public static int worldOff;
	public static int mapOff;
	public static int factionOff;
	public static int groupOff;
	public static int privateOff;
	public static int systemOff;

	/** Channel a message is sent to. */
	public String mode = "world";
	/** Channel the log screen shows. */
	public String channel = "chall";
	/** Links typed into the input: String[]{id, key, replacement}; "[key]" in a message expands to replacement. */
	public Vector history = new Vector();
	/** Recent private contacts (names), newest first. */
	public Vector recent = new Vector();

	/** Longest message in characters (the input fields' max). */
	public static final int MAX_LENGTH = 60;

	/** Rows a channel's log keeps. */
	static final int LOG_ROWS = 50;

	/** Channel tags with the name and colour a line and a tab show. */
	private static final String[][] CHANNELS = { { "world", "Thế giới", "yellow" }, { "map", "Bản đồ", "green" },
			{ "factn", "Bang", "orange" }, { "group", "Đội", "blue" }, { "prvte", "Mật", "purple" },
			{ "systm", "Hệ thống", "red" }, { "chall", "Tất cả", "white" }, { "ctask", "Nhiệm vụ", "cgreen" },
			{ "top", "Loa", "orange" }, { "cast", "Truyền tin", "red" } };

	/** The texts of the emoticon codes "#00".."#22" (the faces face00..face22 of the chat screens). */
	private static final String[] EMOTICONS = { ":)", ":D", ":(", ";)", ":P", ":O", "^_^", "-_-", "T_T", ":*", "8)",
			":|", "o_O", "^o^", "=))", ":-s", "x_x", "(y)", "(n)", "zZz", "@_@", ":3", "=.=" };

	/** The logs by channel: Vectors of String[]{pname, txt, pid}, oldest first. */
	private final Hashtable logs = new Hashtable();

	// ---- the chat over the map

	/** Ticks (100 ms) a line stays in the box; lines the box holds; ticks its frame flashes after a new line. */
	static final int LINE_TICKS = 80, BOX_LINES = 3, FLASH_TICKS = 6;

	/** Ticks a broadcast stays in the band; pixels it moves in from the right per tick. */
	static final int BROADCAST_TICKS = 60, SLIDE = 24;

	/** The box's lines (rich text), oldest first, and the ticks each has left (int[1]). */
	final Vector lines = new Vector();
	private final Vector lineTicks = new Vector();

	/** Ticks the box's frame still flashes. */
	private int flash;

	/** Broadcasts waiting for the band; the one shown (null: none), its ticks left and its left edge. */
	private final Vector broadcasts = new Vector();
	String broadcast;
	private int broadcastTicks;
	private int broadcastX;

	/** Draws the rich text of the lines. */
	private final TextBox2 view = new TextBox2();

	public ChatSettings() {
	}

	/** "chtag": the name of the channel a message goes to; "cltag": of the channel the log shows. */
	public Object getProperty(String key) {
		if ("chtag".equals(key)) {
			return channelName(mode);
		}
		if ("cltag".equals(key)) {
			return channelName(channel);
		}
		return super.getProperty(key);
	}

	/**
	 * Adds a line to the chat over the map; kind 1 = a received line. A broadcast (top, cast, systm)
	 * waits for the band, any other line goes into the box as a line of its own (the own private
	 * line's echo comes without its "<br/>"), whose oldest line leaves when it is full.
	 */
	public void appendMessage(String channel, String html, byte kind) {
		if ("top".equals(channel) || "cast".equals(channel) || "systm".equals(channel)) {
			broadcasts.addElement(html);
			return;
		}
		lines.addElement(html.endsWith("<br/>") ? html : html + "<br/>");
		lineTicks.addElement(new int[] { LINE_TICKS });
		if (lines.size() > BOX_LINES) {
			lines.removeElementAt(0);
			lineTicks.removeElementAt(0);
		}
		flash = FLASH_TICKS;
	}

	/**
	 * Records a link (id, kind "pet"/item, name, colour) in history and returns the "[key]" text that
	 * stands for it: the key is the name, the text sent in its place the name in the colour. A link
	 * that does not fit after the text typed so far gives "" and is not recorded.
	 */
	public String formatLink(int id, String kind, String name, String color, String text) {
		String link = "[" + name + "]";
		if (!fitsLength(text.length(), link.length())) {
			return "";
		}
		history.addElement(new String[] { kind + ":" + id, name, DateFormatter.wrapTag(link, "sp", new String[] { "ct", color }) });
		return link;
	}

	/** Makes the target the newest recent contact; the list keeps the five the screen shows. */
	public void addRecentContact(String target) {
		recent.removeElement(target);
		recent.insertElementAt(target, 0);
		if (recent.size() > 5) {
			recent.setSize(5);
		}
	}

	/** Reports a change of a tab title ("chtag", "cltag") to the bound screen. */
	public void refreshTab(String key) {
		fireChanged(key);
	}

	/** Stores a log row (sender, text, sender's role id) of the channel; the oldest row leaves a full log. */
	public static void postMessage(String channel, String sender, String html, String pid) {
		Vector log = (Vector) loadLog(channel);
		log.addElement(new String[] { sender, html, pid });
		if (log.size() > LOG_ROWS) {
			log.removeElementAt(0);
		}
	}

	/** The stored log of the channel (the chat state's, so a character loaded anew starts without one). */
	public static Object loadLog(String channel) {
		Vector log = (Vector) instance.logs.get(channel);
		if (log == null) {
			log = new Vector();
			instance.logs.put(channel, log);
		}
		return log;
	}

	/** Log rows as String[]{pname, txt, pid}. */
	public static Object[] toRows(Object log) {
		Object[] rows = new Object[((Vector) log).size()];
		((Vector) log).copyInto(rows);
		return rows;
	}

	/** The text to send with forbidden parts removed (the marks of rich text, "<" and ">"), trimmed; "" when nothing is left. */
	public static String sanitize(String text) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != '<' && c != '>') {
				b.append(c);
			}
		}
		return b.toString().trim();
	}

	/** Whether a text of that length still takes an addition of addLength (MAX_LENGTH in all). */
	public static boolean fitsLength(int length, int addLength) {
		return length + addLength <= MAX_LENGTH;
	}

	/** The rich-text prefix (channel tag) of a line of the channel: its name in brackets, in its colour. */
	public static String prefixFor(String channel) {
		String[] c = find(channel);
		return DateFormatter.wrapTag("[" + (c == null ? channel : c[1]) + "]", "sp", new String[] { "ct", c == null ? "white" : c[2] }) + " ";
	}

	/** The sender as shown in a line of the channel ("" for a line without one, e.g. of the system). */
	public static String formatSender(String sender, String channel) {
		if (sender == null || sender.length() == 0) {
			return "";
		}
		return "prvte".equals(channel) ? sender + " nói với bạn: " : sender + ": ";
	}

	/** The recipient as shown in the echo of a private message. */
	public static String formatTarget(String target) {
		return "Bạn nói với " + target + ": ";
	}

	/** The text of an emoticon code "#NN", or null. */
	public static String lookupEmoticon(String code) {
		if (code.length() != 3 || code.charAt(0) != '#' || !Character.isDigit(code.charAt(1)) || !Character.isDigit(code.charAt(2))) {
			return null;
		}
		int n = Integer.parseInt(code.substring(1));
		return n < EMOTICONS.length ? EMOTICONS[n] : null;
	}

	/** The name of the channel a tab shows. */
	static String channelName(String channel) {
		String[] c = find(channel);
		return c == null ? channel : c[1];
	}

	/** The CHANNELS entry of the tag, or null. */
	private static String[] find(String channel) {
		for (int i = 0; i < CHANNELS.length; i++) {
			if (CHANNELS[i][0].equals(channel)) {
				return CHANNELS[i];
			}
		}
		return null;
	}

	// ---- the chat over the map (RiskScene.renderMapLayers, its timer 257)

	/** The band of the broadcasts: its ground, while one shows. */
	public void paintBackground(Painter painter) {
		if (broadcast != null) {
			painter.setColor(0x402810);
			painter.fillRect(0, bandTop(), RiskScene.viewWidth, lineHeight(painter) + 2 * Widget.PAD);
		}
	}

	/** The box of the latest lines: its ground and frame (the frame flashes a moment after a new line). */
	public void paintMiddle(Painter painter) {
		if (lines.isEmpty()) {
			return;
		}
		int h = boxHeight(painter);
		int top = RiskScene.viewHeight - Widget.PAD - h;
		painter.setColor(0x101820);
		painter.fillRect(Widget.PAD, top, boxWidth(), h);
		painter.setColor(flash > 0 && (flash & 2) != 0 ? 0xFFE040 : 0x607080);
		painter.drawRect(Widget.PAD, top, boxWidth() - 1, h - 1);
	}

	/** The box's lines, the newest at its bottom. */
	public void paintForeground(Painter painter) {
		if (lines.isEmpty()) {
			return;
		}
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) {
			text.append(lines.elementAt(i));
		}
		String s = text.toString();
		view.setText(s.endsWith("<br/>") ? s.substring(0, s.length() - 5) : s);
		int h = boxHeight(painter);
		int top = RiskScene.viewHeight - Widget.PAD - h;
		int textHeight = view.preferredHeight(boxWidth());
		view.setBounds(Widget.PAD, top + h - textHeight, boxWidth(), textHeight);
		painter.canvas.save();
		painter.canvas.clipRect(Widget.PAD, top, Widget.PAD + boxWidth(), top + h);
		view.paint(painter);
		painter.canvas.restore();
	}

	/** The broadcast shown, coming in from the right of the band. */
	public void paintOverlay(Painter painter) {
		if (broadcast == null) {
			return;
		}
		int h = lineHeight(painter) + 2 * Widget.PAD;
		view.setText(broadcast);
		view.setBounds(broadcastX, bandTop(), RiskScene.viewWidth - 2 * Widget.PAD, h);
		painter.canvas.save();
		painter.canvas.clipRect(0, bandTop(), RiskScene.viewWidth, bandTop() + h);
		view.paint(painter);
		painter.canvas.restore();
	}

	/** The box's lines age; a line whose time is up leaves. */
	public void advance() {
		for (int i = lines.size() - 1; i >= 0; i--) {
			if (--((int[]) lineTicks.elementAt(i))[0] <= 0) {
				lines.removeElementAt(i);
				lineTicks.removeElementAt(i);
			}
		}
	}

	/** The flash of the box's frame after a new line runs down. */
	public void advanceAnim() {
		if (flash > 0) {
			flash--;
		}
	}

	/** The broadcast's time runs down; when it is up (or none shows) the next waiting one takes the band, at its right end. */
	public void advanceTimer() {
		if (broadcast != null && --broadcastTicks > 0) {
			return;
		}
		broadcast = broadcasts.isEmpty() ? null : (String) broadcasts.elementAt(0);
		if (broadcast != null) {
			broadcasts.removeElementAt(0);
			broadcastTicks = BROADCAST_TICKS;
			broadcastX = RiskScene.viewWidth;
		}
	}

	/** The broadcast moves in from the right until its left edge reaches the band's. */
	public void advanceMotion() {
		broadcastX = Math.max(Widget.PAD, broadcastX - SLIDE);
	}

	/** Top of the band: a quarter down the map, below its corner panels. */
	private static int bandTop() {
		return RiskScene.viewHeight / 4;
	}

	/** The box is three fifths of the map's width. */
	private static int boxWidth() {
		return RiskScene.viewWidth * 3 / 5;
	}

	private int boxHeight(Painter painter) {
		return BOX_LINES * lineHeight(painter) + 2 * Widget.PAD;
	}

	/** A line of rich text: the font's height and TextBox2's spacing. */
	private static int lineHeight(Painter painter) {
		return painter.getFont().getHeight() + 2;
	}
}

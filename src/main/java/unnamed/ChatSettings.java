package unnamed;

import java.util.Vector;

/**
 * Chat state and the data of the chat screens (talk, rpri, clog, rata; keys "mesc" = input text,
 * "cont" = recipient): send mode, shown log channel, link history, recent private contacts and
 * the channels switched off. Channels: world, map, factn, group, prvte, systm; "chall" = all.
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

	public ChatSettings() {
	}

	/** Adds a line to the on-map chat of the channel; kind 1 = a received line. */
	public void appendMessage(String channel, String html, byte kind) {
		throw new UnsupportedOperationException("pending: chat");
	}

	/** Records a link (id, kind "pet"/item, name, colour) in history and returns the "[key]" text that stands for it. */
	public String formatLink(int id, String kind, String name, String color, String text) {
		throw new UnsupportedOperationException("pending: chat");
	}

	/** Makes the target the newest recent contact; the list keeps the five the screen shows. */
	public void markRead(String target) {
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

	/** Stores a log row (sender, text, sender's role id) of the channel. */
	public static void postMessage(String channel, String sender, String html, String pid) {
		throw new UnsupportedOperationException("pending: chat");
	}

	/** The stored log of the channel. */
	public static Object loadLog(String channel) {
		throw new UnsupportedOperationException("pending: chat");
	}

	/** Log rows as String[]{pname, txt, pid}. */
	public static Object[] toRows(Object log) {
		throw new UnsupportedOperationException("pending: chat");
	}

	/** The text to send with forbidden parts removed; "" when nothing is left. */
	public static String sanitize(String text) {
		throw new UnsupportedOperationException("pending: chat");
	}

	/** Whether a text of that length still takes an addition of addLength. */
	public static boolean fitsLength(int length, int addLength) {
		throw new UnsupportedOperationException("pending: chat");
	}

	/** The rich-text prefix (channel tag) of a line of the channel. */
	public static String prefixFor(String channel) {
		throw new UnsupportedOperationException("pending: chat");
	}

	/** The sender as shown in a line of the channel. */
	public static String formatSender(String sender, String channel) {
		throw new UnsupportedOperationException("pending: chat");
	}

	/** The recipient as shown in the echo of a private message. */
	public static String formatTarget(String target) {
		throw new UnsupportedOperationException("pending: chat");
	}

	/** The text of an emoticon code "#NN", or null. */
	public static String lookupEmoticon(String code) {
		throw new UnsupportedOperationException("pending: chat");
	}
}

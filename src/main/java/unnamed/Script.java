package unnamed;

import java.util.Vector;

/**
 * The script VM: runs a client script (NPC talk and menu entries, item use, task steps, server
 * scripts) for its owner record; the actions it performs go to its target (a ScriptHost).
 * <p>
 * Format (the text the server sends): one action call a line; ';' also ends a call; blank lines
 * are skipped, and a '#' where a call would start makes the rest of its line a comment.
 * <pre>
 * name(arg, arg, ...)          performs the action name with the arguments ("name" alone: none)
 * value: name(arg, ...)        performs it only when the last value an action returned is value
 * </pre>
 * An argument is an integer (-5, 300), passed as an Integer, or "text" in double quotes, passed as
 * a String (\" and \\ in it stand for " and \). The "value:" lines test (as text) the last value
 * an action returned; an action that returns nothing (null) and a skipped line leave it as it is.
 * The actions are the host's (Entity.onAction); "say(taker, message, anim, "cmd=label|cmd=label")"
 * returns the cmd of the option the player chose ("" without options):
 * <pre>
 * say("", "Ngươi cần gì?", "", "shop=Mua đồ|bye=Tạm biệt")
 * shop: go("shop")
 * bye: sendpt(3, 6, 42)
 * bye: say("Hẹn gặp lại.")
 * </pre>
 * Started with setBlocking(false), the script runs on a thread of its own; each action runs while
 * the game thread waits (in an event posted to it), so the actions use the windows as the game
 * thread does. An action that waits for the player (run(), in "say" and "guide") lets the game
 * thread go on until proceed() brings the reply.
 */
public class Script {
	private final String name;
	private final String source;
	private final Record owner;
	private ScriptHost target;
	/** Whether the actions run while the game thread waits for them (the script's own thread). */
	private boolean holds;
	/** Set while the game thread waits in park(). */
	private boolean parked;
	/** Set by proceed(): the reply run() waits for came. */
	private boolean replied;

	public Script(String name, String source, Record owner) {
		this.name = name;
		this.source = source;
		this.owner = owner;
	}

	/** The record the script belongs to (an Entity, item, slot or task). */
	public Record getData() {
		return owner;
	}

	/** Where the script's actions go; null detaches it (a running script stops before its next action). */
	public void setTarget(ScriptHost target) {
		this.target = target;
	}

	/** The host the actions go to, or null. */
	public ScriptHost getTarget() {
		return target;
	}

	/**
	 * Starts the script from its first line. Not blocking: on a thread of its own, and the call
	 * returns at once. Blocking: the calling thread runs it to its end (and waits in run(), so it
	 * must not be the game thread if the script waits for the player).
	 */
	public void setBlocking(boolean blocking) {
		if (blocking) {
			holds = false;
			execute();
			return;
		}
		holds = GameCanvas.instance != null;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				execute();
			}
		}, "script " + name);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Called by an action on the script's thread: waits until proceed() brings the player's reply
	 * (the game thread runs meanwhile), then takes the game thread again for the rest of the action.
	 */
	public void run() {
		synchronized (this) {
			replied = false;
			if (holds) {
				release();
			}
			while (!replied) {
				pause();
			}
		}
		if (holds) {
			hold();
		}
	}

	/** The reply came (the host's result holds it): the script waiting in run() goes on. */
	public synchronized void proceed() {
		replied = true;
		notifyAll();
	}

	/** Performs the lines in order until the end or until the script is detached. */
	private void execute() {
		try {
			Vector steps = parse(source);
			Object value = null;
			for (int i = 0; i < steps.size(); i++) {
				Object[] step = (Object[]) steps.elementAt(i);
				String guard = (String) step[0];
				if (guard != null && (value == null || !guard.equals(value.toString()))) {
					continue;
				}
				ScriptHost host = target;
				if (host == null) {
					return;
				}
				Object result = perform(host, (String) step[1], (Object[]) step[2]);
				if (result != null) {
					value = result;
				}
			}
		} catch (RuntimeException e) {
			Logger.error("Script " + name, e);
		}
	}

	/** One action, while the game thread waits if the script holds it. */
	private Object perform(ScriptHost host, String action, Object[] args) {
		if (!holds) {
			return host.onAction(this, action, args);
		}
		hold();
		try {
			return host.onAction(this, action, args);
		} finally {
			release();
		}
	}

	/** Has the game thread wait in park() (an event posted to it) and returns once it does. */
	private synchronized void hold() {
		Game.post(new Runnable() {
			public void run() {
				park();
			}
		});
		while (!parked) {
			pause();
		}
	}

	/** On the game thread: waits until the script releases it. */
	private synchronized void park() {
		parked = true;
		notifyAll();
		while (parked) {
			pause();
		}
	}

	/** Lets the game thread go on. */
	private synchronized void release() {
		parked = false;
		notifyAll();
	}

	/** Waits for a notify on this script (a caller holds its lock). */
	private void pause() {
		try {
			wait();
		} catch (InterruptedException e) {
			// the condition is tested again
		}
	}

	/** The calls of the text in order: each {guard or null, action name, Object[] arguments}. */
	private Vector parse(String text) {
		Vector steps = new Vector();
		int n = text.length();
		int i = 0;
		while (i < n) {
			char c = text.charAt(i);
			if (c <= ' ' || c == ';') {
				i++;
				continue;
			}
			if (c == '#') {
				while (i < n && text.charAt(i) != '\n') {
					i++;
				}
				continue;
			}
			int start = i;
			while (i < n && "(;\n".indexOf(text.charAt(i)) < 0) {
				i++;
			}
			String head = text.substring(start, i).trim();
			String guard = null;
			int colon = head.indexOf(':');
			if (colon >= 0) {
				guard = head.substring(0, colon).trim();
				head = head.substring(colon + 1).trim();
			}
			if (head.length() == 0) {
				throw new IllegalArgumentException("script " + name + ": no action name at " + start);
			}
			Vector args = new Vector();
			if (i < n && text.charAt(i) == '(') {
				i = parseArgs(text, i + 1, args);
			}
			Object[] array = new Object[args.size()];
			args.copyInto(array);
			steps.addElement(new Object[] { guard, head, array });
		}
		return steps;
	}

	/** Reads the arguments after '(' at i into args; returns the index after the ')'. */
	private int parseArgs(String text, int i, Vector args) {
		int n = text.length();
		while (true) {
			while (i < n && text.charAt(i) <= ' ') {
				i++;
			}
			if (i < n && text.charAt(i) == ')' && args.isEmpty()) {
				return i + 1;
			}
			if (i < n && text.charAt(i) == '"') {
				StringBuffer sb = new StringBuffer();
				for (i++; i < n && text.charAt(i) != '"'; i++) {
					if (text.charAt(i) == '\\' && i + 1 < n) {
						i++;
					}
					sb.append(text.charAt(i));
				}
				if (i >= n) {
					throw new IllegalArgumentException("script " + name + ": unclosed text");
				}
				i++;
				args.addElement(sb.toString());
			} else {
				int start = i;
				while (i < n && text.charAt(i) != ',' && text.charAt(i) != ')') {
					i++;
				}
				args.addElement(Integer.valueOf(text.substring(start, i).trim()));
			}
			while (i < n && text.charAt(i) <= ' ') {
				i++;
			}
			if (i < n && text.charAt(i) == ')') {
				return i + 1;
			}
			if (i >= n || text.charAt(i) != ',') {
				throw new IllegalArgumentException("script " + name + ": ',' or ')' expected at " + i);
			}
			i++;
		}
	}
}

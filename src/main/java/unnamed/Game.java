package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import com.ea.product.MainMIDlet;

/**
 * Static facade of the UI: runs commands, knows the windows on screen and the text table.
 */
public class Game {

	private static final Game instance = new Game();

	private static final GameEngine engine = new GameEngine();

	/** Text table read by getText/formatString: key -> text; filled with the screen definitions. */
	static final Hashtable texts = new Hashtable();

	public static Game getInstance() {
		return instance;
	}

	public static GameEngine getEngine() {
		return engine;
	}

	/**
	 * Requests a repaint of the windows on screen.
	 */
	public void refresh() {
		throw new UnsupportedOperationException("pending: ui");
	}

	/**
	 * Runs a command: names starting with '!' move between windows ("!back" closes the top one);
	 * any other goes to each registered CommandHandler in turn until one takes it.
	 */
	public static void dispatch(Command c) {
		if (c.name.startsWith("!")) {
			throw new UnsupportedOperationException("pending: ui");
		}
		Vector handlers = MainMIDlet.commandHandlers;
		for (int i = 0; i < handlers.size(); i++) {
			if (((CommandHandler) handlers.elementAt(i)).handleCommand(c.name, c.args))
				return;
		}
		Logger.warn("command not handled: " + c.name);
	}

	/**
	 * Parses "name" or "name(a,b,...)". The argument "this" is the widget ctx; other arguments
	 * are strings. References into widgets or data ("this.x", "#key.x") are the UI's.
	 */
	public static Command parseCommand(String text, Widget ctx) {
		text = text.trim();
		int open = text.indexOf('(');
		if (open < 0 || !text.endsWith(")"))
			return new Command(text);
		String body = text.substring(open + 1, text.length() - 1);
		Vector args = new Vector();
		if (body.length() > 0) {
			int start = 0;
			while (true) {
				int comma = body.indexOf(',', start);
				String arg = (comma < 0 ? body.substring(start) : body.substring(start, comma)).trim();
				if ("this".equals(arg)) {
					args.addElement(ctx);
				} else if (arg.startsWith("this.") || arg.startsWith("#")) {
					throw new UnsupportedOperationException("pending: ui");
				} else {
					args.addElement(arg);
				}
				if (comma < 0)
					break;
				start = comma + 1;
			}
		}
		Object[] array = new Object[args.size()];
		args.copyInto(array);
		return new Command(text.substring(0, open).trim(), array);
	}

	/**
	 * The top-most window, dialogs and menus included.
	 */
	public static <T extends Widget> T getCurrentScreen() {
		throw new UnsupportedOperationException("pending: ui");
	}

	/**
	 * The top dialog (the input dialogs: "gname", "mcnum", "mcdj", "txt").
	 */
	public static <T extends Widget> T getDialog() {
		throw new UnsupportedOperationException("pending: ui");
	}

	/**
	 * The screen under the dialogs and menus.
	 */
	public static Menu2 getMainScreen() {
		throw new UnsupportedOperationException("pending: ui");
	}

	public static Widget getFocusWidget() {
		throw new UnsupportedOperationException("pending: ui");
	}

	/**
	 * The root of the window tree.
	 */
	public static Widget getRoot() {
		throw new UnsupportedOperationException("pending: ui");
	}

	/**
	 * Builds the widget defined under key (a template such as "btalkr") without showing it.
	 */
	public static Widget loadWidget(String key) {
		throw new UnsupportedOperationException("pending: ui");
	}

	/**
	 * The row template defined under key, for ItemList.add(row, template).
	 */
	public static Widget getTemplate(String key) {
		throw new UnsupportedOperationException("pending: ui");
	}

	/**
	 * The container widget that holds node.
	 */
	public static Container findContainer(Object node) {
		throw new UnsupportedOperationException("pending: ui");
	}

	/**
	 * Reads the screen definitions (and their texts) from the named resource.
	 */
	public static void loadControls(String name) {
		throw new UnsupportedOperationException("pending: ui");
	}

	/**
	 * Rebuilds the open screens from freshly loaded definitions.
	 */
	public static void reloadControls() {
		throw new UnsupportedOperationException("pending: ui");
	}

	/**
	 * The text under key; a key that the table lacks is its own text.
	 */
	public static String getText(String key) {
		String text = (String) texts.get(key);
		return text == null ? key : text;
	}

	/**
	 * The text under key with {0}, {1}, ... replaced by args.
	 */
	public static String formatString(String key, String[] args) {
		String text = getText(key);
		StringBuffer out = new StringBuffer();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			int close = c == '{' ? text.indexOf('}', i) : -1;
			if (close > i + 1) {
				try {
					int n = Integer.parseInt(text.substring(i + 1, close));
					if (args != null && n >= 0 && n < args.length) {
						out.append(args[n]);
						i = close + 1;
						continue;
					}
				} catch (NumberFormatException e) {
					// not a placeholder: copied as it is
				}
			}
			out.append(c);
			i++;
		}
		return out.toString();
	}

	// Names other files call (same members)

	/** GameController's name for {@link #formatString}. */
	public static String format(String key, String[] args) {
		return formatString(key, args);
	}

	/** GameController's name for {@link #getFocusWidget}. */
	public static Widget getFocused() {
		return getFocusWidget();
	}
}

package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import com.ea.engine.core.EaMIDlet;
import com.ea.engine.core.ScreenHandler;
import com.ea.product.MainMIDlet;

/**
 * Static facade of the UI: runs commands, knows the windows on screen and the text table.
 */
public class Game implements ScreenHandler {

	/**
	 * Window layers, bottom to top: full screens, popup menus, popups, dialogs (openDialog), the
	 * number box, message boxes. The close statements (closeMenu, closePopup, closeDialog,
	 * closeInput) each close one layer; a message box closes only by its buttons, "close" or close().
	 */
	public static final int SCREEN = 0;
	public static final int MENU = 1;
	public static final int POPUP = 2;
	public static final int DIALOG = 3;
	public static final int INPUT = 4;
	public static final int ALERT = 5;

	private static final String[] LAYERS = { "screen", "menu", "popup", "dialog", "input", "alert" };

	/** The display's windows are the children of root, bottom to top. */
	private static final Root root = new Root();

	/** Size of the canvas the windows are laid out in (the last painted frame's). */
	static int screenWidth = 480;
	static int screenHeight = 800;

	/** While above 0, input is ignored (MainMIDlet.lock/unlock). */
	static int locks;

	/** The widget a pointer press went down on; the release taps it. */
	private static Widget pressed;

	/** The list (or window) a drag scrolls, and the pointer's last y. */
	private static Widget dragged;
	/** The canvas widget a press went to: its drags and release go there too. */
	private static Widget canvasPressed;
	private static int dragY;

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
		synchronized (root) {
			root.layoutChildren();
		}
	}

	/**
	 * Runs a command: "!back" closes the top window, "!exit" ends the MIDlet; any other goes to each
	 * registered CommandHandler in turn until one takes it, then to MainMIDlet.handleCommonCommand;
	 * "go(key)" that no one takes opens the screen key.
	 */
	public static void dispatch(Command c) {
		if ("!back".equals(c.name)) {
			back();
			return;
		}
		if ("!exit".equals(c.name)) {
			EaMIDlet.getInstance().exit();
			return;
		}
		Vector handlers = MainMIDlet.commandHandlers;
		for (int i = 0; i < handlers.size(); i++) {
			if (((CommandHandler) handlers.elementAt(i)).handleCommand(c.name, c.args))
				return;
		}
		if (MainMIDlet.handleCommonCommand(c.name, c.args))
			return;
		if ("go".equals(c.name) && c.args.length > 0 && Controls.has(String.valueOf(c.args[0]))) {
			MainMIDlet.openScreen(String.valueOf(c.args[0]), null);
			return;
		}
		Logger.warn("command not handled: " + c.name);
	}

	/**
	 * Parses "name" or "name(a,b,...)". The argument "this" is the widget ctx, "@this" its data model
	 * (the nearest up its parents), "this.f" the field f
	 * of ctx's data, "#key" the text of the widget key on ctx's window, "#key.f" the field f of that
	 * widget's data; the field "datapd" is the data model itself ("this.datapd" = "@this"), the field
	 * "focus" the data of its focused child, else of its first ("#list.focus": the chosen row, null
	 * when there is none), the field "this" the widget itself ("#list.this"); other arguments are strings.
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
				} else if ("@this".equals(arg)) {
					args.addElement(ctx == null ? null : ctx.findData());
				} else if (arg.startsWith("this.") || arg.startsWith("#")) {
					args.addElement(reference(arg, ctx));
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

	/** The value a "this.f", "#key" or "#key.f" argument refers to ("datapd": the data model, "focus": the focused child's, "this": the widget), or null when there is none. */
	private static Object reference(String arg, Widget ctx) {
		Widget w = ctx;
		String field = null;
		if (arg.startsWith("this.")) {
			field = arg.substring(5);
		} else {
			int dot = arg.indexOf('.');
			String key = dot < 0 ? arg.substring(1) : arg.substring(1, dot);
			field = dot < 0 ? null : arg.substring(dot + 1);
			Widget window = ctx == null ? null : ctx.getWindow();
			w = window == null ? null : (key.equals(window.name) ? window : window.getChild(key));
			if (w == null) {
				w = root.getChild(key);
			}
		}
		if (w == null) {
			return null;
		}
		if ("datapd".equals(field)) {
			return w.findData();
		}
		if ("this".equals(field)) {
			return w;
		}
		if ("focus".equals(field)) {
			Widget f = w.getFocused() != null ? w.getFocused() : w.getFirst();
			return f == null ? null : f.getData();
		}
		return field == null ? w.getText() : w.lookup(field);
	}

	/**
	 * The top-most window, dialogs and menus included.
	 */
	public static <T extends Widget> T getCurrentScreen() {
		return (T) root.getLast();
	}

	/**
	 * The top dialog (the input dialogs: "gname", "mcnum", "mcdj", "txt"): the top window above
	 * the screens that is no popup menu and no message box, or null.
	 */
	public static <T extends Widget> T getDialog() {
		for (Widget w = root.getLast(); w != null; w = root.before(w)) {
			if (w.layer >= POPUP && w.layer != ALERT) {
				return (T) w;
			}
		}
		return null;
	}

	/**
	 * The screen under the dialogs and menus.
	 */
	public static Menu2 getMainScreen() {
		for (Widget w = root.getLast(); w != null; w = root.before(w)) {
			if (w.layer == SCREEN && w instanceof Menu2) {
				return (Menu2) w;
			}
		}
		return null;
	}

	/**
	 * The window that takes the input: the top one when it is in the input layer (the number box,
	 * the choice lists of NpcFrameTask), else null.
	 */
	public static Widget getInputWindow() {
		Widget w = root.getLast();
		return w != null && w.layer == INPUT ? w : null;
	}

	/** The focused widget of the top window (the end of its focus chain), or null. */
	public static Widget getFocusWidget() {
		Widget w = root.getLast();
		while (w != null && w.getFocused() != null) {
			w = w.getFocused();
		}
		return w;
	}

	/**
	 * The root of the window tree: its children are the windows on the display.
	 */
	public static Widget getRoot() {
		return root;
	}

	/**
	 * Builds the widget defined under key (a template such as "btalkr", or a row template for
	 * ItemList.add(row, template)) without showing it.
	 */
	public static Widget loadWidget(String key) {
		return Controls.build(key, null);
	}

	/**
	 * The container widget that holds node: the nearest Container up its parent chain, or null.
	 */
	public static Container findContainer(Object node) {
		for (Widget w = node instanceof Widget ? ((Widget) node).parent : null; w != null; w = w.parent) {
			if (w instanceof Container) {
				return (Container) w;
			}
		}
		return null;
	}

	/**
	 * Reads the screen definitions (and their texts) from the named resource (format: {@link Controls}).
	 */
	public static void loadControls(String name) {
		byte[] data = ImageLoader.instance.loadPack(name);
		if (data == null) {
			Logger.warn("no screen definitions: " + name);
			return;
		}
		Controls.read(data);
	}

	/**
	 * Rebuilds the open windows from freshly loaded definitions; each keeps its data and layer.
	 */
	public static void reloadControls() {
		synchronized (root) {
			for (Widget w = root.getFirst(); w != null; ) {
				Widget next = w.nextSibling;
				if (w.def != null && Controls.has(w.name)) {
					Widget fresh = Controls.build(w.name, w.getClass());
					fresh.setData(w.getData());
					fresh.layer = w.layer;
					root.replace(w, fresh);
				}
				w = next;
			}
			root.layoutChildren();
		}
	}

	// ---- the windows on the display

	/** The layer a window opens in: the given one, else its definition's "layer", else menu for a Menu, screen otherwise. */
	static int layerOf(Widget w, int layer) {
		if (layer >= 0) {
			return layer;
		}
		String name = w.getOption("layer");
		for (int i = 0; name != null && i < LAYERS.length; i++) {
			if (LAYERS[i].equals(name)) {
				return i;
			}
		}
		return w instanceof Menu ? MENU : SCREEN;
	}

	/**
	 * Puts the window on top of the display, shown (a window shown already moves to the top). A sub-screen
	 * of a screen (a menu of its definition) goes back into it when it is closed.
	 */
	public static void show(Widget w, int layer) {
		synchronized (root) {
			if (w.parent != null && w.parent != root) {
				w.home = w.parent;
				w.parent.removeChild(w);
			}
			root.removeChild(w);
			w.visible = true;
			w.layer = layerOf(w, layer);
			root.append(w);
			root.place(w);
		}
		attach();
	}

	/** A window on the display that was taken from that screen (a sub-screen it shows), or a widget in it, by key; or null. */
	static Widget shownFrom(Widget home, String key) {
		synchronized (root) {
			for (Widget w = root.getFirst(); w != null; w = w.nextSibling) {
				Widget found = w.home != home ? null : key.equals(w.name) ? w : w.getChild(key);
				if (found != null) {
					return found;
				}
			}
			return null;
		}
	}

	/** Takes the window off the display; false when it is not on it. */
	public static boolean close(Widget w) {
		synchronized (root) {
			if (w == null || w.parent != root) {
				return false;
			}
			root.removeChild(w);
			w.layer = -1;
			if (w.home != null) {
				w.home.append(w);
				w.home = null;
			}
			return true;
		}
	}

	/** Closes every window of that layer. */
	public static void closeLayer(int layer) {
		synchronized (root) {
			for (Widget w = root.getFirst(); w != null; ) {
				Widget next = w.nextSibling;
				if (w.layer == layer) {
					close(w);
				}
				w = next;
			}
		}
	}

	/** Closes all windows. */
	public static void clear() {
		synchronized (root) {
			while (root.getFirst() != null) {
				close(root.getFirst());
			}
		}
	}

	/** "!back": closes the top window; the last screen stays. */
	static void back() {
		synchronized (root) {
			Widget top = root.getLast();
			if (top != null && (top.layer != SCREEN || root.before(top) != null)) {
				close(top);
			}
		}
	}

	/**
	 * The open window with that key (top-most first), else a sub-screen (a Menu2: page, panel) of
	 * that key inside an open window, or null. Buttons and fields are not screens.
	 */
	public static Widget find(String key) {
		synchronized (root) {
			for (Widget w = root.getLast(); w != null; w = root.before(w)) {
				if (key.equals(w.name)) {
					return w;
				}
			}
			Widget inner = root.getChild(key);
			return inner instanceof Menu2 ? inner : null;
		}
	}

	/**
	 * Builds the screen key (as type if not null) on data and shows it in the layer (-1: its own);
	 * an open window of the same key is closed first. Null when there is no such definition.
	 */
	public static Widget open(String key, Attributes data, int layer, Class type) {
		Widget w = Controls.build(key, type);
		if (w == null) {
			return null;
		}
		if (data != null) {
			w.setData(data);
		}
		synchronized (root) {
			for (Widget o = root.getFirst(); o != null; ) {
				Widget next = o.nextSibling;
				if (key.equals(o.name)) {
					close(o);
				}
				o = next;
			}
			show(w, layer);
		}
		return w;
	}

	/** Builds the screen key on data without showing it; null when there is no such definition. */
	public static Widget load(String key, Attributes data) {
		Widget w = Controls.build(key, null);
		if (w != null && data != null) {
			w.setData(data);
		}
		return w;
	}

	/**
	 * The message box key ("alert", "salert"): its TextBox2 "text" shows the text, a button per
	 * label runs the command beside it after the box closes ("close" only closes it).
	 */
	public static Menu prompt(String key, String text, String[] labels, String[] commands) {
		Menu box = (Menu) Controls.build(key, Menu.class);
		Widget textBox = box.getChild("text");
		if (textBox != null) {
			textBox.setText(text);
		}
		Widget bar = box.getChild("btns");
		if (bar == null) {
			bar = box;
		}
		for (int i = 0; labels != null && i < labels.length; i++) {
			Widget b = new DialogButton();
			b.name = "b" + i;
			b.setText(labels[i]);
			b.setAction(commands != null && i < commands.length ? commands[i] : "close");
			bar.append(b);
		}
		box.setCancelable(false);
		return box;
	}

	/** A button of a message box: closes its box, then runs its command unless it is "close". */
	static final class DialogButton extends BattleWidget {
		public void activate() {
			Game.close(getWindow());
			if (action != null && !"close".equals(action)) {
				dispatch(parseCommand(action, this));
			}
		}
	}

	/**
	 * The number box ("input"): its title the title, else the hint, else its own; its field "num"
	 * showing value (the default); value and max (the most it takes) in its data.
	 */
	public static Widget numberInput(String title, int value, int max, String hint) {
		Attributes range = new Attributes();
		range.put("value", Integer.valueOf(value));
		range.put("max", Integer.valueOf(max));
		range.put("hint", hint == null ? "" : hint);
		Widget box = open("input", range, INPUT, null);
		box.getChild("num").setText(String.valueOf(value));
		Widget label = box.getChild("title");
		if (label != null && (title != null && title.length() > 0 || hint != null)) {
			label.setText(title != null && title.length() > 0 ? title : hint);
		}
		return box;
	}

	/** The number typed in the box's field "num" (no number: the default); the callers check what they take. */
	public static int readNumber(Widget box) {
		Widget field = box.getChild("num");
		String s = field == null ? null : field.getText();
		try {
			return Integer.parseInt(s == null ? "" : s.trim());
		} catch (NumberFormatException e) {
			return box.getData().getInt("value");
		}
	}

	/** "close": closes the top window above the screens; false when there is none. */
	public static boolean closeTop() {
		synchronized (root) {
			Widget top = root.getLast();
			return top != null && top.layer > SCREEN && close(top);
		}
	}

	/** A notice that closes itself after ms milliseconds ("toast": TextBox2 "text"). */
	public static void toast(String text, int ms) {
		Widget box = open("toast", null, POPUP, null);
		if (box == null) {
			return;
		}
		Widget t = box.getChild("text");
		(t != null ? t : box).setText(text);
		box.layoutChildren();
		root.place(box);
		toasts.put(box, Long.valueOf(System.currentTimeMillis() + ms));
	}

	/** Open notices and when they end. */
	private static final java.util.Hashtable toasts = new java.util.Hashtable();

	/** Closes the notices whose time is up (each frame). */
	static void expireToasts() {
		long now = System.currentTimeMillis();
		for (java.util.Enumeration e = toasts.keys(); e.hasMoreElements(); ) {
			Widget box = (Widget) e.nextElement();
			if (((Long) toasts.get(box)).longValue() <= now || box.parent != root) {
				toasts.remove(box);
				close(box);
			}
		}
	}

	/** MainMIDlet.lock/unlock: while locked the windows take no input. */
	public static void lock(boolean on) {
		locks = on ? locks + 1 : Math.max(0, locks - 1);
	}

	/** The canvas paints and sends its input to the windows. */
	static void attach() {
		GameCanvas canvas = GameCanvas.instance;
		if (canvas != null && canvas != attachedTo) {
			canvas.setHandler(instance);
			attachedTo = canvas;
		}
	}

	/** The canvas the windows were last handed to. */
	private static GameCanvas attachedTo;

	/** Runs r on the game thread (in its next frame), or at once when there is no game canvas. */
	public static void post(final Runnable r) {
		GameCanvas canvas = GameCanvas.instance;
		if (canvas == null) {
			r.run();
			return;
		}
		canvas.postEvent(new Listener() {
			public boolean onTimer(int id) {
				r.run();
				return true;
			}

			public void stopTask(int id) {
			}

			public String getTaskName() {
				return "ui";
			}
		}, 0);
	}

	/** Paints the windows bottom to top; a size change lays them out again. */
	public void paint(int mode, Painter g, int width, int height) {
		synchronized (root) {
			if (width != screenWidth || height != screenHeight) {
				screenWidth = width;
				screenHeight = height;
				root.layoutChildren();
			}
			expireToasts();
			root.paint(g);
		}
	}

	/**
	 * Keys: FIRE taps the focused widget, UP/DOWN move the focus (scrolled into view), SOFT2 runs the
	 * window's "back" option or "!back". In a window with a canvas widget (the map) the directions
	 * and FIRE, pressed and released, go to its handler instead.
	 */
	public boolean onKey(int mode, byte type, int key) {
		Widget top = root.getLast();
		if (locks > 0 || top == null) {
			return false;
		}
		Widget canvas = key <= 16 ? canvasIn(top) : null;
		if (canvas != null) {
			canvas.handler.onKey(canvas.mode, type, key);
			return true;
		}
		if (type != 10) {
			return false;
		}
		if (key == 16) {
			Widget f = getFocusWidget();
			if (f != null && f != top) {
				tap(f);
			}
		} else if (key == 1 || key == 2) {
			Widget next = nextTappable(top, getFocusWidget(), key == 2);
			top.setFocus(next);
			next.scrollIntoView();
		} else if (key == 128 || key == 64) {
			String cmd = top.getOption(key == 128 ? "back" : "menu");
			if (cmd != null) {
				dispatch(parseCommand(cmd, top));
			} else if (key == 128) {
				back();
			}
		} else {
			return false;
		}
		return true;
	}

	/** The first shown widget of the window that a handler draws, or null. */
	private static Widget canvasIn(Widget w) {
		for (Widget c = w.getFirst(); c != null; c = c.nextSibling) {
			Widget found = !w.showsChild(c) ? null : c.handler != null ? c : canvasIn(c);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The tappable widget after (or before) from in the window, in tree order; from itself when there is none. */
	private static Widget nextTappable(Widget window, Widget from, boolean forward) {
		Vector all = new Vector();
		collectTappable(window, all);
		if (all.isEmpty()) {
			return from;
		}
		int i = all.indexOf(from);
		i = i < 0 ? 0 : (i + (forward ? 1 : all.size() - 1)) % all.size();
		return (Widget) all.elementAt(i);
	}

	private static void collectTappable(Widget w, Vector out) {
		for (Widget c = w.getFirst(); c != null; c = c.nextSibling) {
			if (w.showsChild(c)) {
				if (c.isTappable() && c.isEnabled()) {
					out.addElement(c);
				}
				collectTappable(c, out);
			}
		}
	}

	/**
	 * Pointer: the press picks the widget under it in the top window; the release on the same widget
	 * taps it. Where nothing tappable is, a canvas widget under it (its handler draws it: the map)
	 * gets the pointer, at its own coordinates. A drag scrolls the list under it, or a window taller
	 * than its box (a press in that window does not close it).
	 */
	public boolean onPointer(int mode, byte type, int x, int y) {
		if (locks > 0) {
			return false;
		}
		Widget top = root.getLast();
		if (top == null) {
			return false;
		}
		Widget canvas = type == 20 || canvasPressed == null ? null : canvasPressed;
		for (Widget w = canvas != null ? null : top.hit(x - top.x, y - top.y); w != null && canvas == null; w = w.parent) {
			if (w.handler != null) {
				canvas = w;
			}
		}
		if (canvas != null && tappableAt(top, x - top.x, y - top.y) == null) {
			canvasPressed = type == 21 || type == 23 ? null : canvas;
			return canvas.handler.onPointer(canvas.mode, type, x - canvas.getOriginX(), y - canvas.getOriginY());
		}
		if (type == 22) {
			if (dragged != null) {
				dragged.scrollBy(dragY - y);
				dragY = y;
				pressed = null;
			}
			return dragged != null;
		}
		Widget at = tappableAt(top, x - top.x, y - top.y);
		if (type == 20) {
			pressed = at;
			dragY = y;
			dragged = null;
			for (Widget w = top.hit(x - top.x, y - top.y); w != null && dragged == null; w = w.parent) {
				if (w instanceof ItemList || w.layer > SCREEN && w.contentHeight() > w.height) {
					dragged = w;
				}
			}
			if (at == null && dragged == null && top instanceof Menu && top.layer == MENU && ((Menu) top).cancelable) {
				close(top);
			}
		} else if (type == 21 || type == 23) {
			if (at != null && (at == pressed || type == 23)) {
				tap(at);
			}
			pressed = null;
		}
		return at != null;
	}

	private static Widget tappableAt(Widget window, int x, int y) {
		Widget w = window.hit(x, y);
		while (w != null && w != window && !(w.isTappable() && w.isEnabled())) {
			w = w.parent;
		}
		return w == window ? null : w;
	}

	/** Taps w as the user does: the focus moves to it, then it runs (a list row without a command runs the list's, "this" = the row). */
	public static void tap(Widget w) {
		Widget window = w.getWindow();
		if (window != null) {
			window.setFocus(w);
		}
		if (w.action == null && w.parent instanceof ItemList) {
			if (w.parent.action != null) {
				dispatch(parseCommand(w.parent.action, w));
			}
		} else {
			w.tap();
		}
	}

	/** The root of the display: lays each window out by its layer and draws popups on a panel. */
	static final class Root extends Widget {

		Root() {
			super("root");
		}

		Widget getLast() {
			return lastChild;
		}

		/** The window below w, or null. */
		Widget before(Widget w) {
			Widget prev = null;
			for (Widget c = firstChild; c != null && c != w; c = c.nextSibling) {
				prev = c;
			}
			return prev;
		}

		/** Puts fresh in old's place. */
		void replace(Widget old, Widget fresh) {
			Vector after = new Vector();
			boolean seen = false;
			for (Widget c = firstChild; c != null; c = c.nextSibling) {
				if (seen) {
					after.addElement(c);
				}
				seen |= c == old;
			}
			removeChild(old);
			for (int i = 0; i < after.size(); i++) {
				removeChild((Widget) after.elementAt(i));
			}
			append(fresh);
			for (int i = 0; i < after.size(); i++) {
				append((Widget) after.elementAt(i));
			}
		}

		protected void layoutChildren() {
			for (Widget c = firstChild; c != null; c = c.nextSibling) {
				place(c);
			}
		}

		/**
		 * A screen fills the canvas; other windows are boxes centred on it, or at the point of their
		 * option at="X Y" (negative: from the right or bottom edge), e.g. one that leaves the player
		 * in the middle of the map in view.
		 */
		void place(Widget w) {
			if (w.layer == SCREEN) {
				w.setBounds(0, 0, screenWidth, screenHeight);
			} else {
				String ow = w.getOption("w");
				int bw = ow != null ? Integer.parseInt(ow) : screenWidth * 4 / 5;
				int bh = Math.min(w.preferredHeight(bw), screenHeight * 9 / 10);
				String[] at = w.getOption("at") == null ? null : DateFormatter.split(w.getOption("at"), ' ');
				int bx = at == null ? (screenWidth - bw) / 2 : Integer.parseInt(at[0]);
				int by = at == null ? (screenHeight - bh) / 2 : Integer.parseInt(at[1]);
				w.setBounds(bx < 0 ? screenWidth + bx - bw : bx, by < 0 ? screenHeight + by - bh : by, bw, bh);
			}
			w.layoutChildren();
		}

		protected boolean showsChild(Widget child) {
			return child.visible;
		}

		public void paint(Painter g) {
			for (Widget c = firstChild; c != null; c = c.nextSibling) {
				if (!c.visible) {
					continue;
				}
				g.translate(c.x, c.y);
				if (c.layer == SCREEN) {
					if (c.getOption("bg") == null) {
						g.setColor(0x101820);
						g.fillRect(0, 0, c.width, c.height);
					}
				} else {
					g.setColor(0x1C2A44);
					g.fillRect(0, 0, c.width, c.height);
					g.setColor(0xC8A040);
					g.drawRect(0, 0, c.width - 1, c.height - 1);
				}
				g.translate(-c.x, -c.y);
				c.paint(g);
			}
		}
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
}

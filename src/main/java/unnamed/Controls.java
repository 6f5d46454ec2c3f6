package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reader of the screen definitions (control.cntl) and the builder of widgets from them.
 * <p>
 * Format (UTF-8 text, one line each; a line starting with '#' is a comment, blank lines are skipped):
 * <pre>
 * $key=text                               a string for Game.getText ({0}, {1} ... are arguments)
 * key Type | text | command | options     a definition at column 0 (screen, dialog, menu, row template)
 * &lt;TAB&gt;key Type | text | command | options  a widget of it; one more TAB = one level deeper
 * </pre>
 * Type is a widget class of this package (no type: BattleWidget). text: shown text, "@field" = the
 * field of the data model, "$key" = Game.getText(key). command: what a tap runs ("go(rlif)", "!back").
 * options: space separated name=value (value may be "quoted"): layer, row, max, input, title, flow, h,
 * w, img, hidden, bg, back, data (data=@field: the widget shows the model in that field). The fields
 * after key and type may be left out.
 */
public final class Controls {

	/** One definition line and the lines under it. */
	static final class Def {
		String key;
		String type;
		String text;
		String command;
		final Hashtable options = new Hashtable();
		final Vector children = new Vector();
	}

	/** Definitions by key (column-0 lines). */
	private static final Hashtable defs = new Hashtable();

	private Controls() {
	}

	/** Reads the definitions and strings of the text; earlier ones of the same key are replaced. */
	static void read(byte[] data) {
		String all;
		try {
			all = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		Vector stack = new Vector();
		int lineNo = 0;
		for (int start = 0; start < all.length(); ) {
			int end = all.indexOf('\n', start);
			if (end < 0)
				end = all.length();
			String line = all.substring(start, end);
			start = end + 1;
			lineNo++;
			if (line.endsWith("\r"))
				line = line.substring(0, line.length() - 1);
			int depth = 0;
			while (depth < line.length() && line.charAt(depth) == '\t')
				depth++;
			String body = line.substring(depth).trim();
			if (body.length() == 0 || body.charAt(0) == '#')
				continue;
			if (depth == 0 && body.charAt(0) == '$') {
				int eq = body.indexOf('=');
				if (eq > 1)
					Game.texts.put(body.substring(1, eq).trim(), body.substring(eq + 1).trim());
				continue;
			}
			if (depth > stack.size()) {
				Logger.warn("control.cntl:" + lineNo + ": indented too deep");
				continue;
			}
			Def def = parse(body);
			stack.setSize(depth);
			if (depth == 0)
				defs.put(def.key, def);
			else
				((Def) stack.elementAt(depth - 1)).children.addElement(def);
			stack.addElement(def);
		}
	}

	private static Def parse(String body) {
		Def def = new Def();
		String[] fields = new String[4];
		int f = 0;
		for (int start = 0; f < 4; f++) {
			int bar = f < 3 ? body.indexOf('|', start) : -1;
			fields[f] = (bar < 0 ? body.substring(start) : body.substring(start, bar)).trim();
			if (bar < 0)
				break;
			start = bar + 1;
		}
		String head = fields[0];
		int space = head.indexOf(' ');
		def.key = space < 0 ? head : head.substring(0, space);
		def.type = space < 0 ? "BattleWidget" : head.substring(space + 1).trim();
		def.text = empty(fields[1]);
		def.command = empty(fields[2]);
		String opts = fields[3] == null ? "" : fields[3];
		for (int i = 0; i < opts.length(); ) {
			while (i < opts.length() && opts.charAt(i) == ' ')
				i++;
			int eq = opts.indexOf('=', i);
			if (eq < 0)
				break;
			String name = opts.substring(i, eq).trim();
			int end;
			String value;
			if (eq + 1 < opts.length() && opts.charAt(eq + 1) == '"') {
				end = opts.indexOf('"', eq + 2);
				if (end < 0)
					end = opts.length();
				value = opts.substring(eq + 2, end);
				end++;
			} else {
				end = opts.indexOf(' ', eq);
				if (end < 0)
					end = opts.length();
				value = opts.substring(eq + 1, end);
			}
			def.options.put(name, value);
			i = end;
		}
		return def;
	}

	private static String empty(String s) {
		return s == null || s.length() == 0 ? null : s;
	}

	/** Whether a definition of that key was read. */
	static boolean has(String key) {
		if (defs.isEmpty()) {
			Game.loadControls("control.cntl");
		}
		return defs.containsKey(key);
	}

	/** Forgets all definitions (before the definitions are read again). */
	static void clear() {
		defs.clear();
	}

	/** Builds the widget tree defined under key (as the class type if not null); null if there is none. */
	static Widget build(String key, Class type) {
		if (defs.isEmpty()) {
			Game.loadControls("control.cntl");
		}
		Def def = (Def) defs.get(key);
		if (def == null) {
			Logger.warn("no screen definition: " + key);
			return null;
		}
		return build(def, type);
	}

	static Widget build(Def def, Class type) {
		Widget w;
		try {
			if (type == null)
				type = Class.forName("unnamed." + ("Widget".equals(def.type) ? "BattleWidget" : def.type));
			w = (Widget) type.newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("control.cntl: widget type " + def.type + " of " + def.key, e);
		}
		w.name = def.key;
		w.def = def;
		w.action = def.command;
		String text = def.text;
		if (text != null && text.startsWith("$"))
			text = Game.getText(text.substring(1));
		w.text = text;
		for (Enumeration e = def.options.keys(); e.hasMoreElements(); ) {
			String name = (String) e.nextElement();
			w.setOption(name, (String) def.options.get(name));
		}
		for (int i = 0; i < def.children.size(); i++) {
			w.append(build((Def) def.children.elementAt(i), null));
		}
		w.built();
		return w;
	}
}

package unnamed;

import java.util.Hashtable;

import com.ea.engine.core.ScreenHandler;

/**
 * A widget of a screen: key, data model, child chain, geometry, visibility, focus, text, command
 * and paint. Screens, lists, labels and menus are Widgets; children are found by key.
 */
public class Widget {
	/** The key the screen definition gives the widget ("rllt", "gname", "pag0", ...). */
	public String name;
	public Widget parent;
	/** The next child of the same parent, or null. */
	public Widget nextSibling;
	protected Widget firstChild;
	protected Widget lastChild;
	/** Position relative to the parent, and size. */
	public int x;
	public int y;
	public int width;
	public int height;
	protected Attributes data;
	protected String text;
	/** The command run when the widget is activated ("go(rlif)", "!back", "puts(this)"). */
	protected String action;
	protected boolean visible = true;
	protected boolean enabled = true;
	/** Checked, marked or selected state (check boxes, options, tabs). */
	protected boolean selected;
	protected Widget focused;
	/** The screen handler (map, battle) that draws this widget, and the mode it draws it in. */
	protected ScreenHandler handler;
	/** The screen a shown sub-screen was taken from, to go back into when closed (Game.show). */
	Widget home;
	protected int mode;
	/** The definition the widget was built from (Controls), or null; create() copies it. */
	Controls.Def def;
	/** Options of the definition ("layer", "row", "flow", "h", "bg", ...). */
	protected Hashtable options;
	/** Layer while the widget is a window of the display (Game.SCREEN ... Game.INPUT); -1 otherwise. */
	public int layer = -1;
	/** How far the children are scrolled up (lists). */
	protected int scrollY;

	/** Line height and padding of the layout, in pixels. */
	public static final int LINE = 30;
	public static final int PAD = 4;

	public Widget() {
	}

	public Widget(String name) {
		this.name = name;
	}

	/** Adds the child at the end of the child chain (a child already moves there) and returns it. */
	public Widget append(Widget child) {
		if (child.parent == this) {
			removeChild(child);
		}
		child.parent = this;
		child.nextSibling = null;
		if (lastChild == null) {
			firstChild = child;
		} else {
			lastChild.nextSibling = child;
		}
		lastChild = child;
		return child;
	}

	/** Unlinks the child; false when it is not a child of this widget. */
	public boolean removeChild(Widget child) {
		Widget prev = null;
		for (Widget w = firstChild; w != null; prev = w, w = w.nextSibling) {
			if (w == child) {
				if (prev == null) {
					firstChild = w.nextSibling;
				} else {
					prev.nextSibling = w.nextSibling;
				}
				if (lastChild == w) {
					lastChild = prev;
				}
				if (focused == w) {
					focused = null;
				}
				w.parent = null;
				w.nextSibling = null;
				return true;
			}
		}
		return false;
	}

	/** Removes all children. */
	public void clear() {
		for (Widget w = firstChild; w != null; ) {
			Widget next = w.nextSibling;
			w.parent = null;
			w.nextSibling = null;
			w = next;
		}
		firstChild = null;
		lastChild = null;
		focused = null;
	}

	/** The first child, or null. */
	public Widget getFirst() {
		return firstChild;
	}

	/** The descendant with this key (depth first; a sub-screen it shows on the display counts), or null (also for a null key). */
	public Widget getChild(String key) {
		if (key == null) {
			return null;
		}
		for (Widget w = firstChild; w != null; w = w.nextSibling) {
			if (key.equals(w.name)) {
				return w;
			}
			Widget found = w.getChild(key);
			if (found != null) {
				return found;
			}
		}
		return Game.shownFrom(this, key);
	}

	/** The data model the widget shows, or null; option data=@field: the model in that field of the one above it. */
	public Attributes getData() {
		if (data == null && parent != null && getOption("data") != null) {
			Object value = parent.lookup(getOption("data").substring(1));
			return value instanceof Attributes ? (Attributes) value : null;
		}
		return data;
	}

	public void setData(Attributes data) {
		this.data = data;
	}

	/** The text; a text "@field" gives the value of that field of the data model (see {@link #lookup}). */
	public String getText() {
		if (text != null && text.startsWith("@")) {
			Object value = lookup(text.substring(1));
			return value == null ? "" : value.toString();
		}
		return text;
	}

	/**
	 * The field of the nearest data model up the parent chain that has it, or null; a widget bound
	 * to an empty field (option data=@field) shows nothing: the lookup ends there (an empty bag
	 * slot's name is not the screen's).
	 */
	public Object lookup(String field) {
		for (Widget w = this; w != null; w = w.parent) {
			if (w.getData() != null) {
				Object value = w.getData().getProperty(field);
				if (value != null) {
					return value;
				}
			} else if (w.data == null && w.getOption("data") != null) {
				return null;
			}
		}
		return null;
	}

	/** The nearest data model up the parent chain, or null. */
	public Attributes findData() {
		for (Widget w = this; w != null; w = w.parent) {
			if (w.getData() != null) {
				return w.getData();
			}
		}
		return null;
	}

	/** The definition option of that name, or null. */
	public String getOption(String name) {
		return options == null ? null : (String) options.get(name);
	}

	/** Takes a definition option; subclasses read theirs (EditField max/input/title, ItemList row). */
	public void setOption(String name, String value) {
		if (options == null) {
			options = new Hashtable();
		}
		options.put(name, value);
		if ("hidden".equals(name)) {
			visible = !"1".equals(value);
		} else if ("off".equals(name)) {
			enabled = !"1".equals(value);
		}
	}

	/** Called by the builder once the children are added. */
	protected void built() {
	}

	/** The command the widget runs, or null. */
	public String getAction() {
		return action;
	}

	/** The window (widget on the display) this widget is in, or null. */
	public Widget getWindow() {
		for (Widget w = this; w != null; w = w.parent) {
			if (w.layer >= 0) {
				return w;
			}
		}
		return null;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setAction(String action) {
		this.action = action;
	}

	/** Runs the widget's command, if it has one. */
	public void activate() {
		if (action != null) {
			Game.dispatch(Game.parseCommand(action, this));
		}
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** True when the widget is drawn: a window on the display, or visible in a parent that shows it and is shown. */
	public boolean isShown() {
		return visible && (layer >= 0 || parent != null && parent.showsChild(this) && parent.isShown());
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isChecked() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/** The focused child, or null. */
	public Widget getFocused() {
		return focused;
	}

	/** Makes this widget the focused child of its parent. */
	public void focus() {
		if (parent != null) {
			parent.focused = this;
		}
	}

	/** Moves the focus to the child; scroll also brings it into view. */
	public void focusChild(Widget child, boolean scroll) {
		focused = child;
		if (scroll) {
			child.scrollIntoView();
		}
	}

	/** Focuses the descendant: each widget between it and this one focuses the child on the way. */
	public void setFocus(Widget descendant) {
		for (Widget w = descendant; w != this && w.parent != null; w = w.parent) {
			w.parent.focused = w;
		}
	}

	/**
	 * Sets the row of a keyed list (recharge rows): the row child whose name is field gets the
	 * value as its text, and the row keeps the value in its data under field.
	 */
	public void setValue(int value, String field) {
		if (data == null) {
			data = new Attributes();
		}
		data.put(field, Integer.valueOf(value));
		Widget child = getChild(field);
		if (child != null) {
			child.setText(String.valueOf(value));
		}
	}

	/** Scrolls the parents so that this widget is in view. */
	public void scrollIntoView() {
		int top = y;
		int bottom = y + height;
		for (Widget p = parent; p != null; top += p.y - p.scrollY, bottom += p.y - p.scrollY, p = p.parent) {
			if (top - p.scrollY < 0) {
				p.scrollY = top;
			} else if (bottom - p.scrollY > p.height && p.height > 0) {
				p.scrollY = Math.max(0, bottom - p.height);
			}
		}
	}

	/** The widget shown inside this one (the panel of a page): the first child. */
	public Widget getContent() {
		return firstChild;
	}

	/** Makes a new widget from this one (a template) under the given parent (null: none) and returns it. */
	public Widget create(Widget parent) {
		Widget copy;
		if (def != null) {
			copy = Controls.build(def, getClass());
		} else {
			try {
				copy = (Widget) getClass().newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("cannot copy " + getClass().getName(), e);
			}
			copy.name = name;
			copy.text = text;
			copy.action = action;
			if (options != null) {
				copy.options = (Hashtable) options.clone();
			}
			for (Widget w = firstChild; w != null; w = w.nextSibling) {
				w.create(copy);
			}
		}
		copy.visible = visible;
		copy.width = width;
		copy.height = height;
		if (parent != null) {
			parent.append(copy);
		}
		return copy;
	}

	/** How far down the children the layout places reach. */
	public int contentHeight() {
		int bottom = 0;
		for (Widget w = firstChild; w != null; w = w.nextSibling) {
			if (laysOut(w)) {
				bottom = Math.max(bottom, w.y + w.height);
			}
		}
		return bottom;
	}

	/** Scrolls the children by dy pixels, within their extent. */
	public void scrollBy(int dy) {
		scrollY = Math.max(0, Math.min(scrollY + dy, contentHeight() - height));
	}

	/** Shows the data model's current values again: texts read the model when painted, so the layout is redone. */
	public void refresh() {
		invalidate();
	}

	/** Lays the widget and its children out again within its size. */
	public void invalidate() {
		layoutChildren();
	}

	/** Shows the widget: a screen goes on top of the display (its layer from the definition). */
	public void show() {
		Game.show(this, -1);
	}

	/** Removes the widget (screen, dialog, menu) from the display; a widget that is no window is hidden. */
	public void close() {
		if (!Game.close(this)) {
			setVisible(false);
		}
	}

	/** A tap on the widget (or FIRE while it has the focus): runs its command. */
	public void tap() {
		activate();
	}

	/** Whether a tap stops at this widget (it has a command or reacts itself). */
	public boolean isTappable() {
		return action != null || parent instanceof ItemList;
	}

	/**
	 * Whether the child is drawn and can be tapped (menus of a screen are not; pages show only the
	 * current panel; option hud=1: the canvas's handler draws and hit-tests it, the map's HUD).
	 */
	protected boolean showsChild(Widget child) {
		return child.visible && !(child instanceof Menu) && child.getOption("hud") == null;
	}

	/** Height the widget needs at that width: option h, else its children's, else one line. */
	public int preferredHeight(int w) {
		String h = getOption("h");
		if (h != null && !"fill".equals(h)) {
			return Integer.parseInt(h);
		}
		if (!hasLaidChildren()) {
			return LINE;
		}
		int sum = titleHeight();
		boolean row = "row".equals(getOption("flow"));
		int max = 0;
		for (Widget c = firstChild; c != null; c = c.nextSibling) {
			if (laysOut(c)) {
				int ch = c.preferredHeight(w - 2 * PAD);
				sum += ch + PAD;
				max = Math.max(max, ch);
			}
		}
		return row ? max + 2 * PAD + titleHeight() : sum + PAD;
	}

	/** A widget with children shows its own text as a title line above them. */
	protected int titleHeight() {
		return text != null && action == null && hasLaidChildren() ? LINE : 0;
	}

	private boolean hasLaidChildren() {
		for (Widget c = firstChild; c != null; c = c.nextSibling) {
			if (laysOut(c)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the layout flow places the child (popup menus of a screen are placed when shown; option at: placeAt). */
	protected boolean laysOut(Widget child) {
		return !(child instanceof Menu) && child.getOption("at") == null;
	}

	/**
	 * Option at="X Y": the child stands at that point of this widget (negative: from the right or
	 * bottom edge), options w and h wide and high (fill: this widget's size), out of the flow.
	 */
	private void placeAt(Widget c) {
		String[] at = DateFormatter.split(c.getOption("at"), ' ');
		String ow = c.getOption("w");
		String oh = c.getOption("h");
		int cw = ow == null ? width : "fill".equals(ow) ? width : Integer.parseInt(ow);
		int ch = oh == null ? LINE : "fill".equals(oh) ? height : Integer.parseInt(oh);
		int cx = Integer.parseInt(at[0]);
		int cy = Integer.parseInt(at[1]);
		c.setBounds(cx < 0 ? width + cx - cw : cx, cy < 0 ? height + cy - ch : cy, cw, ch);
		c.layoutChildren();
	}

	/**
	 * Places the children one under another (option flow=row: side by side, a child with option w
	 * that wide, the others sharing the rest); h=fill ones share what is left.
	 */
	protected void layoutChildren() {
		for (Widget c = firstChild; c != null; c = c.nextSibling) {
			if (c.getOption("at") != null) {
				placeAt(c);
			}
		}
		int n = 0;
		int fills = 0;
		int used = titleHeight() + PAD;
		int inner = Math.max(0, width - 2 * PAD);
		for (Widget c = firstChild; c != null; c = c.nextSibling) {
			if (laysOut(c)) {
				n++;
				if ("fill".equals(c.getOption("h"))) {
					fills++;
				} else {
					used += c.preferredHeight(inner) + PAD;
				}
			}
		}
		if (n == 0) {
			return;
		}
		if ("row".equals(getOption("flow"))) {
			int rest = width - PAD * (n + 1);
			for (Widget c = firstChild; c != null; c = c.nextSibling) {
				if (laysOut(c) && c.getOption("w") != null) {
					rest -= Integer.parseInt(c.getOption("w"));
					n--;
				}
			}
			int cx = PAD;
			for (Widget c = firstChild; c != null; c = c.nextSibling) {
				if (laysOut(c)) {
					int cw = c.getOption("w") != null ? Integer.parseInt(c.getOption("w")) : rest / Math.max(1, n);
					c.setBounds(cx, PAD + titleHeight(), cw, c.preferredHeight(cw));
					c.layoutChildren();
					cx += cw + PAD;
				}
			}
			return;
		}
		int fillHeight = fills == 0 ? 0 : Math.max(LINE, (height - used) / fills - PAD);
		int cy = titleHeight() + PAD;
		for (Widget c = firstChild; c != null; c = c.nextSibling) {
			if (laysOut(c)) {
				int ch = "fill".equals(c.getOption("h")) ? fillHeight : c.preferredHeight(inner);
				c.setBounds(PAD, cy, inner, ch);
				c.layoutChildren();
				cy += ch + PAD;
			}
		}
	}

	/** The deepest shown widget under (px, py), given relative to this widget, or null. */
	public Widget hit(int px, int py) {
		if (!visible) {
			return null;
		}
		Widget found = null;
		for (Widget c = firstChild; c != null; c = c.nextSibling) {
			if (showsChild(c)) {
				Widget h = c.hit(px - c.x, py - c.y + scrollY);
				if (h != null) {
					found = h;
				}
			}
		}
		if (found != null) {
			return found;
		}
		return px >= 0 && py >= 0 && px < width && py < height ? this : null;
	}

	/** Draws the widget itself (under its children): a button with its command, else its text. */
	protected void drawSelf(Painter g) {
		String bg = getOption("bg");
		if (bg != null) {
			g.setColor(Integer.parseInt(bg, 16));
			g.fillRect(0, 0, width, height);
		}
		String s = getText();
		boolean focusedHere = parent != null && parent.focused == this && parent.layer != Game.SCREEN && isTappable() && Game.getFocusWidget() == this;
		if (action != null && !(parent instanceof ItemList)) {
			g.setColor(enabled ? 0x2E5A88 : 0x555555);
			g.fillRect(0, 0, width, height);
			g.setColor(focusedHere || selected ? 0xFFD040 : 0x9CC2E8);
			g.drawRect(0, 0, width - 1, height - 1);
			if (s != null) {
				drawCentered(g, s, 0xFFFFFF);
			}
			return;
		}
		if (focusedHere || selected) {
			g.setColor(0x405070);
			g.fillRect(0, 0, width, height);
		}
		if (s != null) {
			g.setColor(enabled ? 0xFFFFFF : 0x999999);
			g.drawString(s, PAD, (Math.min(height, LINE) - g.getFont().getHeight()) / 2);
		}
	}

	/** Draws s centred in the widget in that colour. */
	protected void drawCentered(Painter g, String s, int color) {
		g.setColor(color);
		Painter.Font f = g.getFont();
		g.drawString(s, (width - f.stringWidth(s)) / 2, (height - f.getHeight()) / 2);
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** Moves the widget; the size stays. */
	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** X on the screen: the sum of the positions up the parent chain. */
	public int getOriginX() {
		return parent == null ? x : parent.getOriginX() + x;
	}

	/** Y on the screen: the sum of the positions up the parent chain. */
	public int getOriginY() {
		return parent == null ? y : parent.getOriginY() + y;
	}

	/** The handler now draws this widget (a canvas: map, battle) in that mode. */
	public void setHandler(int mode, ScreenHandler handler) {
		this.mode = mode;
		this.handler = handler;
	}

	/** Paints the widget at its position: itself, what the handler draws (if one is set), then the shown children. */
	public void paint(Painter g) {
		if (!visible) {
			return;
		}
		g.unclip();
		g.translate(x, y);
		drawSelf(g);
		if (handler != null) {
			handler.paint(mode, g, width, height);
			g.unclip();
		}
		boolean clip = scrollY != 0 || this instanceof ItemList || this instanceof Container || layer > Game.SCREEN && contentHeight() > height;
		if (clip) {
			g.canvas.save();
			g.canvas.clipRect(0, 0, width, height);
		}
		g.translate(0, -scrollY);
		for (Widget w = firstChild; w != null; w = w.nextSibling) {
			if (showsChild(w)) {
				w.paint(g);
			}
		}
		g.translate(0, scrollY);
		if (clip) {
			g.canvas.restore();
		}
		g.translate(-x, -y);
	}

	/** Chooses the widget as a user's tap does (the first row of the role list runs the list's command). */
	public void select() {
		Game.tap(this);
	}

	/** Presses the widget (the focused button of a panel): runs its command; a Page shows itself. */
	public void press() {
		activate();
	}
}

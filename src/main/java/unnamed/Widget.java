package unnamed;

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

	public Widget() {
	}

	public Widget(String name) {
		this.name = name;
	}

	/** Adds the child at the end of the child chain and returns it. */
	public Widget append(Widget child) {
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

	/** The descendant with this key (depth first), or null. */
	public Widget getChild(String key) {
		for (Widget w = firstChild; w != null; w = w.nextSibling) {
			if (key.equals(w.name)) {
				return w;
			}
			Widget found = w.getChild(key);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The data model the widget shows, or null. */
	public Attributes getData() {
		return data;
	}

	public void setData(Attributes data) {
		this.data = data;
	}

	public String getText() {
		return text;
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

	/** True when the widget and all its parents are visible. */
	public boolean isShown() {
		return visible && (parent == null || parent.isShown());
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

	/** Scrolls the parents so that this widget is in view. */
	public void scrollIntoView() {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** The widget shown inside this one (the panel of a page). */
	public Widget getContent() {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** Makes a new widget from this one (a template) under the given parent. */
	public Widget create(Widget parent) {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** Shows the data model's current values again. */
	public void refresh() {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** Lays the widget and its children out again. */
	public void invalidate() {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** Shows the widget: a screen goes on top of the display. */
	public void show() {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** Removes the widget (screen, dialog, menu) from the display. */
	public void close() {
		throw new UnsupportedOperationException("pending: ui");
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

	/** Paints the visible children, each translated to its position. */
	public void paint(Painter g) {
		if (!visible) {
			return;
		}
		for (Widget w = firstChild; w != null; w = w.nextSibling) {
			if (w.visible) {
				g.translate(w.x, w.y);
				w.paint(g);
				g.translate(-w.x, -w.y);
			}
		}
	}
}

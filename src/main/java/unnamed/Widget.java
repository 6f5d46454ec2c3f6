package unnamed;

import com.ea.engine.core.ScreenHandler;

/**
 * A widget of a screen: key, data model, child chain, geometry, visibility, focus, text, command
 * and paint. Screens, lists, labels and menus are Widgets; children are found by key.
 */
public class Widget implements Button2 {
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
	protected int mode;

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

	/** Focuses the descendant: each widget between it and this one focuses the child on the way. */
	public void setFocus(Widget descendant) {
		for (Widget w = descendant; w != this && w.parent != null; w = w.parent) {
			w.parent.focused = w;
		}
	}

	/** The widget in which the focus of this one's descendants is moved (setFocus): the widget itself. */
	public Widget getFocusPanel() {
		return this;
	}

	/** Sets the value of a row of a keyed list (the key code that chooses the row). */
	public void setValue(int value, String field) {
		throw new UnsupportedOperationException("pending: ui");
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
	public void notify(int mode, ScreenHandler handler) {
		this.mode = mode;
		this.handler = handler;
	}

	/** Paints what the handler draws (if one is set), then the visible children, each translated to its position. */
	public void paint(Painter g) {
		if (!visible) {
			return;
		}
		if (handler != null) {
			handler.paint(mode, g, width, height);
		}
		for (Widget w = firstChild; w != null; w = w.nextSibling) {
			if (w.visible) {
				g.translate(w.x, w.y);
				w.paint(g);
				g.translate(-w.x, -w.y);
			}
		}
	}

	// Names other files call (same members)

	/** GameController's and ClientCommandHandler's name for {@link #getChild}. */
	public Widget findChild(String key) {
		return getChild(key);
	}

	/** ClientCommandHandler's name for {@link #getChild}. */
	public Widget find(String key) {
		return getChild(key);
	}

	/** ClientCommandHandler's name for {@link #getChild}. */
	public Widget getWidget(String key) {
		return getChild(key);
	}

	/** ClientCommandHandler's name for {@link #getData}. */
	public Attributes getAttributes() {
		return getData();
	}

	/** ClientCommandHandler's name for {@link #getData}. */
	public Attributes getModel() {
		return getData();
	}

	/** ClientCommandHandler's name for {@link #getData}. */
	public Attributes getParams() {
		return getData();
	}

	/** ItemMenuHandler's name for the child chain, which the widget holds itself: its first() is {@link #getFirst}. */
	public Widget getChildren() {
		return this;
	}

	/** ItemMenuHandler's name for {@link #getFirst} (after getChildren()). */
	public Widget first() {
		return getFirst();
	}

	/** GameController's and ClientCommandHandler's name for {@link #focus}. */
	public void select() {
		focus();
	}

	/** ClientCommandHandler's name for {@link #activate} (the focused button of a panel). */
	public void press() {
		activate();
	}

	/** Entity's, PetPanel's and GameController's name for {@link #setAction}. */
	public void setCommand(String action) {
		setAction(action);
	}

	/** PetPanel's name for {@link #setEnabled}. */
	public void setActive(boolean active) {
		setEnabled(active);
	}

	/** GameController's name for {@link #setVisible} (the "pag3" tab shown while bag 3 holds items). */
	public void setMarked(boolean marked) {
		setVisible(marked);
	}

	/** BattleScreenHandler's name for {@link #getOriginX}. */
	public int getOffsetX() {
		return getOriginX();
	}

	/** BattleScreenHandler's name for {@link #getOriginY}. */
	public int getOffsetY() {
		return getOriginY();
	}

	/** RiskScene's name for {@link #getOriginX} (hit tests of HUD widgets). */
	public int getLeft() {
		return getOriginX();
	}

	/** RiskScene's name for {@link #getOriginY} (hit tests of HUD widgets). */
	public int getTop() {
		return getOriginY();
	}

	/** BattleScreenHandler's name for {@link #notify(int, ScreenHandler)} (the battle layer). */
	public void setLayer(int mode, ScreenHandler handler) {
		notify(mode, handler);
	}

	/** ClientCommandHandler's name for {@link #notify(int, ScreenHandler)} (the map item "rik"). */
	public void setContent(int mode, ScreenHandler handler) {
		notify(mode, handler);
	}

	/** SkillFrame's name for {@link #getFocused} (a Container answers its current page). */
	public Widget getCurrent() {
		return getFocused();
	}

	/** ClientCommandHandler's name for {@link #getContent}: the panel of a page, which it switches as a Container. */
	public Widget getCurrentPage() {
		return getContent();
	}
}

package unnamed;

/** List widget whose rows are built from data models. */
public class ItemList extends BattleWidget {
	/** Adds a row showing the model and returns the row widget. */
	public Widget add(Attributes row) {
		return add(row, null);
	}

	/** Adds a row made from the template (null: the list's own row template) showing the model. */
	public Widget add(Attributes row, Widget template) {
		Widget w;
		if (template != null) {
			w = template.create(null);
		} else if (getOption("row") != null && Controls.has(getOption("row"))) {
			w = Controls.build(getOption("row"), null);
		} else {
			w = new Row();
		}
		w.setData(row);
		append(w);
		if (parent != null || layer >= 0) {
			layoutChildren();
		}
		return w;
	}

	/**
	 * The rows are one line each (or their option h), one under another (flow=row: side by side);
	 * the list scrolls them. A row's own widgets sit at its right end, the first rightmost, each
	 * three lines wide (option w: that wide).
	 */
	protected void layoutChildren() {
		int n = 0;
		for (Widget w = firstChild; w != null; w = w.nextSibling) {
			n++;
		}
		boolean row = "row".equals(getOption("flow"));
		int cw = row && n > 0 ? width / n : width;
		int at = 0;
		for (Widget w = firstChild; w != null; w = w.nextSibling) {
			String oh = w.getOption("h");
			int h = oh != null && !"fill".equals(oh) ? Integer.parseInt(oh) : LINE + PAD;
			w.setBounds(row ? at : 0, row ? 0 : at, cw, h);
			int right = cw;
			for (Widget c = w.getFirst(); c != null; c = c.nextSibling) {
				int ch = Math.min(c.getOption("w") != null ? Integer.parseInt(c.getOption("w")) : 3 * LINE, right);
				right -= ch;
				c.setBounds(right, 0, ch, h);
				c.layoutChildren();
			}
			at += row ? cw : h;
		}
	}

	/** Rows and a list given no height (h=) take six lines. */
	public int preferredHeight(int w) {
		String h = getOption("h");
		return h != null && !"fill".equals(h) ? Integer.parseInt(h) : 6 * LINE;
	}

	/** A list is a frame; its command belongs to its rows, so it is not drawn as a button. */
	protected void drawSelf(Painter g) {
		g.setColor(0x2A3A50);
		g.drawRect(0, 0, width - 1, height - 1);
	}

	/** Taps go to the rows (which run the list's command), not to the list itself. */
	public boolean isTappable() {
		return false;
	}

	/** Keys scroll the focused row into view. */
	public void focusChild(Widget child, boolean scroll) {
		super.focusChild(child, true);
	}

	/** Default row: the data's "left" (or "name") on the left, "right" on the right, "icon" image before them. */
	static class Row extends BattleWidget {
		public boolean isTappable() {
			return true;
		}

		public String getText() {
			Object left = lookup("left");
			if (left == null) {
				left = lookup("name");
			}
			return left == null ? "" : left.toString();
		}

		protected void drawSelf(Painter g) {
			boolean on = parent != null && parent.getFocused() == this;
			g.setColor(on ? 0x405070 : 0x1A2638);
			g.fillRect(0, 0, width, height - 1);
			int tx = PAD;
			Object icon = lookup("icon");
			if (icon instanceof String && ((String) icon).length() > 0) {
				AnimTemplate t = ImageLoader.instance.load((String) icon);
				if (t != null && t.getImage() != null) {
					Draw.drawImage(g, t.getImage(), 0, PAD, 2, 20);
					tx += t.getImage().getWidth() + PAD;
				}
			}
			Painter.Font f = g.getFont();
			int ty = (height - f.getHeight()) / 2;
			g.setColor(0xFFFFFF);
			g.drawString(getText(), tx, ty);
			Object right = lookup("right");
			if (right != null) {
				String r = right.toString();
				g.drawString(r, width - PAD - f.stringWidth(r), ty);
			}
		}
	}


	/** Removes the row showing the model (or the row widget itself). */
	public void remove(Object row) {
		Widget w = row instanceof Widget ? (Widget) row : getItemWidget(row);
		if (w != null) {
			removeChild(w);
		}
	}

	/** The row widget showing the model, or null. */
	public Widget getItemWidget(Object row) {
		for (Widget w = firstChild; w != null; w = w.nextSibling) {
			if (w.data == row) {
				return w;
			}
		}
		return null;
	}

	/** Overrides Widget's: a list is not laid out again but emptied (so refresh empties it too). */
	public void invalidate() {
		clear();
	}
}

package unnamed;

/** List widget whose rows are built from data models. */
public class ItemList extends BattleWidget {
	/** Adds a row showing the model and returns the row widget. */
	public Widget add(Attributes row) {
		return add(row, null);
	}

	/** Adds a row made from the template (null: the list's own row template) showing the model. */
	public Widget add(Attributes row, Widget template) {
		throw new UnsupportedOperationException("pending: ui");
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

	// Names other files call (same members)

	/** ClientCommandHandler's name for {@link #add(Attributes)}. */
	public Widget addItem(Attributes row) {
		return add(row);
	}

	/** ClientCommandHandler's name for {@link #remove}. */
	public void removeItem(Object row) {
		remove(row);
	}

	/** ClientCommandHandler's name for {@link #getFirst}. */
	public Widget firstChild() {
		return getFirst();
	}
}

package unnamed;

import java.util.Hashtable;

/**
 * The data map a widget shows: named values, named child lists and change notification. Record
 * extends it and keeps its fields in its own PropertyTable (Record overrides put/get for them).
 * Views read values through getProperty(key) and see changes through changeCount.
 */
public class Attributes extends ListNode {
	private final Hashtable values = new Hashtable();
	/** Grows on every change; a view redraws when it differs from the count it last drew. */
	public int changeCount;
	/** Key of the latest change; null when the whole map changed. */
	public String changedKey;

	public Attributes() {
	}

	/** Stores the value (null removes the key) and reports the change. */
	public void put(String key, Object value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
		fireChanged(key);
	}

	/** The stored value, or null. */
	public Object get(String key) {
		return values.get(key);
	}

	/** The value as text, or null when absent. */
	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	/** Numbers as int, decimal text parsed; absent gives 0. */
	public int getInt(String key) {
		Object value = get(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof String && ((String) value).length() > 0) {
			return Integer.parseInt(((String) value).trim());
		}
		return 0;
	}

	/** The value a view shows under this key; subclasses derive or translate values here. */
	public Object getProperty(String key) {
		return get(key);
	}

	/**
	 * The named child list. A ListRef or LinkedList stored under the key is used as it is;
	 * otherwise an empty list is created and kept in this map's own table (outside a Record's fields),
	 * so it survives Record.copy.
	 */
	public LinkedList getChildList(String key) {
		Object value = getProperty(key);
		if (value instanceof ListRef) {
			return ((ListRef) value).getList();
		}
		if (value instanceof LinkedList) {
			return (LinkedList) value;
		}
		value = values.get(key);
		if (!(value instanceof LinkedList)) {
			value = new LinkedList();
			values.put(key, value);
		}
		return (LinkedList) value;
	}

	/** Appends the child to the named child list. */
	public void addChild(String key, Attributes child) {
		getChildList(key).add(child);
		fireChanged(key);
	}

	/**
	 * Makes this map the data the widget shows (its children read it through the parent chain).
	 * deep: descendants that showed the widget's previous data show this map too. The views redraw.
	 */
	public void applyTo(Widget widget, boolean deep) {
		Attributes previous = widget.getData();
		widget.setData(this);
		if (deep && previous != null && previous != this) {
			rebind(widget.getFirst(), previous);
		}
		fireChanged(null);
	}

	private void rebind(Widget first, Attributes previous) {
		for (Widget w = first; w != null; w = w.nextSibling) {
			if (w.getData() == previous) {
				w.setData(this);
			}
			rebind(w.getFirst(), previous);
		}
	}

	protected void fireChanged(String key) {
		changedKey = key;
		changeCount++;
	}
}

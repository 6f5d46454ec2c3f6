package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** A map that keeps its keys in insertion order and can be read by position. */
public class IndexedMap {
	private final Hashtable map = new Hashtable();
	private final Vector order = new Vector();

	public IndexedMap() {
	}

	/** A new key goes to the end; an existing key keeps its place. */
	public void put(Object key, Object value) {
		if (!map.containsKey(key)) {
			order.addElement(key);
		}
		map.put(key, value);
	}

	public Object get(Object key) {
		return map.get(key);
	}

	public Object remove(Object key) {
		order.removeElement(key);
		return map.remove(key);
	}

	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	public int size() {
		return order.size();
	}

	/** The value at that position. */
	public Object getAt(int index) {
		return map.get(order.elementAt(index));
	}

	/** Keys in order. */
	public Enumeration keys() {
		return ((Vector) order.clone()).elements();
	}

	/** Values in key order. */
	public Enumeration elements() {
		Vector list = new Vector(order.size());
		for (int i = 0; i < order.size(); i++) {
			list.addElement(map.get(order.elementAt(i)));
		}
		return list.elements();
	}

	public void clear() {
		map.clear();
		order.removeAllElements();
	}
}

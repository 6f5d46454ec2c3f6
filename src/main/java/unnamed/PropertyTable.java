package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A table of named values: a Record's fields, or a ".bprp" table (map versions, payment items).
 *
 * ".bprp" format (UTF-8 text, read through ImageLoader.loadPack): one "key=value" a line; a value holding
 * '|' is a list (String[]), any other value a String; empty lines and lines starting with '#' are
 * skipped.
 */
public class PropertyTable {
	private final Hashtable values;

	public PropertyTable() {
		values = new Hashtable();
	}

	public PropertyTable(int capacity) {
		values = new Hashtable(Math.max(capacity, 1));
	}

	/** Loads the named ".bprp" table (a saved copy first, as ImageLoader.loadPack reads); null when there is none. */
	public static PropertyTable load(String name) {
		return parse(ImageLoader.instance.loadPack(name));
	}

	/** Reads a ".bprp" table from its bytes (the format above); null bytes give null. */
	public static PropertyTable parse(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		PropertyTable table = new PropertyTable();
		String[] lines = DateFormatter.split(new String(bytes, StandardCharsets.UTF_8), '\n');
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			int eq = line.indexOf('=');
			if (line.length() == 0 || line.startsWith("#") || eq <= 0) {
				continue;
			}
			String value = line.substring(eq + 1).trim();
			table.put(line.substring(0, eq).trim(), value.indexOf('|') >= 0 ? (Object) DateFormatter.split(value, '|') : value);
		}
		return table;
	}

	public void put(String key, int value) {
		values.put(key, Integer.valueOf(value));
	}

	public void put(String key, long value) {
		values.put(key, Long.valueOf(value));
	}

	/** null removes the key. */
	public void put(String key, Object value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	public Object get(Object key) {
		return values.get(key);
	}

	/** Numbers as int, decimal text parsed; absent gives 0. */
	public int getInt(String key) {
		return getInt(key, 0);
	}

	/** Numbers as int, decimal text parsed; absent gives def. */
	public int getInt(String key, int def) {
		Object value = values.get(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof String && ((String) value).trim().length() > 0) {
			return Integer.parseInt(((String) value).trim());
		}
		return def;
	}

	/** The value as text; absent gives "". */
	public String getString(String key) {
		Object value = values.get(key);
		return value == null ? "" : value.toString();
	}

	/** A list value; a single String becomes a one-entry list; absent gives null. */
	public String[] getStrings(String key) {
		Object value = values.get(key);
		if (value instanceof String[]) {
			return (String[]) value;
		}
		return value == null ? null : new String[]{value.toString()};
	}

	/** Copies the entries (not the values) into target, or into a new table when it is null. */
	public PropertyTable copy(PropertyTable target) {
		if (target == null) {
			target = new PropertyTable(values.size());
		}
		target.values.clear();
		target.values.putAll(values);
		return target;
	}

	public void clear() {
		values.clear();
	}

	/** The table in ".bprp" form (key=value lines, lists joined with '|'), UTF-8. */
	public byte[] toBytes() {
		StringBuffer sb = new StringBuffer();
		for (Enumeration e = values.keys(); e.hasMoreElements(); ) {
			String key = (String) e.nextElement();
			Object value = values.get(key);
			sb.append(key).append('=').append(value instanceof String[] ? DateFormatter.join((String[]) value, "|") : String.valueOf(value)).append('\n');
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}
}

package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The field layout of one record type, read from "<code>.cxml" (UTF-8 text): one field a line, in
 * stream order, "name attr=value attr=value ...", e.g. "id type=int name=Mã". Attributes: type
 * (byte, ubyte, short, int, long, string, .cpng/.anmt for an image, a type code such as grup or
 * equp for a child record, or the name of an earlier string field holding the code), parm (type
 * code of the records in a grup), state (earlier int field; the child is present only when it is
 * 1), name (display label). Empty lines and lines starting with '#' are skipped.
 */
public class ModuleDefinition {
	/** The resource name, e.g. "equp.cxml". */
	public String fileName;
	private final Vector fields = new Vector();
	private final Hashtable attributes = new Hashtable();

	public ModuleDefinition(String fileName, String text) {
		this.fileName = fileName;
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] parts = DateFormatter.split(line, ' ');
			Hashtable attrs = new Hashtable();
			for (int i = 1; i < parts.length; i++) {
				int eq = parts[i].indexOf('=');
				if (eq > 0) {
					attrs.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
				}
			}
			fields.addElement(parts[0]);
			attributes.put(parts[0], attrs);
		}
	}

	/** Initial size of a record's table. */
	public int getCapacity() {
		return fields.size();
	}

	public int getFieldCount() {
		return fields.size();
	}

	public String getFieldName(int index) {
		return (String) fields.elementAt(index);
	}

	/** Attribute of the field at that position, or null. */
	public String getAttribute(int index, String attr) {
		return (String) getAttribute(getFieldName(index), attr);
	}

	/** Attribute of the named field, or null (also for an unknown field). */
	public Object getAttribute(String field, String attr) {
		Hashtable attrs = (Hashtable) attributes.get(field);
		return attrs == null ? null : attrs.get(attr);
	}
}

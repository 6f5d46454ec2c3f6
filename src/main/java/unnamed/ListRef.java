package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A "grup" child of a Record: the group header read with the "grup" definition, then a count of
 * records of one type code held in a LinkedList. The header's field "num" gives the count.
 */
public class ListRef extends Record {
	private final LinkedList list = new LinkedList();

	public ListRef() {
	}

	/**
	 * Reads the header by the group definition, then "num" records of type parm. Errors are logged
	 * and leave the list as far as it was read.
	 */
	public void create(InputStream stream, ModuleDefinition groupDefinition, String parm) {
		try {
			DataInputStream in = stream instanceof DataInputStream ? (DataInputStream) stream : new DataInputStream(stream);
			this.definition = groupDefinition;
			this.moduleName = "grup";
			readFields(in);
			int count = getInt("num");
			for (int i = 0; i < count; i++) {
				list.add(Record.create(in, parm, null));
			}
			this.loading = false;
		} catch (IOException ex) {
			Logger.error("grup " + parm, ex);
		}
	}

	public LinkedList getList() {
		return list;
	}
}

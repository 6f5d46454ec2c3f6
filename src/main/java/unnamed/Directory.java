/*
 * In-memory directory node of a record-backed file system. Children form a singly linked list
 * through next, newest first, and are also indexed by name in one table for files and one for
 * subdirectories. Each directory owns a record holding a count of subdirectories with (name,
 * record id) pairs, then the same for files; save writes that layout and restore reads it back
 * recursively. Creating or removing a child writes or deletes that child's record and, when the
 * file system is enabled, rewrites this directory's record.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class Directory extends FileEntry {

	/**
	 * Head of the child list; addChild prepends, so this is the most recently added child.
	 */
	private FileEntry firstChild;

	private Hashtable files = new Hashtable();

	private Hashtable directories = new Hashtable();

	/**
	 * The parameter hides the field, hence this.directories.
	 */
	private int countEntries(boolean directories) {
		return directories ? this.directories.size() : files.size();
	}

	private Directory(FileSystem fileSystem, Directory parent, FileEntry next,
			String name, int recordId) {
		super(fileSystem, parent, next, name, recordId);
	}

	protected static Directory createRoot(FileSystem fileSystem) {
		// The root has an empty name and record id 1, and is its own parent. So delete on the root
		// calls root.removeChild(root), which fails with ROOT.
		Directory root = new Directory(fileSystem, null, null, "", 1);

		root.parent = root;

		return root;
	}

	private static void checkLength(int length) throws FileSystemException {
		if (length < 0)
			throw new FileSystemException(FileSystemException.CORRUPTED);
	}

	private void removeChild(FileEntry entry, boolean recursive)
			throws FileSystemException {
		if (this == entry)
			throw new FileSystemException(FileSystemException.ROOT);

		boolean isDirectory = entry instanceof Directory, isEmpty = false;
		Directory directory = null;

		if (isDirectory) {
			directory = (Directory) entry;
			// A directory with an empty list can be removed without recursion.
			isEmpty = directory.firstChild == null;
		}

		FileEntry previous = null;
		for (FileEntry current = firstChild; current != null; current = current.next) {
			if (current == entry) {
				// A non-empty directory is emptied child by child when recursive. Otherwise it is
				// refused with PATH_NOT_EMPTY before any record is deleted.
				if (isDirectory && !isEmpty) {
					if (recursive) {
						FileEntry child = directory.firstChild;

						while (child != null) {
							// removal resets the child, so its successor is taken first
							FileEntry nextChild = child.next;
							directory.removeChild(child, true);
							child = nextChild;
						}
					} else
						throw new FileSystemException(
								FileSystemException.PATH_NOT_EMPTY);
				}

				break;
			}

			previous = current;
		}

		// The record is deleted before the entry is unlinked, so a storage failure here leaves the
		// tree unchanged.
		fileSystem.truncate(entry.recordId);

		if (previous == null)
			firstChild = entry.next;
		else
			previous.next = entry.next;

		if ((entry instanceof Directory))
			directories.remove(entry.name);
		else
			files.remove(entry.name);

		// Resetting clears the entry's file system, so any reference still held to it fails
		// checkOpen with NOT_MOUNTED.
		entry.reset();

		if (fileSystem.isEnabled())
			save();
	}

	/**
	 * Prepends the new entry and indexes it by name in the table that matches its kind.
	 */
	private void addChild(String name, int recordId, boolean isDirectory) {
		firstChild = isDirectory ? (FileEntry) new Directory(fileSystem, this,
				firstChild, name, recordId) : new File(fileSystem, this,
				firstChild, name, recordId);

		if (isDirectory)
			directories.put(firstChild.name, firstChild);
		else
			files.put(firstChild.name, firstChild);
	}

	/**
	 * Creates a child. The name must be non-null, contain no '/' and be unused by any file or
	 * directory here. A new directory gets an 8-byte record, two zero ints meaning no
	 * subdirectories and no files; a new file gets an empty record.
	 */
	private FileEntry lookup(String name, boolean isDirectory)
			throws FileSystemException {
		checkOpen();
		boolean contains = false;
		if (name != null && name.indexOf('/', 0) < 0)
			contains = directories.containsKey(name) ? true : files
					.containsKey(name) ? true : false;
		else
			throw new FileSystemException(FileSystemException.BAD_NAME);

		if (contains)
			throw new FileSystemException(FileSystemException.ALREADY_EXISTS);
		byte[] data = isDirectory ? new byte[8]
				: new byte[] {};

		addChild(name, fileSystem.appendData(data), isDirectory);

		if (fileSystem.isEnabled())
			save();

		return firstChild;
	}

	private File requireFile(String name) throws FileSystemException {
		checkOpen();

		// Any missing name, including one used only by a subdirectory, fails with FILE_NOT_FOUND.
		return (File) getEntry(name, false);
	}

	private static void checkName(String name) throws FileSystemException {
		if (name == null || name.length() <= 0)
			throw new FileSystemException(FileSystemException.CORRUPTED);
	}

	protected final FileEntry getEntry(String name, boolean isDirectory)
			throws FileSystemException {
		// Each table holds one kind, so a name is found only when asked for with its own kind.
		FileEntry entry = isDirectory ? (FileEntry) directories.get(name)
				: (FileEntry) files.get(name);

		if (entry == null || (entry instanceof Directory != isDirectory))
			throw new FileSystemException(isDirectory ? FileSystemException.PATH_NOT_FOUND
					: FileSystemException.FILE_NOT_FOUND);

		return entry;
	}

	public final void delete() throws FileSystemException {
		checkOpen();

		parent.removeChild(this, true);
	}

	/**
	 * Checks files only; a subdirectory of that name gives false, and so does an unmounted file
	 * system.
	 */
	public final boolean exists(String name) {
		try {
			requireFile(name);

			return true;
		} catch (FileSystemException e) {
			return false;
		}
	}

	public final Directory getDirectory(String name)
			throws FileSystemException {
		checkOpen();

		return (Directory) getEntry(name, true);
	}

	protected final void restore() {
		try {
			// The record layout, as save writes it, is an int count of subdirectories and that
			// many (UTF name, int record id) pairs, then the same for files. For an 8-byte empty
			// record both counts read as 0.
			DataReader input = new DataReader(fileSystem.readData(recordId));
			int length;

			length = input.readInt(); checkLength(length); for (int i = 0; i < length; i++) {
	               String name = input.readUTF(); checkName(name); int recordId = input.readInt(); checkLength(recordId); addChild(name, recordId, true);
	               ((Directory) firstChild).restore();
	             }

			length = input.readInt(); checkLength(length); for (int i = 0; i < length; i++) {
	               String name = input.readUTF(); checkName(name); int recordId = input.readInt(); checkLength(recordId); addChild(name, recordId, false);
	             }
		} catch (Exception e) {
			Logger.error(name+" restore", e);
		}
	}

	/** The file of that name; one is created when there is none. */
	public final File getFile(String name) throws FileSystemException {
		// A name held by a subdirectory makes exists false, so lookup then fails with
		// ALREADY_EXISTS.
		if (exists(name))
			return requireFile(name);
		return (File) lookup(name, false);
	}

	protected final void save() throws FileSystemException {
		DataWriter output = new DataWriter();
		FileEntry child;

		output.writeInt(countEntries(true));

		// Pair order follows Hashtable enumeration, not the child list; restore accepts any order.
		for (Enumeration e = directories.elements(); e.hasMoreElements(); ) {

			child = (FileEntry) e.nextElement();
			output.writeUTF(child.name);
			output.writeInt(child.recordId);
		}

		output.writeInt(countEntries(false));

		for (Enumeration e = files.elements(); e.hasMoreElements(); ) {

			child = (FileEntry) e.nextElement();
			output.writeUTF(child.name);
			output.writeInt(child.recordId);
		}

		fileSystem.writeData(recordId, output.toByteArray());
	}

	public final Directory openDirectory(String name)
			throws FileSystemException {
		// Creates a new subdirectory; an existing one of that name gives ALREADY_EXISTS, while
		// getDirectory opens an existing one.
		return (Directory) lookup(name, true);
	}

	protected final void close() {
		for (FileEntry current = firstChild, next; current != null; current = next) {
			// The successor is read first because reset clears next.
			next = current.next;
			if (current instanceof Directory)
				((Directory) current).close();
			else
				current.reset();
		}

		// Records are not touched; only the in-memory nodes are cleared.
		reset();
	}

	public final void removeEntry(String name) throws FileSystemException {
		// Only files can be removed this way, and without recursion.
		removeChild(requireFile(name), false);
	}
	
}

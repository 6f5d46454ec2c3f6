/*
 * Shared state of files and directories: the owning file system, the parent, the next sibling in
 * the parent's list, the name and the record id. reset clears it all, after which checkOpen fails
 * with NOT_MOUNTED.
 */
package unnamed;

class FileEntry {

	protected FileSystem fileSystem;

	protected Directory parent;

	protected FileEntry next;

	protected String name;

	protected int recordId;

	protected FileEntry(FileSystem fileSystem, Directory parent, FileEntry next,
			String name, int recordId) {
		this.fileSystem = fileSystem;
		this.parent = parent;
		this.next = next;
		this.name = name;
		this.recordId = recordId;
	}

	protected final void checkOpen() throws FileSystemException {
		// Also fails after unmount, which sets the storage to null.
		if (fileSystem == null || !fileSystem.isOpen())
			throw new FileSystemException(FileSystemException.NOT_MOUNTED);
	}

	protected final void reset() {
		fileSystem = null;
		parent = null;
		next = null;
		name = null;
		recordId = 0;
	}
}

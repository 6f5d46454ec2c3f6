/*
 * Tree of files and directories kept as records of a named Storage. mount restores the tree from
 * the root record, and format creates a new storage with an empty root record. Paths are then
 * resolved from the root, and unmount closes the storage and clears every node. Directory and File
 * call back into appendData, readData, writeData and truncate for their records. The enabled flag
 * decides whether a directory rewrites its record after each change.
 */
package unnamed;

public final class FileSystem {

	private static final String DEFAULT_SEPARATOR = String.valueOf('/');

	private Storage storage = null;

	private Directory root = null;

	private boolean enabled = true;

	/**
	 * A null name, or one longer than 32 characters, is rejected before any storage is opened.
	 */
	private FileSystem(String name, boolean create) throws FileSystemException {
		if (name == null || name.length() > 32)
			throw new FileSystemException(FileSystemException.BAD_SYSTEM_NAME);

		storage = openStorage(name, create);

		root = Directory.createRoot(this);

		// An empty directory record: two zero ints for no subdirectories and no files.
		if (create)
			appendData(new byte[8]);
		else
			root.restore();
	}

	private static Storage openStorage(String name, boolean createIfNecessary)
			throws FileSystemException {
		// Formatting refuses a name that already opens as existing storage, raising SYSTEM_EXISTS.
		if (createIfNecessary && isFormatted(name))
			throw new FileSystemException(FileSystemException.SYSTEM_EXISTS);

		try {
			return Storage.openStorage(name, createIfNecessary);
		} catch (NotFoundException e) {
			throw new FileSystemException(FileSystemException.SYSTEM_NOT_FOUND);
		} catch (FullException e) {
			throw new FileSystemException(FileSystemException.FULL);
		} catch (StorageException e) {
			throw new FileSystemException(e);
		}
	}

	private FileEntry resolve(String path, boolean isDirectory)
			throws FileSystemException {
		checkMounted();

		String[] aPath = null;
		// Paths must be absolute; a null or empty path, or one not starting with '/', gives
		// BAD_PATH.
		if (path == null || path.length() == 0 || path.charAt(0) != '/')
			throw new FileSystemException(FileSystemException.BAD_PATH);

		String separator = DEFAULT_SEPARATOR;

		// Splits on '/', keeping empty parts. For "/a/b" the separators sit at 0 and 2, so aPath
		// has 3 items: "" before the leading slash, "a" and "b".
		if (path != null && separator != null) {
			int pathLength = path.length();
			int separatorLength = separator.length();
			int pos = path.indexOf(separator, 0);
			int occurrences = 0;
			while (pos >= 0) {
				++occurrences;
				pos = path.indexOf(separator, pos + separatorLength);
			}
			aPath = new String[occurrences + 1];
			int itemPos = 0;
			pos = 0;
			pos = path.indexOf(separator, pos);
			int nextPos;
			int itemStart = -separatorLength;
			for (; pos >= 0; pos = nextPos) {
				aPath[(itemPos++)] = path.substring(itemStart + separatorLength, pos);
				nextPos = path.indexOf(separator, pos + separatorLength);
				itemStart = pos;
			}
			aPath[itemPos] = path.substring(itemStart + separatorLength, pathLength);
		}
		int dirLength = aPath.length;
		Directory directory = root;
		// "/" alone is the root
		if (path.length() == 1) {
			if (isDirectory)
				return root;
			// A file cannot be named by "/".
			throw new FileSystemException(FileSystemException.FILE_NOT_FOUND);
		}
		// Every part between the leading empty item and the last must be an existing directory.
		// For "/a/b" only "a" is walked, then "b" is looked up with the requested kind. A trailing
		// slash leaves an empty last part, which is never found.
		for (int i = 1; i < dirLength - 1; ++i)
			directory = (Directory) directory.getEntry(aPath[i],
					true);

		return directory.getEntry(aPath[(dirLength - 1)],
				isDirectory);
	}

	public static boolean isFormatted(String name) {
		boolean test = true;
		try {
			// True only when the storage opens without creating and then closes without error.
			openStorage(name, false).close();
		} catch (Exception e) {
			test = false;
		}
		return test;
	}

	public static FileSystem mount(String name) throws FileSystemException {
		return new FileSystem(name, false);
	}

	public static FileSystem format(String name) throws FileSystemException {
		return new FileSystem(name, true);
	}

	protected final int appendData(byte[] data) throws FileSystemException {
		try {
			// Returns the id of the new record.
			return storage.appendRecord(data, 0, data.length);
		} catch (FullException e) {
			throw new FileSystemException(FileSystemException.FULL);
		} catch (StorageException e) {
			throw new FileSystemException(e);
		}
	}

	public final File getFile(String path) throws FileSystemException {
		return (File) resolve(path, false);
	}

	public final void unmount() throws FileSystemException {
		checkMounted();

		try {
			storage.close();
		} catch (StorageException e) {
			throw new FileSystemException(e);
		}

		// Resets every node, so entries that callers still hold fail with NOT_MOUNTED.
		root.close();
		root = null;
		storage = null;
	}

	protected final void writeData(int recordId, byte[] data)
			throws FileSystemException {
		try {
			storage.writeRecord(recordId, data, 0, data.length);
		} catch (FullException e) {
			throw new FileSystemException(FileSystemException.FULL);
		} catch (CorruptedException e) {
			throw new FileSystemException(FileSystemException.CORRUPTED);
		} catch (StorageException e) {
			throw new FileSystemException(e);
		}
	}

	public final void setEnabled(boolean v) {
		enabled = v;
	}

	protected final byte[] readData(int recordId) throws FileSystemException {
		try {
			byte[] result = storage.getRecord(recordId);

			// A missing record reads as empty, as the record of a new file does.
			return result == null ? new byte[] {} : result;
		} catch (CorruptedException e) {
			throw new FileSystemException(FileSystemException.CORRUPTED);
		} catch (StorageException e) {
			throw new FileSystemException(e);
		}
	}

	public final Directory getDirectory(String path) throws FileSystemException {
		return (Directory) resolve(path, true);
	}

	protected final void truncate(int recordId) throws FileSystemException {
		try {
			storage.deleteRecord(recordId);
		} catch (CorruptedException e) {
			throw new FileSystemException(FileSystemException.CORRUPTED);
		} catch (StorageException e) {
			throw new FileSystemException(e);
		}
	}

	protected final boolean isOpen() {
		return storage != null;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	/**
	 * Any failure, including a bad path or an unmounted system, gives false.
	 */
	public final boolean exists(String path) {
		try {
			getFile(path);

			return true;
		} catch (FileSystemException e) {
			return false;
		}
	}

	public final File getOrCreateFile(String path) throws FileSystemException {
		// A relative path is taken as starting at the root.
		if (!path.startsWith("/"))
			path = new StringBuffer("/").append(path).toString();

		Directory current = root;
		int start = 1;
		int end = path.indexOf("/", start);

		// Each part followed by '/' is a directory, opened if present or created if not.
		// "save/slot1" becomes "/save/slot1", where start 1 and end 5 give "save". Then start 6
		// finds no further '/', and the loop ends with "slot1" as the file name.
		while ((start != -1) && (end != -1)) {
			String subdir = path.substring(start, end);
			try {
				current = current.getDirectory(subdir);
			} catch (FileSystemException e) {
				current = current.openDirectory(subdir);
			}
			start = end + 1;
			end = path.indexOf("/", start);
		}

		String fileName = path.substring(path.lastIndexOf('/') + 1);

		// An existing file is removed and a new empty one created, so earlier content is always
		// discarded.
		if (current.exists(fileName))
			current.removeEntry(fileName);

		return current.getFile(fileName);
	}

	public final void removeTree(String path) throws FileSystemException {
		// Saves the named directory, then each ancestor up to the root. The root is its own
		// parent, so only the root check ends the loop.
		for (Directory dir = getDirectory(path); dir != null; dir = dir.parent) {
			dir.save();

			if (root == dir)
				break;
		}
	}
	
	private void checkMounted() throws FileSystemException {
		if(storage==null) throw new FileSystemException(FileSystemException.NOT_MOUNTED);
	}

}

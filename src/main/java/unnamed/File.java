/*
 * File node whose whole content is one storage record: reads fetch that record and writes replace
 * it. Both first check that the file system is still mounted.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class File extends FileEntry {

	protected File(FileSystem fileSystem, Directory parent, FileEntry next,
			String name, int recordId) {
		super(fileSystem, parent, next, name, recordId);
	}

	private byte[] readBytes() throws FileSystemException {
		checkOpen();

		return fileSystem.readData(recordId);
	}

	private ByteArrayInputStream openStream() throws FileSystemException {
		// readData turns a null record into an empty array, so the stream is empty rather than
		// failing.
		ByteArrayInputStream result = new ByteArrayInputStream(readBytes());

		try {
			// Closing a ByteArrayInputStream has no effect, so the stream stays readable.
			result.close();
		} catch (Exception e) {
			// ignore
		}

		return result;
	}

	public final DataInputStream openInput() throws FileSystemException {
		return new DataInputStream(openStream());
	}

	public final void write(byte[] data) throws FileSystemException {
		checkOpen();

		// Replaces the whole record; there is no append or offset.
		fileSystem.writeData(recordId, data);
	}
}

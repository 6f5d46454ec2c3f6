/*
 * Reads big-endian ints and modified UTF-8 strings from a byte array, turning stream errors into
 * FileSystemException with the IO code.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class DataReader extends ByteArrayInputStream {

	private DataInputStream reader;

	public DataReader(byte[] data) {
		super(data);

		// The DataInputStream wraps this object, so each read consumes this object's own buffer.
		// Reading past the end raises EOFException, which becomes a FileSystemException.
		reader = new DataInputStream(this);
	}

	public final int readInt() throws FileSystemException {
		try {
			return reader.readInt();
		} catch (IOException e) {
			throw new FileSystemException(e);
		}
	}

	public final String readUTF() throws FileSystemException {
		try {
			return reader.readUTF();
		} catch (IOException e) {
			throw new FileSystemException(e);
		}
	}

}

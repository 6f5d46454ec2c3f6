/*
 * Collects big-endian ints and modified UTF-8 strings in memory for toByteArray, turning stream
 * errors into FileSystemException with the IO code.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DataWriter extends ByteArrayOutputStream {

	private DataOutputStream writer;

	public DataWriter() {
		// Wrapping this object means every DataOutputStream write lands in this buffer.
		writer = new DataOutputStream(this);
	}

	public final void writeInt(int value) throws FileSystemException {
		try {
			writer.writeInt(value);
		} catch (IOException e) {
			throw new FileSystemException(e);
		}
	}

	public final void writeUTF(String string) throws FileSystemException {
		try {
			// writeUTF fails for a string whose encoding exceeds 65535 bytes; that error is
			// wrapped like any other.
			writer.writeUTF(string);
		} catch (IOException e) {
			throw new FileSystemException(e);
		}
	}

	/**
	 * OutputStream declares write(byte[]) as throwing IOException; this override drops that clause
	 * so callers need no catch.
	 */
	@Override
	public final void write(byte[] data) {
		write(data, 0, data.length);
	}

}

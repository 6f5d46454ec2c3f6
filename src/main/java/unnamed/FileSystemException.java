/*
 * Error raised by the file system, carrying a numeric code and a message taken from a table
 * indexed by that code. Code 10 gives "File not found.", and slot 0 holds the generic message used
 * for out-of-range codes. Storage and IO failures get codes 14 and 15, with the cause's text
 * appended to their message.
 */
package unnamed;

import java.io.IOException;

public final class FileSystemException extends Exception {

	public final static int BAD_SYSTEM_NAME = 6;

	public final static int ROOT = 13;

	public final static int STORE = 14;

	public final static int IO = 15;

	public final static int BAD_NAME = 8;

	public final static int BAD_PATH = 7;

	public final static int ALREADY_EXISTS = 11;

	public final static int FILE_NOT_FOUND = 10;

	public final static int PATH_NOT_FOUND = 9;

	public final static int SYSTEM_NOT_FOUND = 1;
	
	public final static int SYSTEM_EXISTS = 3;

	public final static int NOT_MOUNTED = 2;

	public final static int CORRUPTED = 5;

	public final static int FULL = 4;

	public final static int PATH_NOT_EMPTY = 12;

	/**
	 * Indexed by code, so each message must sit at the position of its constant.
	 */
	private static final String[] CAUSES = { "File system error.",
			"File system not found.", "File system not mounted.",
			"File system already exists.", "File system is full.",
			"File system is corrupted.", "Bad file system name.",
			"Bad path.", "Bad file / directory name.",
			"Path not found.", "File not found.",
			"File / directory already exists.", "Path is not empty.",
			"Can't delete root directory.", "RecordStore related error:",
			"InputOutput related error:" };

	public final byte code;

	public FileSystemException(int code) {
		// A code outside 0 to 15 gets the generic message but is still stored, cast to a byte.
		super(code >= 0 && code <= 15 ? CAUSES[code] : CAUSES[0]);

		this.code = (byte) code;
	}

	public FileSystemException(StorageException e) {
		super(new StringBuffer().append(CAUSES[STORE]).append(
				e.toString()).toString());

		code = STORE;

		// The cause's stack trace is printed; the cause is only quoted in the message, not
		// attached to this exception.
		e.printStackTrace();
	}

	public FileSystemException(IOException e) {
		super(new StringBuffer().append(CAUSES[IO]).append(
				e.toString()).toString());

		code = IO;

		e.printStackTrace();
	}

}

package unnamed;

import java.io.PrintStream;

/**
 * The game's log, written to standard error. write() sends a report line to the report writer,
 * which the server can switch off (packet 25345 sets it to null).
 */
public class Logger {
	/** Where write() sends report lines; null drops them. */
	public static PrintStream writer = System.err;

	public static void error(String message, Throwable ex) {
		System.err.println("E " + message);
		if (ex != null)
			ex.printStackTrace();
	}

	public static void warn(String message) {
		System.err.println("W " + message);
	}

	public static void warn(String message, Exception ex) {
		System.err.println("W " + message);
		if (ex != null)
			ex.printStackTrace();
	}

	public static void debug(String message) {
		System.err.println("D " + message);
	}

	/** A report line for the given application id. */
	public static void write(String message, String appId) {
		PrintStream out = writer;
		if (out != null)
			out.println("R " + appId + " " + message);
	}
}

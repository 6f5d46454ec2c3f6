package unnamed;

/**
 * The game's log, written to standard error.
 */
public class Logger {

	public static void error(String message, Throwable ex) {
		System.err.println("E " + message);
		if (ex != null)
			ex.printStackTrace();
	}

}

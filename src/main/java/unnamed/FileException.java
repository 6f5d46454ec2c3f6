package unnamed;

/**
 * The framework could not open what it was asked to (a URL or a file).
 */
public class FileException extends Exception {

	public FileException(String message) {
		super(message);
	}
}

package unnamed;

/**
 * Base of the storage errors: the store is missing, full, closed, or holds a bad record.
 */
public class StorageException extends Exception {

	public StorageException(String reason) {
		super(reason);
	}

	public StorageException() {
	}

}

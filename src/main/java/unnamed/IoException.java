package unnamed;

/**
 * Thrown to indicate that an error occurred during IO with the storage.
 */
public final class IoException extends StorageException {

}

package unnamed;

/**
 * Thrown to indicate that the storage is full.
 */
public final class FullException extends StorageException {

}

package unnamed;

/**
 * Thrown when the stored data is found to be corrupted.
 */
public final class CorruptedException extends StorageException {


}

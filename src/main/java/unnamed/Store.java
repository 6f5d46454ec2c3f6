package unnamed;

/**
 * A connection-like container (base of RecordContainer).
 */
public interface Store {
}

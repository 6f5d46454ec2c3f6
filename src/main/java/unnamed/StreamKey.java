package unnamed;

/**
 * Picks the records a channel reads: only those whose data matches.
 */
public interface StreamKey {
	public boolean matches(byte[] data);
}

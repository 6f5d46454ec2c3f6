package unnamed;

/**
 * Orders the records a channel reads: negative when a comes before b, 0 when equal, else positive.
 */
public interface StreamOptions {
	public int compare(byte[] a, byte[] b);
}

/*
 * A source of ints that can report whether it is ready to be read.
 */
package unnamed;

public interface Channel {
	public boolean isReady();

	public int read() throws CorruptedException;
}

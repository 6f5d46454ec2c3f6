/*
 * A record that exposes its contents as a byte array.
 */
package unnamed;

public interface ByteRecord extends Record2 {
    public byte[] getData();
}

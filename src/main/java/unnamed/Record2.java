package unnamed;

/**
 * A message-like entry of a RecordContainer (base of NamedRecord and ByteRecord).
 */
public interface Record2 {
}

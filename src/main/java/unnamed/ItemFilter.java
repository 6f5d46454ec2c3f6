package unnamed;

/** Test applied by FilteredCursor to each node of a LinkedList. */
public interface ItemFilter {
	/** Non-zero when the object passes. */
	int matches(Object obj);
}

package unnamed;

/**
 * Walks a LinkedList and yields the nodes its ItemFilter matches. The next match is found ahead of
 * time, so the node just returned may be re-linked into another list.
 */
public class FilteredCursor {
	private final ItemFilter filter;
	private ListNode pending;

	public FilteredCursor(ListNode start, ItemFilter filter) {
		this.filter = filter;
		this.pending = seek(start);
	}

	private ListNode seek(ListNode node) {
		while (node != null && filter.matches(node) == 0) {
			node = node.next();
		}
		return node;
	}

	public boolean hasNext() {
		return pending != null;
	}

	/** The next matching node, or null when there is none. */
	public ListNode nextItem() {
		ListNode node = pending;
		if (node != null) {
			pending = seek(node.next());
		}
		return node;
	}
}

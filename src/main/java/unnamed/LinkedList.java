package unnamed;

/**
 * Intrusive singly linked list of ListNodes. add() overwrites the node's link, so a node that is
 * added to a second list leaves the first one (read next() before adding, as ItemBag does).
 */
public class LinkedList {
	private ListNode head;
	private ListNode tail;
	private int count;

	public LinkedList() {
	}

	/** Appends the node at the end. */
	public void add(ListNode node) {
		node.link = null;
		if (tail == null) {
			head = node;
		} else {
			tail.link = node;
		}
		tail = node;
		count++;
	}

	public ListNode first() {
		return head;
	}

	public ListNode last() {
		return tail;
	}

	public int size() {
		return count;
	}

	/** The node at that position, or null past the end. */
	public ListNode get(int index) {
		ListNode node = head;
		for (int i = 0; node != null && i < index; i++) {
			node = node.next();
		}
		return index < 0 ? null : node;
	}

	/** Walks the nodes that the filter matches. */
	public FilteredCursor filter(ItemFilter filter) {
		return new FilteredCursor(head, filter);
	}

	public void clear() {
		head = null;
		tail = null;
		count = 0;
	}
}

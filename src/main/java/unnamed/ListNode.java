package unnamed;

/**
 * A node of an intrusive LinkedList: the element itself carries the link, so it can sit in one
 * list at a time.
 */
public class ListNode {
	/** The following node, set by LinkedList.add. */
	ListNode link;

	public final ListNode next() {
		return link;
	}
}

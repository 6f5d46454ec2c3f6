/*
 * Holds one mail message. The "smes" property composes the sender, send time and body text. "itm0"
 * to "itm3" return copies of the attachment slots at positions 0 to 3 of the "pack" list, or null
 * where the list is shorter.
 */
package unnamed;

public final class MailMessage extends Record {
	/**
	 * Walks "pack" counting positions and returns a copy of the matching ItemSlot, so a caller's
	 * changes do not reach the mail's own slot. An index past the end gives null. Every node is
	 * cast to ItemSlot.
	 */
	private Record getItemAt(int index) {
		ListNode node = getPack().first();
		int i = 0;

		while (node != null) {
			if (i == index) {
				return (ItemSlot) ((ItemSlot) node).copy(null);
			}
			node = node.next();
			i++;
		}
		return null;
	}

	@Override
	public final Record copy(Record record) {
		// Without a target, the copy is made into a new MailMessage so the subclass is kept.
		if (record == null) {
			record = new MailMessage();
		}
		return super.copy(record);
	}

	@Override
	public final Object getProperty(String property) {
		Object value = null;
		if ("smes".equals(property)) {
			StringBuffer s = new StringBuffer();
			s.append("Người gửi:").append(getString("from")).append("<br/>");
			s.append("Thời gian gửi:").append(getString("time"))
					.append("<br/>");
			s.append(getString("desc"));
			value = s.toString();
		} else if ("itm0".equals(property)) {
			value = getItemAt(0);
		} else if ("itm1".equals(property)) {
			value = getItemAt(1);
		} else if ("itm2".equals(property)) {
			value = getItemAt(2);
		} else if ("itm3".equals(property)) {
			value = getItemAt(3);
		} else {
			value = super.getProperty(property);
		}

		return value;
	}

	public final LinkedList getPack() {
		return ((ListRef) getChild("pack")).getList();
	}
}

package unnamed;

/**
 * Widget that holds and plays one animation (Action; else the one in its data, option img=@field),
 * centred, one tick a paint; with a team (update) it shows the members' heads (Player.headImage)
 * side by side instead.
 */
public class Board extends Widget {
	protected Action action;
	protected int index;
	/** The team members shown (Players), or null. */
	protected LinkedList members;

	public void setAction(Action action) {
		this.action = action;
	}

	/** Which drawing of the action the board shows (0 or 2). */
	public void setIndex(int index) {
		this.index = index;
	}

	/** Shows the heads of the team members (a LinkedList of Players; null: no team). */
	public void update(Object members) {
		this.members = (LinkedList) members;
	}

	/** The heads of the members, else the action (direction index) at the centre. */
	@Override
	protected void drawSelf(Painter g) {
		super.drawSelf(g);
		Action shown = shownAction();
		if (members != null && members.size() > 0) {
			int x = 0;
			for (ListNode n = members.first(); n != null; n = n.next()) {
				GameImage head = n instanceof Player ? ((Player) n).headImage : null;
				if (head != null) {
					Draw.drawImage(g, head, 0, x, height / 2, 6);
					x += head.getWidth();
				}
			}
		} else if (shown != null) {
			shown.setDirection(index);
			shown.paint(g, width / 2, height / 2);
			shown.update();
		}
	}

	/** The action set, else the Action in the data field of option img=@field (the say dialog's "anmt"). */
	private Action shownAction() {
		if (action != null) {
			return action;
		}
		String img = getOption("img");
		Object value = img != null && img.startsWith("@") ? lookup(img.substring(1)) : null;
		return value instanceof Action ? (Action) value : null;
	}
}

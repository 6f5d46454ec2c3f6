package unnamed;

/** Lock marks of pet slots: the values of a slot's "lock" attribute. */
public final class LockIcon {
	/** A slot that can be opened ("usekzs"). */
	public static final String LOCKED = "ui_lock.cpng";
	/** A pet's slot or an open empty slot. */
	public static final String UNLOCKED = "";

	private LockIcon() {
	}
}

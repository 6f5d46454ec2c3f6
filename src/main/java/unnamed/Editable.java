package unnamed;

/**
 * ClientCommandHandler's name (enterState) for the list pager of MainFrameHandler: commit starts
 * the list again at its first page, getValue is the offset the page request (16/8) carries, as
 * "sthyou" and resetGang do with MainFrameHandler.instance.
 */
public final class Editable {

	/** The pager of the list on screen. */
	public static final Editable current = new Editable();

	private Editable() {
	}

	/** {@link MainFrameHandler#reset}. */
	public void commit() {
		MainFrameHandler.instance.reset();
	}

	/** {@link MainFrameHandler#pageOffset}. */
	public int getValue() {
		return MainFrameHandler.instance.pageOffset();
	}
}

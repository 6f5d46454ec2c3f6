package unnamed;

/**
 * The script VM: runs a client script (NPC talk and menu entries, item use, task steps, server
 * scripts) for its owner record; the actions it performs go to its target (a ScriptHost).
 */
public class Script {
	private final String name;
	private final String source;
	private final Record owner;
	private ScriptHost target;

	public Script(String name, String source, Record owner) {
		this.name = name;
		this.source = source;
		this.owner = owner;
	}

	/** The record the script belongs to (an Entity, item, slot or task). */
	public Record getData() {
		return owner;
	}

	/** Where the script's actions go; null detaches it. */
	public void setTarget(ScriptHost target) {
		this.target = target;
	}

	/** Starts the script; blocking = run to its end before returning. */
	public void setBlocking(boolean blocking) {
		throw new UnsupportedOperationException("pending: scripts (" + name + ")");
	}

	/** Runs the script to its end on the caller's thread. */
	public void run() {
		throw new UnsupportedOperationException("pending: scripts (" + name + ")");
	}

	/** Goes on after the step the script waits for (a guide step) is done. */
	public void proceed() {
		throw new UnsupportedOperationException("pending: scripts (" + name + ")");
	}

	// Names other files call (same members)

	/** TaskRecord's name for {@link #setBlocking}. */
	public void update(boolean blocking) {
		setBlocking(blocking);
	}

	/** ItemMenuHandler's name for {@link #setBlocking}. */
	public void setActive(boolean blocking) {
		setBlocking(blocking);
	}

	/** GameController's name for {@link #setBlocking}. */
	public void start(boolean blocking) {
		setBlocking(blocking);
	}
}

package unnamed;

/** Receives the actions a Script performs. */
public interface ScriptHost {
	/** Performs action cmd with its arguments; the result goes back to the script. */
	Object onAction(Script script, Object cmd, Object[] args);
}

package unnamed;

/**
 * A timer or posted-event target (Scheduler, GameCanvas.postEvent).
 */
public interface Listener {

	/** Event id fired; true means the timer is finished. */
	boolean onTimer(int id);

	/** Timer id finished (returned true, fired its last time or was a one-shot). */
	void stopTask(int id);

	/** A name for logs. */
	String getTaskName();
}

package unnamed;

/**
 * Receives UI commands ("go(rlif)", "!back", ...) with their arguments; true means handled.
 */
public interface CommandHandler {

	boolean handleCommand(Object cmd, Object[] args);
}

package unnamed;

/** ClientCommandHandler's name for a widget that is pressed: every Widget is one. */
public interface Button2 {
	/** Runs what the widget does when pressed. */
	void press();
}

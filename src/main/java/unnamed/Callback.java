package unnamed;

/**
 * The lifecycle peer of a Controller: the host starts it and finishes it.
 */
public abstract class Callback {

	protected Controller controller;

	Callback(Controller controller) {
		this.controller = controller;
	}

	/** The host starts the controller. */
	public abstract void start();

	public abstract void setListener(StateListener listener);

	/** The host ends the controller; unconditional when it may not refuse. */
	public abstract void onFinish(boolean unconditional);
}

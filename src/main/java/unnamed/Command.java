package unnamed;

/**
 * A UI command: a name ("!back", "menu", "go") and its arguments, run by Game.dispatch.
 */
public class Command {

	public final String name;

	public final Object[] args;

	public Command(String name) {
		this(name, new Object[0]);
	}

	public Command(String name, Object[] args) {
		this.name = name;
		this.args = args;
	}
}

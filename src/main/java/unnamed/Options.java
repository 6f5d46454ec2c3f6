package unnamed;

/**
 * Client-side UI options (Options.getInstance()).
 */
public class Options {

	private static final Options instance = new Options();

	/** Whether a skill menu puts the focus on its first skill icon when it opens. */
	public boolean autoFocus;

	public static Options getInstance() {
		return instance;
	}
}

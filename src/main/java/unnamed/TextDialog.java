package unnamed;

/**
 * A native full-screen text box with a title (the MIDP TextBox), shown on the display; its
 * commands go to its listener.
 */
public class TextDialog {

	private final String title;

	private final int mode;

	private ScreenManager display;

	private CommandHandler listener;

	public TextDialog(String title, int mode) {
		this.title = title;
		this.mode = mode;
	}

	public void setDisplay(ScreenManager display) {
		this.display = display;
	}

	public void setListener(CommandHandler listener) {
		this.listener = listener;
	}

	public void setup(int a, Object b, boolean c, boolean d) {
		throw new UnsupportedOperationException("pending: ui");
	}

	public void showText(String text) {
		throw new UnsupportedOperationException("pending: ui");
	}
}

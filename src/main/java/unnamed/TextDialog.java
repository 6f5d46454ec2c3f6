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

	/** Number of buttons (1: OK only), the starting text, whether the text may be edited, whether a back button is added. */
	private int buttons = 1;
	private String initial;
	private boolean editable;
	private boolean cancelable;

	/**
	 * How the box is made: buttons (OK, then a second command "ok2"), a starting text (shown when
	 * showText gets none), editable, cancelable (adds "Quay lại").
	 */
	public void setup(int buttons, Object initial, boolean editable, boolean cancelable) {
		this.buttons = buttons;
		this.initial = initial == null ? null : initial.toString();
		this.editable = editable;
		this.cancelable = cancelable;
	}

	/**
	 * Shows the box with the text on the display. Its buttons run the listener's commands "ok"
	 * (and "ok2") with the text as argument, or "back".
	 */
	public void showText(String text) {
		final String shown = text != null ? text : initial != null ? initial : "";
		final GameScreen form = new GameScreen(title);
		final EditItem item = new EditItem(title, shown, Math.max(256, shown.length()), editable ? mode : 0);
		form.append(item);
		final MenuItem[] items = new MenuItem[buttons + (cancelable ? 1 : 0)];
		for (int i = 0; i < buttons; i++) {
			items[i] = new MenuItem(i == 0 ? "OK" : "OK " + (i + 1), 4, i + 1);
		}
		if (cancelable) {
			items[items.length - 1] = new MenuItem("Quay lại", 2, 1);
		}
		for (int i = 0; i < items.length; i++) {
			form.addCommand(items[i]);
		}
		form.setMenuListener(new GameScreen.MenuListener() {
			public void onMenuItemSelected(MenuItem chosen) {
				String typed = item.getText();
				for (int i = 0; i < items.length; i++) {
					if (items[i] == chosen && listener != null) {
						boolean back = cancelable && i == items.length - 1;
						listener.handleCommand(back ? "back" : i == 0 ? "ok" : "ok" + (i + 1), back ? new Object[0] : new Object[] { typed });
					}
				}
			}
		});
		if (display != null) {
			display.setCurrent(form);
		}
	}
}

package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

/**
 * What a user does in the account tests, through the program's own windows: wait for a window,
 * tap a widget (its command, as a tap runs it), type into a field, read what a window shows.
 */
final class AccountSteps {

	private AccountSteps() {
	}

	/** Waits until the top window is key. */
	static void waitScreen(AppFixture app, String key) {
		app.waitUntil("window " + key, () -> key.equals(app.topScreenKey()));
	}

	/** Taps the widget key of the top window (it must be enabled). */
	static void tap(AppFixture app, String key) {
		app.onGameThread(() -> {
			Widget w = Game.getCurrentScreen().getChild(key);
			assertNotNull("no widget " + key + " on " + Game.getCurrentScreen().name, w);
			assertTrue(key + " is disabled", w.isEnabled());
			w.activate();
		});
	}

	/** Puts text into the field key of the top window. */
	static void type(AppFixture app, String key, String text) {
		app.onGameThread(() -> Game.getCurrentScreen().getChild(key).setText(text));
	}

	/** The text of widget key on the top window. */
	static String text(AppFixture app, String key) {
		return app.onGameThread(() -> Game.getCurrentScreen().getChild(key).getText());
	}

	/** The whole text of the message box on top (showMessage / showDialog: its "text" widget). */
	static String message(AppFixture app) {
		app.waitUntil("a message", () -> "alert".equals(app.topScreenKey()));
		return text(app, "text");
	}

	/** The text of the toast now shown, or null. */
	static String toast(AppFixture app) {
		return app.onGameThread(() -> {
			Widget t = com.ea.product.MainMIDlet.findScreen("toast");
			return t == null ? null : t.getChild("text").getText();
		});
	}

	/** From the start to the main menu. */
	static void toMain(AppFixture app) {
		app.waitUntil("main menu", 15000, () -> "main".equals(app.topScreenKey()));
	}

	/** Main menu → "lgon" → account and password → the server list "arlt". */
	static void logIn(AppFixture app, String name, String password) {
		toMain(app);
		tap(app, "lgon");
		waitScreen(app, "lgon");
		type(app, "acct", name);
		type(app, "pswd", password);
		tap(app, "ok");
		waitScreen(app, "arlt");
	}

	/** Records the key of each window shown, frame by frame (an every-frame timer of the game thread). */
	static final class ScreenLog implements Listener {
		final Vector keys = new Vector();

		/** Also prints "screen KEY" (the start command). */
		boolean print;

		/** Starts the program again with the log running from its first frame. */
		ScreenLog restart(AppFixture app) throws Exception {
			app.stop();
			Scheduler.instance.startTimer(this, 0x5C7);
			app.start();
			return this;
		}

		void stop(AppFixture app) {
			app.onGameThread(() -> Scheduler.instance.cancel(this));
		}

		public boolean onTimer(int id) {
			Widget top = Game.getCurrentScreen();
			String key = top == null ? null : top.name;
			synchronized (keys) {
				if (key != null && (keys.isEmpty() || !key.equals(keys.lastElement()))) {
					keys.addElement(key);
					if (print)
						System.out.println("screen " + key);
				}
			}
			return false;
		}

		public void stopTask(int id) {
		}

		public String getTaskName() {
			return "screens";
		}
	}
}

package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): EaActivity under Robolectric with native graphics and the stand-in
 * server on a free loopback port (AppFixture), then the script of -Dplay.script, one action a line:
 * <pre>
 *   tap KEY        the widget KEY of the top window (a touch at its centre)
 *   tap X Y        a touch at view coordinates
 *   key NAME       UP DOWN LEFT RIGHT FIRE SOFT1 SOFT2
 *   type TEXT      into the open text field
 *   wait MS
 *   shot NAME      the screen into target/play/NAME.png
 * </pre>
 * Blank lines and lines starting with # are skipped. -Dplay.account=NAME:PASSWORD makes that account on
 * the server first. Without a script it waits for the main menu and saves target/play/main.png.
 * Prints "screen KEY" for each window shown and "send N" / "recv N" for each packet (N = main*256+sub).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

	@Rule
	public AppFixture app = new AppFixture();

	private final File out = new File("target/play");

	@Test
	public void play() throws Exception {
		out.mkdirs();
		PacketBuilder.trace = System.out;
		AccountSteps.ScreenLog screens = new AccountSteps.ScreenLog();
		screens.print = true;
		screens.restart(app);
		String account = System.getProperty("play.account");
		if (account != null && account.indexOf(':') > 0) {
			int colon = account.indexOf(':');
			app.server.loginPart.addAccount(account.substring(0, colon), account.substring(colon + 1));
		}
		String script = System.getProperty("play.script");
		if (script == null || script.length() == 0) {
			AccountSteps.toMain(app);
			shot("main");
			return;
		}
		try (BufferedReader in = new BufferedReader(new FileReader(script, java.nio.charset.StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#"))
					run(line);
			}
		}
	}

	/** One script line. */
	private void run(String line) throws IOException {
		System.out.println("> " + line);
		int space = line.indexOf(' ');
		String op = space < 0 ? line : line.substring(0, space);
		String arg = space < 0 ? "" : line.substring(space + 1).trim();
		if ("tap".equals(op)) {
			String[] xy = arg.split("\\s+");
			if (xy.length == 2 && xy[0].matches("\\d+") && xy[1].matches("\\d+"))
				touch(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
			else
				tap(arg);
			app.onGameThread(() -> { }); // the frame that takes the touch
		} else if ("key".equals(op)) {
			int code = keyCode(arg);
			GameCanvas.instance.keyEvent((byte) 10, code);
			GameCanvas.instance.keyEvent((byte) 11, code);
		} else if ("type".equals(op)) {
			type(arg);
		} else if ("wait".equals(op)) {
			long end = System.currentTimeMillis() + Long.parseLong(arg);
			while (System.currentTimeMillis() < end) {
				app.idle();
				GameCanvas.delay(10);
			}
		} else if ("shot".equals(op)) {
			shot(arg);
		} else {
			throw new IllegalArgumentException("unknown script line: " + line);
		}
		app.onGameThread(() -> { }); // the frame that takes the action
	}

	/** A touch (press, release) at the centre of the widget key of the top window (waited for). */
	private void tap(String key) {
		app.waitUntil("widget " + key, () -> app.onGameThread(() -> {
			Widget top = Game.getCurrentScreen();
			return top != null && (top.name.equals(key) || top.getChild(key) != null);
		}));
		int[] centre = app.onGameThread(() -> {
			Widget top = Game.getCurrentScreen();
			Widget w = top == null ? null : top.name.equals(key) ? top : top.getChild(key);
			if (w == null)
				throw new IllegalStateException("no widget " + key + " on " + (top == null ? "no window" : top.name));
			int x = w.x + w.width / 2, y = w.y + w.height / 2;
			for (Widget p = w.parent; p != null; p = p.parent) {
				x += p.x;
				y += p.y;
			}
			return new int[] { x, y };
		});
		touch(centre[0], centre[1]);
	}

	private void touch(int x, int y) {
		GameCanvas.instance.pointerEvent((byte) 20, x, y);
		GameCanvas.instance.pointerEvent((byte) 21, x, y);
	}

	/**
	 * Text into the open text field: the native form a tapped EditField opened (its field, then its
	 * OK button, as the user would), else the field that has the focus on the top window.
	 */
	private void type(String text) {
		app.idle();
		MenuScreen current = ScreenManager.getCurrent();
		if (current instanceof GameScreen) {
			GameScreen form = (GameScreen) current;
			((EditItem) form.getItem(0)).setText(text);
			form.buttonBar.getChildAt(0).performClick();
			app.idle();
			return;
		}
		app.onGameThread(() -> {
			Widget w = Game.getCurrentScreen();
			while (w.getFocused() != null && w.getFocused() != w)
				w = w.getFocused();
			if (!(w instanceof EditField))
				throw new IllegalStateException("no text field open");
			w.setText(text);
		});
	}

	private static int keyCode(String name) {
		switch (name) {
		case "UP":
			return KeyEvent.KEYCODE_DPAD_UP;
		case "DOWN":
			return KeyEvent.KEYCODE_DPAD_DOWN;
		case "LEFT":
			return KeyEvent.KEYCODE_DPAD_LEFT;
		case "RIGHT":
			return KeyEvent.KEYCODE_DPAD_RIGHT;
		case "FIRE":
			return KeyEvent.KEYCODE_DPAD_CENTER;
		case "SOFT1":
			return KeyEvent.KEYCODE_SOFT_LEFT;
		case "SOFT2":
			return KeyEvent.KEYCODE_SOFT_RIGHT;
		default:
			throw new IllegalArgumentException("unknown key " + name);
		}
	}

	/** The game view as it is now, into target/play/NAME.png. */
	private void shot(String name) throws IOException {
		app.onGameThread(() -> { });
		app.onGameThread(() -> { }); // two frames: the last state is painted
		app.idle();
		View view = GameCanvas.instance.getView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		File f = new File(out, name + ".png");
		try (OutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("shot " + f.getPath());
	}
}

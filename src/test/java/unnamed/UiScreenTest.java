/*
 * Drives the running app the way a user would, through AppFixture. Touches are a press and release
 * at a widget's centre, sent to GameCanvas. Waits poll the key of the top window, and reads of
 * game state go through onGameThread. Each test first leaves only the main menu on the display.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.Button;

import com.ea.product.MainMIDlet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The windows as the user meets them: screens by key, taps on buttons, back, message boxes, the number box, text entry. */
@RunWith(RobolectricTestRunner.class)
public class UiScreenTest {

	@Rule
	public AppFixture app = new AppFixture();

	/** A touch (press, release) at the centre of the widget key of the top window. */
	private void touch(String key) {
		// The centre is the origin plus half the size: for example, origin (10,20) and size 60x30
		// give (40,35). It is read on the game thread, while the events are sent from the test
		// thread.
		int[] at = app.onGameThread(() -> {
			Widget w = Game.getCurrentScreen().getChild(key);
			return new int[] { w.getOriginX() + w.width / 2, w.getOriginY() + w.height / 2 };
		});
		GameCanvas.instance.pointerEvent((byte) 20, at[0], at[1]);
		GameCanvas.instance.pointerEvent((byte) 21, at[0], at[1]);
	}

	/** The main menu alone on the display; the start's timers stop, so nothing else opens windows. */
	private void mainMenu() {
		app.onGameThread(() -> {
			Scheduler.instance.cancel(MainFrameHandler.instance);
			MainMIDlet.setCurrent(MainMIDlet.loadScreen("main", new Attributes()));
		});
	}

	private void waitTop(String key) {
		app.waitUntil("window " + key, () -> key.equals(app.topScreenKey()));
	}

	@Test
	public void buttonRunsItsHandlersCommandAndBackCloses() {
		mainMenu();
		touch("abut");
		waitTop("abut");
		touch("back");
		waitTop("main");
	}

	@Test
	public void dialogButtonsRunTheirCommands() {
		mainMenu();
		// Labels and commands pair by index, so b0 runs "close" and b1 runs "go(help)".
		app.onGameThread(() -> MainMIDlet.showDialog("Xem trợ giúp?", new String[] { "Quay lại", "Xem" }, new String[] { "close", "go(help)" }));
		waitTop("alert");
		touch("b0");
		waitTop("main");
		app.onGameThread(() -> MainMIDlet.showDialog("Xem trợ giúp?", new String[] { "Quay lại", "Xem" }, new String[] { "close", "go(help)" }));
		waitTop("alert");
		touch("b1");
		waitTop("help");
		// Following a button's command also removes the alert window.
		assertNull(app.onGameThread(() -> MainMIDlet.findScreen("alert")));
	}

	@Test
	public void typedNumberReturnsOnac() {
		mainMenu();
		Attributes data = new Attributes();
		data.put("bpzj", Integer.valueOf(1000));
		// bjbm opens with bpzj set to 1000, and the command inpp then opens its number box.
		app.onGameThread(() -> MainMIDlet.openScreen("bjbm", data));
		app.onGameThread(() -> Game.dispatch(new Command("inpp")));
		waitTop("input");
		// Touching the number field opens a separate text form; the wait below picks it up from
		// ScreenManager.
		touch("num");
		app.waitUntil("text form", () -> ScreenManager.getCurrent() instanceof GameScreen);
		GameScreen form = (GameScreen) ScreenManager.getCurrent();
		// The app is let go idle before the text is set and the form's first button is clicked.
		app.idle();
		((EditItem) form.getItem(0)).setText("250");
		((Button) form.buttonBar.getChildAt(0)).performClick();
		app.waitUntil("typed number", () -> "250".equals(app.find("num").getText()));
		touch("inok");
		waitTop("bjbm");
		// The confirmed 250 reaches both bidAmount and the bmfi field of bjbm.
		assertEquals(250, ClientCommandHandler.getInstance().bidAmount);
		assertEquals("250", app.onGameThread(() -> MainMIDlet.findScreen("bjbm").getChild("bmfi").getText()));
	}
}

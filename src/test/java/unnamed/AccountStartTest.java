package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.AccountSteps.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ea.product.MainMIDlet;

/** Jobs 1 and 7 of the account screens: the start up to the main menu; about, help and exit. */
@RunWith(RobolectricTestRunner.class)
public class AccountStartTest {

	@Rule
	public AppFixture app = new AppFixture();

	/** Splash, loading with its bar, then the main menu with the version and the buttons of a new user. */
	@Test
	public void startShowsSplashLoadingThenMainMenu() throws Exception {
		ScreenLog log = new ScreenLog().restart(app);
		toMain(app);
		log.stop(app);
		assertEquals("[splg, rsld, main]", log.keys.toString());
		assertEquals("V" + MainMIDlet.version, text(app, "_ver"));
		assertTrue(app.find("qregt").isEnabled());
		assertTrue(app.find("regr").isEnabled());
	}

	/** About and help show their texts; exit asks, and its confirm button closes the app. */
	@Test
	public void aboutHelpAndExit() {
		toMain(app);
		tap(app, "abut");
		waitScreen(app, "abut");
		assertTrue(text(app, "_about").contains(MainMIDlet.version));
		tap(app, "back");
		waitScreen(app, "main");
		tap(app, "help");
		waitScreen(app, "help");
		assertEquals(Game.getText("help_msg"), text(app, "_help"));
		tap(app, "back");
		waitScreen(app, "main");
		tap(app, "exit");
		waitScreen(app, "exit");
		assertFalse(app.activity.isFinishing());
		tap(app, "ok");
		app.waitUntil("the app closes", () -> app.activity.isFinishing());
	}
}

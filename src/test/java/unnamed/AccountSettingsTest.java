/*
 * Drives the settings window "setg" with AccountSteps, whose taps and reads run on the game
 * thread, while AppFixture stops and starts the program. One test flips the network and data-use
 * toggles, saves them and checks that a restart shows the same texts. The other saves a file
 * through ImageLoader, then clears the cache twice.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static unnamed.AccountSteps.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: the client settings "setg". */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

	@Rule
	public AppFixture app = new AppFixture();

	/** The network and data-use toggles are saved and shown again after a restart. */
	@Test
	public void togglesSurviveRestart() throws Exception {
		toMain(app);
		tap(app, "setg");
		waitScreen(app, "setg");
		String net = text(app, "netset");
		String flux = text(app, "fluxset");
		tap(app, "chnet");
		tap(app, "chflux");
		String net2 = text(app, "netset");
		String flux2 = text(app, "fluxset");
		// The network text is either "net" or "wap", so one tap gives the other: "net" becomes
		// "wap".
		assertEquals(net.equals("net") ? "wap" : "net", net2);
		assertNotEquals(flux, flux2);
		// Waiting for "main" shows the save command has run before the program is stopped.
		tap(app, "sset");
		waitScreen(app, "main");
		app.stop();
		app.start();
		toMain(app);
		tap(app, "setg");
		waitScreen(app, "setg");
		assertEquals(net2, text(app, "netset"));
		assertEquals(flux2, text(app, "fluxset"));
	}

	/** "clearrms" deletes the files an update saved and says so; a second time says there is nothing left. */
	@Test
	public void clearCacheDeletesSavedFiles() {
		toMain(app);
		byte[] saved = { 1, 2, 3 };
		app.onGameThread(() -> ImageLoader.instance.saveFile("x.bin", saved));
		// The file is read back first, so the null after "clearrms" shows the clear removed it.
		assertArrayEquals(saved, ImageLoader.instance.loadPack("x.bin"));
		tap(app, "setg");
		waitScreen(app, "setg");
		tap(app, "clearrms");
		assertEquals("Cache của bạn đã xoá, có thể tiếp tục trò chơi, hãy đến menu chính và vào trò chơi.", message(app));
		assertNull(ImageLoader.instance.loadPack("x.bin"));
		tap(app, "b0");
		waitScreen(app, "setg");
		// A second clear finds no saved files and shows the other message.
		tap(app, "clearrms");
		assertEquals("Bạn đã xoá cache, không thể xoá tiếp, hãy đến menu chính và vào trò chơi.", message(app));
	}
}

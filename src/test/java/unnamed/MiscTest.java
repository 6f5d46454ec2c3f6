package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static unnamed.AccountSteps.*;
import static unnamed.RoleSteps.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ea.product.MainMIDlet;

import server.World;

/**
 * The map's other windows: the players around (acrl) and their action menu, stalls (stal, vwbt),
 * rankings (pslt, gglt, petlt), activities (acti), rewards (rewa, hydf, dljl), recharge (paylt,
 * rech, payrd), quick use (uspop), the auto-potion settings (bgxl) and the game grid (gam).
 */
@RunWith(RobolectricTestRunner.class)
public class MiscTest {

	@Rule
	public AppFixture app = new AppFixture();

	/** From the map: Menu (oprt) → the options menu → its button key. */
	private void fromMenu(String key) {
		tap(app, "oprt");
		waitScreen(app, "opmn");
		tap(app, key);
	}

	/** The rows of the list key on the open screen (left text), joined by "|". */
	private String rows(String screen, String key) {
		return app.onGameThread(() -> {
			StringBuffer b = new StringBuffer();
			for (Widget w = ((ItemList) MainMIDlet.findScreen(screen).getChild(key)).getFirst(); w != null; w = w.nextSibling)
				b.append(b.length() > 0 ? "|" : "").append(w.getText());
			return b.toString();
		});
	}

	/** Waits until the list key of the open screen shows these rows. */
	private void waitRows(String screen, String key, String rows) {
		app.waitUntil(key + ": " + rows, () -> MainMIDlet.findScreen(screen) != null && rows.equals(rows(screen, key)));
	}

	/** Taps the row of the list key (on the open screen) that shows text; the window next opens. */
	private void tapRow(String screen, String key, String text, String next) {
		app.onGameThread(() -> {
			Widget row = ((ItemList) MainMIDlet.findScreen(screen).getChild(key)).getFirst();
			while (row != null && !text.equals(row.getText()))
				row = row.nextSibling;
			assertNotNull("no row " + text + " in " + key, row);
			Game.tap(row);
		});
		waitScreen(app, next);
	}

	/** Checks the text of the message box on top and closes it. */
	private void confirm(String text) {
		assertEquals(text, message(app));
		tap(app, "b0");
	}

	/**
	 * The players around (inac): Hoa's row and its action menu: added as a friend (16,1), its
	 * equipment (2,11 → 523).
	 */
	@Test
	public void playersAroundAndTheirMenu() throws Exception {
		app.server.world.addPlayer("Hoa", 1, 11, 9);
		enterMap(app, "tuan", "Tuấn");
		app.waitUntil("Hoa around", 15000, () -> app.onGameThread(() -> ClientCommandHandler.instance.items != null
				&& ClientCommandHandler.instance.items.size() > 0));
		fromMenu("inac");
		waitScreen(app, "acrl");
		waitRows("acrl", "rllt", "Hoa");
		tapRow("acrl", "rllt", "Hoa", "acmn");
		tap(app, "kban");
		confirm("Đã kết bạn với Hoa.");
		tap(app, "back");
		tapRow("acrl", "rllt", "Hoa", "acmn");
		tap(app, "gameinfo");
		waitScreen(app, "ckzb");
	}
}

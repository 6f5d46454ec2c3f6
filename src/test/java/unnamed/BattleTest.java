package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.AccountSteps.*;
import static unnamed.RoleSteps.*;

import android.view.KeyEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.World;

/**
 * Battles from the map: a monster encounter walking in the east of Rừng trúc (9,1 -> 2298), a
 * challenge (9,10), the rounds (9,2 -> 2300, 2301, 2299) with the command panel of batl, the item
 * and skill menus (baup, baus), the pet list; auto battle, fleeing, the end (2302, 2297) with the
 * notices queued meanwhile; watching another player's battle (9,12 -> 2316, 9,13 -> 2317).
 */
@RunWith(RobolectricTestRunner.class)
public class BattleTest {

	@Rule
	public AppFixture app = new AppFixture();

	/** The world map → Rừng trúc → the woodcutter's travel point (9,7), then a walk east to (12,7): the encounter. */
	private void encounter() {
		app.onGameThread(() -> Game.dispatch(Game.parseCommand("go(wmap)", null)));
		waitScreen(app, "wmap");
		app.waitUntil("the town chosen", () -> "Phổ thiên thôn".equals(app.onGameThread(() -> RiskScene.instance.getSelectedName())));
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		waitScreen(app, "menu");
		tap(app, "findw");
		waitScreen(app, "splt");
		app.onGameThread(() -> Game.tap(((ItemList) Game.getCurrentScreen().getChild("ptlt")).getFirst().nextSibling));
		app.waitUntil("at (9,7) of Rừng trúc", () -> app.onGameThread(() -> "Rừng trúc".equals(RiskScene.instance.getMapName())
				&& RiskScene.instance.getBoard() != null && Player.instance.getCharacter().getTileX() == 9));
		waitScreen(app, "risk");
		int[] at = app.onGameThread(() -> RiskScene.instance.getBoard().tileToScreen(12, 7));
		GameCanvas.instance.pointerEvent((byte) 20, at[0], at[1]);
		GameCanvas.instance.pointerEvent((byte) 21, at[0], at[1]);
		app.waitUntil("the battle", 20000, () -> "batl".equals(app.topScreenKey()));
		waitInput("rome");
	}

	private void key(int code) {
		GameCanvas.instance.keyEvent((byte) 10, code);
		GameCanvas.instance.keyEvent((byte) 11, code);
	}

	/** Waits until the panel key of batl shows (rome, peme: the commands are asked). */
	private void waitInput(String key) {
		app.waitUntil(key + " shown", () -> app.onGameThread(() -> batl().getChild(key).isVisible()));
	}

	private static Widget batl() {
		return com.ea.product.MainMIDlet.findScreen("batl");
	}

	/** A command of the panel, then FIRE on the target the cursor stands on; the round's lines. */
	private String round(String command, String next) {
		tap(app, command);
		app.waitUntil("a target asked", () -> app.onGameThread(() -> batl().getChild("tgbar").isVisible()));
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		if (next != null)
			waitInput(next);
		return log();
	}

	/** The next round's lines once its commands were asked again. */
	private String log() {
		int round = BattleScreenHandler.battleRound;
		app.waitUntil("the round's end", () -> app.onGameThread(() -> BattleScreenHandler.battleRound > round || Battle.instance == null));
		return text(app, "balog");
	}

	/**
	 * Walking in the east of Rừng trúc meets its monsters (9,1 -> 2298): batl over the dimmed map,
	 * the role's head with its name, hp and mp bars; the commands are asked.
	 */
	@Test
	public void encounterShowsTheBattle() {
		enterMap(app, "an", "An");
		encounter();
		assertEquals("An · Cấp 1", text(app, "levc"));
		assertEquals("120/120", text(app, "hpc"));
		assertEquals("60/60", text(app, "mpc"));
		assertTrue(app.onGameThread(() -> Battle.instance.isRunning() && !RiskScene.instance.getBoard().isActive()));
	}
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.AccountSteps.*;
import static unnamed.RoleSteps.*;

import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.World;

/** The field map: entering it, walking, players around, the minimap and world map, NPCs, routes, leaving. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	@Rule
	public AppFixture app = new AppFixture();

	private String myTile() {
		return app.onGameThread(() -> Player.instance.getCharacter().getTileX() + "," + Player.instance.getCharacter().getTileY());
	}

	private void waitTile(String tile) {
		app.waitUntil("the player on " + tile, () -> tile.equals(myTile()));
	}

	/** A touch (press, release) on the tile of the map. */
	private void touchTile(int col, int row) {
		int[] at = app.onGameThread(() -> RiskScene.instance.getBoard().tileToScreen(col, row));
		GameCanvas.instance.pointerEvent((byte) 20, at[0], at[1]);
		GameCanvas.instance.pointerEvent((byte) 21, at[0], at[1]);
	}

	/** Taps the row of the list key (top window) that shows text (or whose "left" is text). */
	private void tapRowOf(String key, String text) {
		app.onGameThread(() -> {
			Widget row = ((ItemList) Game.getCurrentScreen().getChild(key)).getFirst();
			while (row != null && !text.equals(row.getText()) && !text.equals(row.getData().getProperty("left")))
				row = row.nextSibling;
			assertNotNull("no row " + text + " in " + key, row);
			Game.tap(row);
		});
	}

	/** 508, then 767, 776 (the map, kept in the FileSystem), 763, 762: the map, the player, the HUD. */
	@Test
	public void enterShowsMapPlayerAndHudAndKeepsTheMap() throws Exception {
		enterMap(app, "an", "An");
		assertEquals("Phổ thiên thôn", app.onGameThread(() -> RiskScene.instance.getMapName()));
		assertEquals("9,9", myTile());
		assertTrue(app.onGameThread(() -> RiskScene.instance.getEntity(101) != null));
		assertTrue(app.onGameThread(() -> ClientCommandHandler.instance.roleHpGauge.getWidth() > 0
				&& ((Label) ClientCommandHandler.instance.roleNameLabel).getStyle() != null && ClientCommandHandler.instance.miniMapPanel != null));
		assertEquals(1, (int) app.onGameThread(() -> ClientCommandHandler.instance.getMapVersion("Phổ thiên thôn")));
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		app.stop();
		app.start();
		PacketBuilder.trace = new PrintStream(sent, true);
		try {
			enterMap(app, "an", "An");
		} finally {
			PacketBuilder.trace = null;
		}
		assertFalse(sent.toString(), sent.toString().contains("send 776"));
	}

	/** A tap walks to the tile and the position reaches the server (768); the arrow keys walk a tile. */
	@Test
	public void walkByTapAndKeys() {
		enterMap(app, "binh", "Bình");
		touchTile(12, 9);
		waitTile("12,9");
		World.Role me = app.server.world.role("Bình");
		app.waitUntil("the position on the server", 15000, () -> me.col == 12 && me.row == 9);
		GameCanvas.instance.keyEvent((byte) 10, KeyEvent.KEYCODE_DPAD_DOWN);
		GameCanvas.delay(150);
		GameCanvas.instance.keyEvent((byte) 11, KeyEvent.KEYCODE_DPAD_DOWN);
		waitTile("12,10");
	}

	/** Players around (771) stand on the map with their record (527); a tap on one opens its action menu. */
	@Test
	public void playerAroundOpensActionMenu() {
		app.server.world.addPlayer("Cúc", 1, 11, 9);
		enterMap(app, "chau", "Châu");
		app.waitUntil("Cúc on the map", 15000, () -> app.onGameThread(() -> {
			for (int i = 0; i < RiskScene.instance.getBoard().getUnits().size(); i++) {
				Entity o = ((ActorState) RiskScene.instance.getBoard().getUnits().elementAt(i)).getOwner();
				if (o instanceof Player && "Cúc".equals(((Player) o).getName()))
					return ((Player) o).getCharacter().getTileX() == 11;
			}
			return false;
		}));
		touchTile(11, 9);
		waitScreen(app, "acmn");
	}

	/** The minimap lists the NPCs; one chosen asks a route (772): "fnwy" while walking, "fnwy1" at the end; "Tiếp tục" there ends it. */
	@Test
	public void minimapRouteToNpc() {
		enterMap(app, "dung", "Dũng");
		app.onGameThread(() -> Game.dispatch(new Command("minico")));
		waitScreen(app, "bmap");
		assertEquals("Phổ thiên thôn", app.onGameThread(() -> Game.getCurrentScreen().getChild("mname").getText()));
		tapRowOf("npcst", "Thợ rèn");
		waitScreen(app, "fnwy");
		waitScreen(app, "fnwy1");
		assertEquals("14,9", myTile());
		tap(app, "cfind");
		waitScreen(app, "risk");
	}

	/** The world map: a town's information (774), its travel points (775), travel to it (767) and its no-fly state (535). */
	@Test
	public void worldMapTravel() {
		enterMap(app, "em", "Em");
		app.onGameThread(() -> Game.dispatch(Game.parseCommand("go(wmap)", null)));
		waitScreen(app, "wmap");
		app.waitUntil("the current town chosen", () -> "Phổ thiên thôn".equals(app.onGameThread(() -> RiskScene.instance.getSelectedName())));
		GameCanvas.instance.keyEvent((byte) 10, KeyEvent.KEYCODE_DPAD_RIGHT);
		GameCanvas.instance.keyEvent((byte) 10, KeyEvent.KEYCODE_DPAD_CENTER);
		waitScreen(app, "menu");
		assertEquals("Rừng trúc", app.onGameThread(() -> RiskScene.instance.getSelectedName()));
		tap(app, "mapm");
		assertTrue(message(app).startsWith("Rừng trúc:"));
		tap(app, "b0");
		waitScreen(app, "menu");
		tap(app, "findw");
		waitScreen(app, "splt");
		tapRowOf("ptlt", "Tiều phu");
		app.waitUntil("Rừng trúc", () -> "Rừng trúc".equals(app.onGameThread(() -> RiskScene.instance.getMapName())));
		waitScreen(app, "risk");
		waitTile("9,7");
		app.waitUntil("no flying in Rừng trúc", () -> app.onGameThread(() -> Player.instance.isFlyRestricted()));
	}

	/** A tap on an NPC walks to it and opens its menu; "talk" runs its script: say, then the choice's sendpt. */
	@Test
	public void talkToNpc() {
		enterMap(app, "giang", "Giang");
		touchTile(7, 5);
		waitScreen(app, "pplt");
		tapRowOf("nmenu", "Trò chuyện");
		waitScreen(app, "nsay3");
		tapRowOf("meli", "Hỏi về Rừng trúc");
		assertTrue(message(app).startsWith("Rừng trúc:"));
	}

	/** "exrlok" leaves the role for the role list (2,14); "exitmain" goes back to the main menu. */
	@Test
	public void leaveRoleThenMainMenu() {
		enterMap(app, "hai", "Hải");
		tap(app, "oprt");
		waitScreen(app, "opmn");
		tap(app, "exrl");
		waitScreen(app, "rllt");
		assertEquals("Hải", text(app, "name"));
		tap(app, "back");
		waitScreen(app, "main");
	}
}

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

	/** The battle screen, null when it is not open. */
	private static Widget batl() {
		return com.ea.product.MainMIDlet.findScreen("batl");
	}

	/** FIRE on the target the cursor stands on, once a target is asked. */
	private void fire() {
		app.waitUntil("a target asked", () -> app.onGameThread(() -> batl().getChild("tgbar").isVisible()));
		key(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	/** The input given, the round played: its lines ("|" between), once the panel next shows (null: the end). */
	private String after(Runnable input, String next) {
		int round = app.onGameThread(() -> BattleScreenHandler.battleRound);
		input.run();
		app.waitUntil("the round's end", () -> app.onGameThread(() -> BattleScreenHandler.battleRound > round || Battle.instance == null));
		if (next != null)
			waitInput(next);
		return next == null ? null : text(app, "balog").replace("<br/>", "|");
	}

	/** A command of the panel on the target under the cursor. */
	private String round(String command, String next) {
		return after(() -> {
			tap(app, command);
			fire();
		}, next);
	}

	/** A touch on the tile where another player stands, once it stands there: its action menu. */
	private void touchPlayer(int col, int row) {
		app.waitUntil("a player on " + col + "," + row, 15000, () -> app.onGameThread(() -> {
			for (int i = 0; i < RiskScene.instance.getBoard().getUnits().size(); i++) {
				ActorState u = (ActorState) RiskScene.instance.getBoard().getUnits().elementAt(i);
				if (u.getOwner() instanceof Player && u.getOwner() != Player.instance && u.getTileX() == col && u.getTileY() == row)
					return true;
			}
			return false;
		}));
		int[] at = app.onGameThread(() -> RiskScene.instance.getBoard().tileToScreen(col, row));
		GameCanvas.instance.pointerEvent((byte) 20, at[0], at[1]);
		GameCanvas.instance.pointerEvent((byte) 21, at[0], at[1]);
		waitScreen(app, "acmn");
	}

	/** Taps the row of list key (top window) that shows text (its own or its "name" label's). */
	private void tapRowOf(String key, String text) {
		app.onGameThread(() -> {
			Widget row = ((ItemList) Game.getCurrentScreen().getChild(key)).getFirst();
			while (row != null && !text.equals(row.getText()) && !(row.getChild("name") != null && text.equals(row.getChild("name").getText())))
				row = row.nextSibling;
			assertNotNull("no row " + text + " in " + key, row);
			Game.tap(row);
		});
	}

	private boolean shown(String key) {
		return app.onGameThread(() -> batl().getChild(key).isVisible());
	}

	/** The map is back (the battle is over). */
	private void waitMap() {
		app.waitUntil("the map back", () -> app.onGameThread(() -> Battle.instance == null && batl() == null
				&& RiskScene.instance.getBoard().isActive()));
	}

	/**
	 * Walking in the east of Rừng trúc meets its monsters (9,1 -> 2298): batl over the dimmed map,
	 * the role's head with its name, hp and mp bars; the commands are asked. "Quay lại" leaves the
	 * choice of a target; RIGHT moves the cursor to the next enemy.
	 */
	@Test
	public void encounterShowsTheBattle() {
		enterMap(app, "an", "An");
		encounter();
		assertEquals("An · Cấp 1", text(app, "levc"));
		assertEquals("120/120", text(app, "hpc"));
		assertEquals("60/60", text(app, "mpc"));
		assertFalse(shown("phead"));
		assertTrue(app.onGameThread(() -> Battle.instance.isRunning() && !RiskScene.instance.getBoard().isActive()));
		tap(app, "att");
		assertTrue(shown("tgbar") && !shown("rome"));
		tap(app, "opback");
		assertTrue(shown("rome") && !shown("tgbar"));
		assertTrue(after(() -> {
			tap(app, "att");
			key(KeyEvent.KEYCODE_DPAD_RIGHT);
			fire();
		}, "rome").startsWith("An: Đánh → Heo rừng (-30)|"));
	}

	/** The chat log's line menu: "Tỉ thí" challenges the speaker (9,10): a battle against that player. */
	@Test
	public void challengeFromTheChatLog() {
		World.Role hoa = app.server.world.addPlayer("Hoa", 1, 11, 9);
		enterMap(app, "binh", "Bình");
		app.server.chatPart.say(hoa, "world", "", "Tỉ thí không?");
		tap(app, "oprt");
		waitScreen(app, "opmn");
		tap(app, "clog");
		waitScreen(app, "clog");
		tap(app, "cltag");
		waitScreen(app, "canl");
		tap(app, "world");
		app.waitUntil("the line", () -> app.onGameThread(() -> ((ItemList) Game.getCurrentScreen().getChild("chlog")).getFirst() != null));
		app.onGameThread(() -> Game.tap(((ItemList) Game.getCurrentScreen().getChild("chlog")).getFirst()));
		waitScreen(app, "clme");
		tap(app, "chtbt");
		app.waitUntil("the battle", () -> "batl".equals(app.topScreenKey()));
		waitInput("rome");
		assertEquals("Bình: Đánh → Hoa (-30)|Hoa: Đánh → Bình (-10)", round("att", "rome"));
	}

	/**
	 * A round each: attack (the cursor's target, FIRE), catch the hurt snake (it leaves the battle,
	 * a new pet), a skill from baus, a potion from baup on the role; each round's lines and bars.
	 */
	@Test
	public void roundsOfAttackCatchSkillAndItem() {
		enterMap(app, "cuong", "Cường");
		encounter();
		assertEquals("Cường: Đánh → Rắn tre (-30)|Rắn tre: Đánh → Cường (-6)|Heo rừng: Đánh → Cường (-8)", round("att", "rome"));
		assertEquals("106/120", text(app, "hpc"));
		assertTrue(round("catch", "rome").startsWith("Cường: Bắt được → Rắn tre|"));
		assertEquals(2, app.server.world.role("Cường").pets.size());
		assertTrue(after(() -> {
			tap(app, "uskil");
			waitScreen(app, "baus");
			tapRowOf("skli", "Kiếm khí");
			tap(app, "ueske");
			fire();
		}, "rome").startsWith("Cường: Kiếm khí → Heo rừng (-45)|"));
		assertEquals("50/60", text(app, "mpc"));
		assertTrue(after(() -> {
			tap(app, "uprop");
			waitScreen(app, "baup");
			tapRowOf("pali", "Bình máu");
			tap(app, "usepe");
			fire();
		}, "rome").startsWith("Cường: Bình máu (+30)|"));
		assertEquals("112/120", text(app, "hpc"));
	}

	/** Defend halves the hits; the pet list summons a pet (its head shows), then the role protects it while it attacks. */
	@Test
	public void defendSummonAndProtect() {
		enterMap(app, "dung", "Dũng");
		encounter();
		assertEquals("Dũng: Phòng thủ|Rắn tre: Đánh → Dũng (-3)|Heo rừng: Đánh → Dũng (-4)", after(() -> tap(app, "defe"), "rome"));
		assertTrue(after(() -> {
			tap(app, "call");
			waitScreen(app, "plst");
			app.onGameThread(() -> Game.tap(((ItemList) Game.getCurrentScreen().getChild("petl")).getFirst()));
		}, "rome").startsWith("Dũng: Gọi Thỏ trắng|"));
		assertTrue(shown("phead"));
		assertEquals("Dũng: Bảo vệ → Thỏ trắng|Thỏ trắng: Đánh → Rắn tre (-15)|Rắn tre: Đánh → Dũng (-6)|Heo rừng: Đánh → Dũng (-8)",
				after(() -> {
					tap(app, "prote");
					fire();
					waitInput("peme");
					tap(app, "patt");
					fire();
				}, "rome"));
	}

	/** Auto battle on (zdzd: the commands go out by themselves), off again (qxzd: the panel is asked); fleeing ends the battle. */
	@Test
	public void autoOnAndOffThenFlee() {
		enterMap(app, "giang", "Giang");
		encounter();
		tap(app, "zdzd");
		assertTrue(shown("qxzd"));
		tap(app, "qxzd");
		app.waitUntil("the panel asked again", () -> app.onGameThread(() -> BattleScreenHandler.battleRound > 1 && batl().getChild("rome").isVisible()));
		assertTrue(app.onGameThread(() -> Battle.instance.isRunning() && !batl().getChild("qxzd").isVisible()));
		after(() -> tap(app, "flee"), null);
		waitMap();
		assertEquals("Đã chạy thoát.", toast(app));
	}

	/** Auto battle to the win (2302, 2297): the map comes back, the reward notice that came meanwhile (251) shows, the exp is the server's. */
	@Test
	public void autoBattleToTheEndShowsTheQueuedNotice() {
		enterMap(app, "hai", "Hải");
		encounter();
		tap(app, "zdzd");
		waitMap();
		assertEquals("Chiến thắng! Kinh nghiệm +40, bạc +15.", toast(app));
		assertEquals("Nhận được 40 kinh nghiệm và 15 bạc.", message(app));
		assertEquals(140, (int) app.onGameThread(() -> Player.instance.getInt("exp")));
		assertEquals(1015, app.server.world.role("Hải").silver);
	}

	/** A skill bound to key 1 (skll, 2,22) is used from the panel's key in a battle; an empty key says so. */
	@Test
	public void shortcutKeyInBattle() {
		enterMap(app, "kim", "Kim");
		tap(app, "oprt");
		waitScreen(app, "opmn");
		tap(app, "skll");
		waitScreen(app, "skll");
		tapRowOf("others", "Kiếm khí");
		tap(app, "opts");
		waitScreen(app, "rosk");
		tap(app, "setk");
		waitScreen(app, "skey");
		tap(app, "k1");
		app.waitUntil("key 1 on the server", () -> app.server.world.role("Kim").keys[0] == 3001);
		tap(app, "back");
		encounter();
		tap(app, "k3");
		assertEquals("Phím tắt trống.", message(app));
		tap(app, "b0");
		assertEquals("Kim: Kiếm khí → Rắn tre (-45)", round("k1", "rome").split("\\|")[0]);
		assertEquals("50/60", text(app, "mpc"));
	}

	/**
	 * The guide's chapter 4 from the panel's "Hướng dẫn" (go(guid4)) with a deployed pet: a skill
	 * from baus (gduskil), its target (gduesk, gdskiatt), then the pet's attack (gdatt, gdpatt).
	 * The pet's head (phead) stands above the other side's title, which stands above its units.
	 */
	@Test
	public void guideChapterInBattle() {
		enterMap(app, "phong", "Phong");
		fromMenu(app, "pets");
		waitScreen(app, "plst");
		app.onGameThread(() -> Game.tap(((ItemList) Game.getCurrentScreen().getChild("petl")).getFirst()));
		waitScreen(app, "popm");
		tap(app, "chuz");
		app.waitUntil("the pet deployed", () -> app.onGameThread(() -> Player.instance.getDeployedPet() != null));
		tap(app, "back");
		encounter();
		Widget phead = batl().getChild("phead");
		int line = new Painter(new android.graphics.Canvas()).getFont().getHeight();
		assertTrue(shown("phead") && Battle.batiCenterY - 80 - line >= phead.y + phead.height);
		tap(app, "guid4");
		waitScreen(app, "guid41");
		for (int i = 2; i <= 5; i++) {
			tap(app, "next");
			waitScreen(app, "guid4" + i);
		}
		String round = after(() -> tap(app, "next"), "rome");
		assertTrue(round, round.startsWith("Phong: Kiếm khí → Rắn tre (-45)|Thỏ trắng: Đánh → Heo rừng (-15)|"));
		assertEquals("batl", app.topScreenKey());
	}

	/** A team member's battle: its action menu's "Theo dõi" (9,12 -> 2316) shows it to watch; "Rời xem" (9,13 -> 2317) leaves. */
	@Test
	public void watchAnotherPlayersBattle() throws Exception {
		World.Role lan = app.server.world.addPlayer("Lan", 1, 11, 9);
		app.server.battlePart.encounter(lan);
		enterMap(app, "minh", "Minh");
		// watching is offered for a team member: Lan joins Minh's team
		touchPlayer(11, 9);
		tap(app, "yqdw");
		message(app);
		tap(app, "b0");
		app.server.socialPart.answer(lan, true);
		message(app);
		tap(app, "b0");
		app.waitUntil("the team", () -> app.onGameThread(() -> Player.instance.hasTeam()));
		touchPlayer(11, 9);
		tap(app, "guanz");
		app.waitUntil("the battle", () -> "batl".equals(app.topScreenKey()));
		assertTrue(shown("viback") && !shown("rome"));
		assertEquals("Lan · Cấp 1", text(app, "levc"));
		tap(app, "viback");
		waitMap();
	}
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static unnamed.AccountSteps.message;
import static unnamed.AccountSteps.tap;
import static unnamed.AccountSteps.waitScreen;

/**
 * What a user does from the server list to the map: choose the server, create a role, choose a
 * row, enter the game. enterMap brings a new role onto the map; the later jobs' tests start from it,
 * and the steps below are what they do there again and again.
 */
final class RoleSteps {

	private RoleSteps() {
	}

	/** Taps the row of list "lt" on the top window whose data has that name ("" = the first empty slot). */
	static void tapRow(AppFixture app, String name) {
		app.onGameThread(() -> {
			Widget row = ((ItemList) Game.getCurrentScreen().getChild("lt")).getFirst();
			while (row != null && !name.equals(((Record) row.getData()).getName()))
				row = row.nextSibling;
			assertNotNull("no row " + name, row);
			Game.tap(row);
		});
	}

	/** The server list "arlt" → its first area → the role list "rllt". */
	static void chooseServer(AppFixture app) {
		app.onGameThread(() -> Game.tap(((ItemList) Game.getCurrentScreen().getChild("lt")).getFirst()));
		AccountSteps.waitScreen(app, "rllt");
	}

	/** On the role list: the first empty slot, the name typed, "Tạo" → the list shows the role. */
	static void createRole(AppFixture app, String name) {
		tapRow(app, "");
		AccountSteps.type(app, "name", name);
		AccountSteps.tap(app, "rme");
		app.waitUntil("role " + name, () -> app.onGameThread(() -> ((Record) ((ItemList) Game.getCurrentScreen().getChild("lt")).getFirst()
				.getData()).getName().equals(name)));
	}

	/** A new account logs in, makes the role and enters the game: the map shows the player. */
	static void enterMap(AppFixture app, String account, String role) {
		app.server.loginPart.addAccount(account, "123456");
		AccountSteps.logIn(app, account, "123456");
		chooseServer(app);
		createRole(app, role);
		tapRow(app, role);
		AccountSteps.tap(app, "rme");
		AccountSteps.waitScreen(app, "risk");
		app.waitUntil("the player on the map", () -> app.onGameThread(() -> RiskScene.instance.getBoard() != null
				&& RiskScene.instance.getBoard().getUnits().contains(Player.instance.getCharacter())));
	}

	/** The map's Menu → the entry key of "opmn". */
	static void fromMenu(AppFixture app, String key) {
		tap(app, "oprt");
		waitScreen(app, "opmn");
		tap(app, key);
	}

	/** Taps the tab (a Page) key of the top window as the user does. */
	static void tapTab(AppFixture app, String key) {
		app.onGameThread(() -> Game.tap(Game.getCurrentScreen().getChild(key)));
	}

	/** Types text into the native form an EditField opened and confirms it. */
	static void typeInForm(AppFixture app, String text) {
		app.waitUntil("text form", () -> ScreenManager.getCurrent() instanceof GameScreen);
		GameScreen form = (GameScreen) ScreenManager.getCurrent();
		app.idle();
		((EditItem) form.getItem(0)).setText(text);
		form.buttonBar.getChildAt(0).performClick();
		app.idle();
	}

	/** Taps the button of the top message box after checking its text. */
	static void confirm(AppFixture app, String text) {
		assertEquals(text, message(app));
		tap(app, "b0");
	}

	/** A touch on the NPC once it stands on the map: the player walks to it, its menu opens; then its entry. */
	static void npcEntry(AppFixture app, int id, String entry) {
		app.waitUntil("NPC " + id + " on the map", () -> app.onGameThread(() -> RiskScene.instance.getEntity(id) != null
				&& RiskScene.instance.getBoard().getUnits().contains(RiskScene.instance.getEntity(id).getCharacter())));
		int[] at = app.onGameThread(() -> {
			ActorState npc = RiskScene.instance.getEntity(id).getCharacter();
			return RiskScene.instance.getBoard().tileToScreen(npc.getTileX(), npc.getTileY());
		});
		GameCanvas.instance.pointerEvent((byte) 20, at[0], at[1]);
		GameCanvas.instance.pointerEvent((byte) 21, at[0], at[1]);
		waitScreen(app, "pplt");
		app.onGameThread(() -> {
			Widget row = ((ItemList) Game.getCurrentScreen().getChild("nmenu")).getFirst();
			while (row != null && !entry.equals(row.getText()))
				row = row.nextSibling;
			assertNotNull("no entry " + entry, row);
			Game.tap(row);
		});
	}

	/** A second player at 11,9 comes onto the map (771); a tap on it opens its action menu. */
	static void tapOtherPlayer(AppFixture app, String name) {
		app.waitUntil(name + " on the map", 15000, () -> app.onGameThread(() -> {
			for (int i = 0; i < RiskScene.instance.getBoard().getUnits().size(); i++) {
				Entity o = ((ActorState) RiskScene.instance.getBoard().getUnits().elementAt(i)).getOwner();
				if (o instanceof Player && name.equals(((Player) o).getName()))
					return ((Player) o).getCharacter().getTileX() == 11;
			}
			return false;
		}));
		int[] at = app.onGameThread(() -> RiskScene.instance.getBoard().tileToScreen(11, 9));
		GameCanvas.instance.pointerEvent((byte) 20, at[0], at[1]);
		GameCanvas.instance.pointerEvent((byte) 21, at[0], at[1]);
		waitScreen(app, "acmn");
	}
}

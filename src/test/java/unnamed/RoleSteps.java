package unnamed;

import static org.junit.Assert.assertNotNull;

/**
 * What a user does from the server list to the map: choose the server, create a role, choose a
 * row, enter the game. enterMap brings a new role onto the map; the later jobs' tests start from it.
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
}

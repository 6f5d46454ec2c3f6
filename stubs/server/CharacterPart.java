/*
 * Stand-in game server: the character part (main 2 beyond the roles: stats, profiles, travel,
 * titles, effects, settings; and the requests of the character windows on other mains), answered
 * from the World in the field order the client reads.
 */
package server;

import java.io.IOException;

/** The character windows' requests; state a role holds stays with it in World.Role. */
final class CharacterPart {

	private final World world;

	CharacterPart(World world) {
		this.world = world;
	}

	/** Whether the part answers the request (its command number). */
	boolean answers(int command) {
		switch (command) {
		// ---- stats, settings, online time

		// ---- profiles, another player's equipment

		// ---- travel, titles, effects

		default:
			return false;
		}
	}

	void handle(GameServer.Client c, Frame f) throws IOException {
		switch (f.command()) {
		// ---- stats, settings, online time

		// ---- profiles, another player's equipment

		// ---- travel, titles, effects

		default:
			System.err.println("server: no answer to " + f.command());
		}
	}

	// ---- stats, settings, online time

	// ---- profiles, another player's equipment

	// ---- travel, titles, effects
}

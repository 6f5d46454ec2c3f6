package unnamed;

/**
 * The account's login session (MainMIDlet.session): its id is the user id the login server gave
 * (packets 259/260), sent again when entering a game server (2,1).
 */
public class GameSession {

	public int getId() {
		return MainFrameHandler.instance.userId;
	}
}

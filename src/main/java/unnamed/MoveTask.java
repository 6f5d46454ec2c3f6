package unnamed;

import java.util.Vector;

/**
 * Walks the local player to a tile of the scene, on its own thread: it finds the way there (to the
 * tile next to the tapped unit when a unit was tapped) and hands it to the character, which walks it
 * on the game thread. When that walk ends on or next to the tapped unit, an NPC opens its menu
 * ("stepnpc") and another player the player action menu ("actrl").
 */
public class MoveTask implements Runnable {
	private final RiskScene scene;
	private final int col;
	private final int row;

	public MoveTask(RiskScene scene, int col, int row) {
		this.scene = scene;
		this.col = col;
		this.row = row;
	}

	@Override
	public void run() {
		MapBoard board = scene.getBoard();
		if (board == null || Player.instance == null) {
			return;
		}
		ActorState me = Player.instance.getCharacter();
		ActorState picked = board.getPicked();
		int c = picked != null ? picked.getTileX() : col;
		int r = picked != null ? picked.getTileY() : row;
		Vector path = board.findPath(me.getTileX(), me.getTileY(), c, r);
		// to a tapped unit the walk stops on the tile before its own
		int[] last = path.isEmpty() ? null : (int[]) path.lastElement();
		if (picked != null && last != null && last[0] == c && last[1] == r) {
			path.removeElementAt(path.size() - 1);
		}
		me.walk(path, this);
	}

	/** The walk has ended (game thread): a tapped unit on or next to the character's tile gets its menu next frame. */
	void arrived(ActorState me) {
		MapBoard board = scene.getBoard();
		ActorState picked = board == null ? null : board.getPicked();
		if (picked == null || Math.abs(picked.getTileX() - me.getTileX()) > 1
				|| Math.abs(picked.getTileY() - me.getTileY()) > 1) {
			return;
		}
		final Entity owner = picked.getOwner();
		Game.post(new Runnable() {
			public void run() {
				if (owner instanceof Player) {
					Game.dispatch(new Command("actrl", new Object[]{owner}));
				} else if (owner instanceof Entity && !(owner instanceof Pet)) {
					owner.handleCommand("stepnpc", null);
				}
			}
		});
	}
}

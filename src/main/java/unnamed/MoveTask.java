package unnamed;

/** Walks the local player to a tile of the scene, on its own thread. */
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
		throw new UnsupportedOperationException("pending: map");
	}
}

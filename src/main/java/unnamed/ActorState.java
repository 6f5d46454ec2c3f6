package unnamed;

import java.util.Vector;

/**
 * A character on the map: tile and position, walking (path, route, followers), direction, mode,
 * stance and the Action drawn for it; its owner is the Entity it stands for.
 */
public class ActorState {
	/** Tile column and row. */
	public int col;
	public int row;
	private String name;
	private boolean enabled;
	private Action action;
	private ActorOwner owner;
	private byte direction;
	private int stance;
	private boolean busy;
	private int level;

	public ActorState() {
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Whether the character reacts (taps, menus). */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public ActorOwner getOwner() {
		return owner;
	}

	public void setOwner(ActorOwner owner) {
		this.owner = owner;
	}

	/** 1 up, 2 down, 4 left, 8 right. */
	public void setDirection(byte direction) {
		this.direction = direction;
	}

	/** 0 = standing. */
	public int getStance() {
		return stance;
	}

	public void setStance(int stance) {
		this.stance = stance;
	}

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	/** Drawing level: 3 local player, 4 others. */
	public void setLevel(int level) {
		this.level = level;
	}

	/** Advances movement and animation one frame. */
	public void update() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Advances the animation one frame. */
	public void tick() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Whether the character is shown and animating. */
	public boolean isRunning() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Position on the map, x. */
	public int getX() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Position on the map, y. */
	public int getY() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Height of the body in pixels. */
	public int getHeight() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Vertical offset of the name baseline. */
	public int getScreenY() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Initial position on the map. */
	public void setMapPosition(int x, int y) {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Moves to that position. */
	public void moveTo(int x, int y) {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Follows the leader. */
	public void moveTo(ActorState leader) {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Whether the other one is already reached (next to this one). */
	public boolean canReach(ActorState other) {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Places the character at that position. */
	public void setPosition(int x, int y) {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Tile setting of the character. */
	public void setTile(int col, int row) {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Current tile column. */
	public int getTileX() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Current tile row. */
	public int getTileY() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** New walk target while moving. */
	public void setTarget(int col, int row) {
		throw new UnsupportedOperationException("pending: map");
	}

	public boolean isMoving() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Moves to the tile if it is free; false when it is not. */
	public boolean tryMoveTo(int col, int row) {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Stops walking. */
	public void stop() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Whether the character takes input (not walking, not busy). */
	public boolean canAct() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Move/draw mode (8 = mounted, 2 = ...). */
	public int getMode() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Move/draw mode, or walking direction (bits 1 up, 2 down, 4 left, 8 right). */
	public void setMode(byte mode) {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Walking direction in move mode 6. */
	public void setModeD(byte direction) {
		throw new UnsupportedOperationException("pending: map");
	}

	public int getMoveMode() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Whether the current move (landing, walk) is done. */
	public boolean isFinished() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Tiles walked since the last report, as int[]{col, row}. */
	public Vector getPath() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Forgets the walked tiles. */
	public void clearPath() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** The auto-route being walked, or null. */
	public Object getRoute() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Whether the auto-route is walked to its end. */
	public boolean isRouteFinished() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Drops the auto-route. */
	public void clearRoute() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Appends a tile to walk through. */
	public void addWaypoint(int col, int row) {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Stops and forgets the walk. */
	public void resetMotion() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Forgets the pending move. */
	public void resetMove() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** The last character of the chain following this one (the next follower links to it). */
	public ActorState getNode() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** The view's focus that follows this character. */
	public ActorState getCamera() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Whether this character has the other one selected. */
	public boolean isTargeted(ActorState other) {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Copies this character into target, or into a new one when it is null. */
	public ActorState copy(ActorState target) {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Clears the battle state marks. */
	public void clearState() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Redraws the character after its look changed. */
	public void updateView() {
		throw new UnsupportedOperationException("pending: map");
	}
}

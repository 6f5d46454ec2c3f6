package unnamed;

import java.util.Vector;

/**
 * A character on the map: tile and position, walking (path, route, followers), direction, mode,
 * stance and the Action drawn for it; its owner is the Entity it stands for.
 * <p>
 * Positions are map pixels (the feet, at the centre of a tile when it stands); tiles are columns
 * and rows of the board it stands on (MapBoard.addObject). A walk goes tile by tile, a few pixels a
 * frame, in tick() on the game thread: along a path (a tap, the auto-route, waypoints), or on in
 * the held direction (holdDirection) until update() ends it. Followers walk to the tiles their leader
 * leaves.
 */
public class ActorState {
	/** Tile column and row (-1 until the character is placed). */
	public int col = -1;
	public int row = -1;
	private String name;
	private boolean enabled;
	private Action action;
	private Entity owner;
	private byte direction;
	private int stance;
	private boolean busy;
	private int level;
	/** The board the character stands on (set by MapBoard.addObject), or null. */
	MapBoard board;
	/** Position on the map in pixels. */
	private int x;
	private int y;
	/** The tile was given before the board was known: the pixels follow from it once it is. */
	private boolean byTile;
	/** Pixels walked a frame on each axis. */
	private int stepX = 6;
	private int stepY = 6;
	/** Tiles still to walk, int[]{col, row}. */
	private final Vector steps = new Vector();
	/** The tile being walked to, or null. */
	private int[] next;
	/** Draw mode (4 on foot, 8 mounted). */
	private byte drawMode = 4;
	/** Direction held (bits 1 up, 2 down, 4 left, 8 right): the walk goes on that way. */
	private byte held;
	/** The held direction crosses blocked tiles (flight, holdFlightDirection). */
	private boolean flying;
	/** A walk is under way (it ends when nothing is left to walk). */
	private boolean walking;
	/** Tiles walked since the last report. */
	private final Vector walked = new Vector();
	/** The auto-route's last tile, or null. */
	private int[] route;
	/** The character this one follows, and the one that follows it. */
	private ActorState leader;
	private ActorState follower;
	/** The tap walk to tell when the walk ends. */
	private MoveTask task;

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

	public Entity getOwner() {
		return owner;
	}

	public void setOwner(Entity owner) {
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

	/**
	 * The player lets go (key released, route given up, a leader to follow): the held direction and
	 * the auto-route end, and the character stops on the tile it is walking to.
	 */
	public synchronized void update() {
		held = 0;
		if (route != null) {
			clearRoute();
		}
	}

	/** Advances movement and animation one frame (MapBoard.update, on the game thread). */
	public void tick() {
		if (action != null) {
			action.update();
		}
		MoveTask ended = null;
		int[] left = null;
		synchronized (this) {
			if (board == null) {
				return;
			}
			if (next == null) {
				next = nextTile();
				if (next == null) {
					if (walking) {
						walking = false;
						ended = task;
						task = null;
					}
				} else {
					direction = (byte) ((next[0] < col ? 4 : next[0] > col ? 8 : 0) | (next[1] < row ? 1 : next[1] > row ? 2 : 0));
				}
			}
			if (next != null) {
				int tx = board.centreX(next[0]);
				int ty = board.centreY(next[1]);
				x = approach(x, tx, stepX);
				y = approach(y, ty, stepY);
				if (x == tx && y == ty) {
					left = new int[]{col, row};
					col = next[0];
					row = next[1];
					next = null;
					walked.addElement(new int[]{col, row});
					// only the local player's walk is reported (and cleared); others keep the last tiles
					if (walked.size() > 64) {
						walked.removeElementAt(0);
					}
				}
			}
		}
		if (left != null && follower != null) {
			follower.addWaypoint(left[0], left[1]);
		}
		if (ended != null) {
			ended.arrived(this);
		}
	}

	/** The next tile to walk to: the path's first, else the one in the held direction if it is free. */
	private int[] nextTile() {
		if (!steps.isEmpty()) {
			int[] t = (int[]) steps.elementAt(0);
			steps.removeElementAt(0);
			return t;
		}
		if (held != 0) {
			int c = col + ((held & 8) != 0 ? 1 : 0) - ((held & 4) != 0 ? 1 : 0);
			int r = row + ((held & 2) != 0 ? 1 : 0) - ((held & 1) != 0 ? 1 : 0);
			if ((c != col || r != row) && (flying ? board.inside(c, r) : board.isWalkable(c, r))) {
				return new int[]{c, r};
			}
		}
		return null;
	}

	private static int approach(int from, int to, int step) {
		return from < to ? Math.min(from + step, to) : Math.max(from - step, to);
	}

	/** Whether the character is shown and animating: it stands on a board that is not paused. */
	public boolean isRunning() {
		return board != null && board.isActive();
	}

	/** Position on the map in pixels, x. */
	public int getPixelX() {
		return x;
	}

	/** Position on the map in pixels, y. */
	public int getPixelY() {
		return y;
	}

	/** Height of the body in pixels. */
	public int getHeight() {
		return bodySize()[1];
	}

	/** Size {width, height} of the body: the widest and tallest image of the action's frame (24 by 48 without one). */
	int[] bodySize() {
		int w = 0;
		int h = 0;
		if (action != null) {
			for (int i = 0; i < action.frame.parts.length; i++) {
				Action.Part p = action.frame.parts[i];
				AnimTemplate t = p.image != null ? ImageLoader.instance.load(p.image)
						: action.sprites != null && p.sprite >= 0 && p.sprite < action.sprites.length ? action.sprites[p.sprite] : null;
				GameImage img = t == null ? null : t.getImage();
				if (img != null) {
					w = Math.max(w, img.getWidth());
					h = Math.max(h, img.getHeight() - p.y);
				}
			}
		}
		return new int[]{w > 0 ? w : 24, h > 0 ? h : 48};
	}

	/** Vertical offset of the name baseline: the top of the body. */
	public int getScreenY() {
		return -getHeight();
	}

	/** Makes the other one follow this one: it walks to the tiles this one leaves. */
	public void moveTo(ActorState other) {
		if (other == this) {
			return;
		}
		other.resetMotion();
		if (follower != null) {
			follower.leader = null;
		}
		follower = other;
		other.leader = this;
	}

	/** Whether the other one is this one or already walks in its chain (as a leader or a follower). */
	public boolean canReach(ActorState other) {
		for (ActorState a = this; a != null; a = a.leader) {
			if (a == other) {
				return true;
			}
		}
		for (ActorState a = follower; a != null && a != this; a = a.follower) {
			if (a == other) {
				return true;
			}
		}
		return false;
	}

	/** Places the character at that position (map pixels: the record's mapx/mapy); the walk ends. */
	public synchronized void setMapPosition(int x, int y) {
		halt();
		this.x = x;
		this.y = y;
		byTile = false;
		if (board != null) {
			col = board.columnAt(x);
			row = board.rowAt(y);
		}
	}

	/** Places the character on the tile; the walk ends. */
	public synchronized void setTile(int col, int row) {
		halt();
		this.col = col;
		this.row = row;
		byTile = true;
		placed();
	}

	/** Joins (or, null, leaves) a board: the pixels follow from a given tile, else the tile from the pixels. */
	void setBoard(MapBoard board) {
		synchronized (this) {
			this.board = board;
			if (board != null && byTile) {
				placed();
			} else if (board != null) {
				col = board.columnAt(x);
				row = board.rowAt(y);
			}
		}
	}

	private void placed() {
		if (board != null) {
			x = board.centreX(col);
			y = board.centreY(row);
		}
	}

	/** Drops the walk at once (placement). */
	private void halt() {
		steps.removeAllElements();
		next = null;
		held = 0;
		walking = false;
		task = null;
	}

	/** Current tile column. */
	public int getTileX() {
		return col;
	}

	/** Current tile row. */
	public int getTileY() {
		return row;
	}

	/** New walk target while moving: the path now leads there from the tile being walked to. */
	public synchronized void setTarget(int col, int row) {
		if (board != null) {
			int[] from = next != null ? next : new int[]{this.col, this.row};
			steps.removeAllElements();
			append(board.findPath(from[0], from[1], col, row));
		}
	}

	/** Walks the path (int[]{col, row} tiles); the tap walk is told when it ends (MoveTask). */
	synchronized void walk(Vector path, MoveTask task) {
		held = 0;
		route = null;
		steps.removeAllElements();
		append(path);
		this.task = task;
	}

	/** Walks the auto-route to that tile (RiskScene.moveTo). */
	synchronized void setRoute(int col, int row) {
		if (board != null) {
			walk(board.findPath(next != null ? next[0] : this.col, next != null ? next[1] : this.row, col, row), null);
			route = new int[]{col, row};
		}
	}

	private void append(Vector path) {
		for (int i = 0; i < path.size(); i++) {
			steps.addElement(path.elementAt(i));
		}
		walking = true;
	}

	public synchronized boolean isMoving() {
		return next != null || !steps.isEmpty() || held != 0;
	}

	/** Moves to the tile if it is free; false when it is not. */
	public synchronized boolean tryMoveTo(int col, int row) {
		if (board == null || !board.isWalkable(col, row)) {
			return false;
		}
		Vector path = board.findPath(next != null ? next[0] : this.col, next != null ? next[1] : this.row, col, row);
		int[] last = path.isEmpty() ? null : (int[]) path.lastElement();
		if (last == null || last[0] != col || last[1] != row) {
			return false;
		}
		walk(path, null);
		return true;
	}

	/** Stops walking: the path, the held direction and the auto-route go; it stops on the tile it is walking to. */
	public synchronized void stop() {
		steps.removeAllElements();
		held = 0;
		route = null;
	}

	/** Whether the character takes input (not walking, not busy). */
	public boolean canAct() {
		return !isMoving() && !busy;
	}

	/** Move/draw mode (8 = mounted, 4 on foot). */
	public int getDrawMode() {
		return drawMode;
	}

	/** Walks on in the direction while it is held (bits 1 up, 2 down, 4 left, 8 right). */
	public synchronized void holdDirection(byte mode) {
		held = mode;
		flying = false;
		walking = true;
		task = null;
		// the first step starts at once, so a short press walks a tile
		if (next == null && board != null && (next = nextTile()) != null) {
			direction = mode;
		}
	}

	/** Draw mode: 8 mounted, 4 on foot. */
	public void setDrawMode(byte mode) {
		drawMode = mode;
	}

	/** Walking direction in move mode 6 (flight): the way goes over blocked tiles too. */
	public synchronized void holdFlightDirection(byte direction) {
		holdDirection(direction);
		flying = true;
	}

	/** Pixels walked a frame on each axis (6 on foot, 8 in flight). */
	public void setStep(int dx, int dy) {
		stepX = dx;
		stepY = dy;
	}

	/** Whether the current move (landing, walk) is done. */
	public boolean isFinished() {
		return !isMoving();
	}

	/** Tiles walked since the last report, as int[]{col, row}. */
	public synchronized Vector getPath() {
		return (Vector) walked.clone();
	}

	/** Forgets the walked tiles. */
	public synchronized void clearPath() {
		walked.removeAllElements();
	}

	/** The auto-route being walked (its last tile {col, row}), or null. */
	public Object getRoute() {
		return route;
	}

	/** Whether the auto-route is walked to its end. */
	public boolean isRouteFinished() {
		return route != null && !isMoving();
	}

	/** Drops the auto-route: the character stops on the tile it is walking to. */
	public synchronized void clearRoute() {
		if (route != null) {
			steps.removeAllElements();
			route = null;
		}
	}

	/** Appends a tile to walk through. */
	public synchronized void addWaypoint(int col, int row) {
		int[] from = !steps.isEmpty() ? (int[]) steps.lastElement() : next != null ? next : new int[]{this.col, this.row};
		if (from[0] == col && from[1] == row) {
			return;
		}
		if (board != null) {
			append(board.findPath(from[0], from[1], col, row));
		} else {
			steps.addElement(new int[]{col, row});
			walking = true;
		}
	}

	/** Follows no one any more: the character leaves the chain it walked in (its own followers stay). */
	public void resetMotion() {
		if (leader != null) {
			if (leader.follower == this) {
				leader.follower = null;
			}
			leader = null;
		}
	}

	/** The last character of the chain following this one (the next follower links to it). */
	public ActorState getNode() {
		ActorState a = this;
		while (a.follower != null && a.follower != this) {
			a = a.follower;
		}
		return a;
	}

	/** The view's focus that follows this character: the view follows the character itself (MapBoard.follow). */
	public ActorState getCamera() {
		return this;
	}

	/** Whether this character has the other one selected: the unit last tapped on its board. */
	public boolean isTargeted(ActorState other) {
		return board != null && other != null && board.getPicked() == other;
	}

	/** Copies this character into target, or into a new one when it is null. */
	public ActorState copy(ActorState target) {
		ActorState c = target != null ? target : new ActorState();
		c.col = col;
		c.row = row;
		c.name = name;
		c.enabled = enabled;
		c.action = action;
		c.owner = owner;
		c.direction = direction;
		c.stance = stance;
		c.busy = busy;
		c.level = level;
		c.x = x;
		c.y = y;
		c.byTile = byTile;
		c.stepX = stepX;
		c.stepY = stepY;
		c.drawMode = drawMode;
		return c;
	}
}

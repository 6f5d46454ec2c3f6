package unnamed;

import java.util.Vector;

/**
 * A map (a ".bord" resource or a map the server sends): its tiles and named places, the units
 * (ActorStates) standing on it and the view onto it (offset, size, active, mask colour).
 */
public class MapBoard {
	/** Name of the map file, e.g. "m12.bord". */
	public String fileName;
	/** Version of the map data (compared with "mapv.bprp"). */
	public int version;
	/** Size of the map in pixels. */
	public int mapWidth;
	public int mapHeight;
	private final Vector units = new Vector();
	private final Vector territories = new Vector();
	private Territory[][] tiles = new Territory[0][0];
	private int offsetX;
	private int offsetY;
	private int viewWidth;
	private int viewHeight;

	/** Loads the named ".bord" resource. */
	public MapBoard(String fileName) {
		throw new UnsupportedOperationException("pending: map");
	}

	/** The units on the map. */
	public Vector getUnits() {
		return units;
	}

	public void addObject(ActorState unit) {
		if (!units.contains(unit)) {
			units.addElement(unit);
		}
	}

	public void removeObject(ActorState unit) {
		units.removeElement(unit);
	}

	/** The named places (towns of the world map), in file order. */
	public Vector getTerritories() {
		return territories;
	}

	/** Places by tile [column][row]; null where there is none. */
	public Territory[][] getTiles() {
		return tiles;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	/** Scrolls the view to that offset. */
	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	/** Size of the view in pixels. */
	public void setSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	/** The visible part of the map: {x, y, width, height} in pixels. */
	public int[] getViewport() {
		return new int[]{offsetX, offsetY, viewWidth, viewHeight};
	}

	/** Scrolls so that the point is in the middle of the view. */
	public void centerOn(int x, int y) {
		setOffset(x - viewWidth / 2, y - viewHeight / 2);
	}

	public void paint(Painter g) {
		throw new UnsupportedOperationException("pending: map");
	}

	/** The tile {column, row} under a screen point. */
	public int[] screenToTile(int x, int y) {
		throw new UnsupportedOperationException("pending: map");
	}

	/** The screen point {x, y} of a tile. */
	public int[] tileToScreen(int col, int row) {
		throw new UnsupportedOperationException("pending: map");
	}

	public boolean isWalkable(int col, int row) {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Whether the unit may stand where it is. */
	public boolean canPlace(ActorState unit) {
		throw new UnsupportedOperationException("pending: map");
	}

	/** The unit under a screen point, or null. */
	public ActorState pickUnit(int x, int y) {
		throw new UnsupportedOperationException("pending: map");
	}

	/** The place under a screen point, or null. */
	public Territory pickTerritory(int x, int y) {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Keeps the view on the unit as it moves. */
	public void follow(ActorState unit) {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Scene state: 0 = normal. */
	public void setState(int state) {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Paused (false) while a battle runs over the map. */
	public void setActive(boolean active) {
		throw new UnsupportedOperationException("pending: map");
	}

	/** ARGB colour laid over the map, e.g. while a battle runs. */
	public void setMaskColor(int argb) {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Re-sorts the units after one moved. */
	public void refresh() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Advances the map animations one frame. */
	public void update() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Drops the units. */
	public void clear() {
		units.removeAllElements();
	}

	/** Frees the images of the map. */
	public void release() {
		throw new UnsupportedOperationException("pending: map");
	}

	// Names other files call (same members)
	/** ClientCommandHandler's name for {@link #setSize}. */
	public void setViewSize(int width, int height) {
		setSize(width, height);
	}

	/** ClientCommandHandler's name for {@link #getViewport}. */
	public int[] getBounds() {
		return getViewport();
	}
}

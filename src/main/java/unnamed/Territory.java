package unnamed;

/**
 * A named place of a map board: a town (type 0) or other place of the world map, or the exit tile
 * of a map that leads to the map of that name.
 */
public class Territory {
	/** Tile of the place on its board. */
	public int tileX;
	public int tileY;
	private final String name;
	private final int type;
	private final int x;
	private final int y;

	/** x, y: the position on the board in pixels. */
	public Territory(String name, int type, int x, int y, int tileX, int tileY) {
		this.name = name;
		this.type = type;
		this.x = x;
		this.y = y;
		this.tileX = tileX;
		this.tileY = tileY;
	}

	public String getName() {
		return name;
	}

	/** 0 = town. */
	public int getType() {
		return type;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}

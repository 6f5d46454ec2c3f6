package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * A map (a ".bord" resource or a map the server sends): its tiles and named places, the units
 * (ActorStates) standing on it and the view onto it (offset, size, active, mask colour).
 * <p>
 * The ground is drawn in plain colours, one per kind of tile (MapCache.read names them), the places
 * as markers with their names; the units stand on it sorted by y, each drawn by its owner (shadow,
 * name) and then its Action (the body). Screen points are relative to the view's top-left corner.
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
	/** Size of a tile in pixels. */
	int tileWidth;
	int tileHeight;
	/** The ground, one string a row, one character a tile (MapCache.read). */
	String[] ground = new String[0];
	/** The ground and places drawn once (freed by release). */
	private Bitmap image;
	private boolean active;
	private int maskColor;
	/** The unit the view keeps on, and the unit last tapped. */
	private ActorState followed;
	private ActorState picked;

	/** An empty board that MapCache.read fills. */
	MapBoard() {
	}

	/** Loads the named ".bord" resource. */
	public MapBoard(String fileName) {
		byte[] data = ImageLoader.instance.loadPack(fileName);
		if (data == null) {
			throw new IllegalArgumentException("no map " + fileName);
		}
		MapCache.read(this, new DataInputStream(new ByteArrayInputStream(data)));
	}

	/** The units on the map. */
	public Vector getUnits() {
		return units;
	}

	public void addObject(ActorState unit) {
		if (!units.contains(unit)) {
			units.addElement(unit);
		}
		unit.setBoard(this);
	}

	public void removeObject(ActorState unit) {
		units.removeElement(unit);
		if (unit.board == this) {
			unit.setBoard(null);
		}
	}

	/** The named places (towns of the world map), in file order. */
	public Vector getTerritories() {
		return territories;
	}

	/** Places by tile [column][row]; null where there is none. */
	public Territory[][] getTiles() {
		return tiles;
	}

	/** Puts the place on its tile (MapCache.read). */
	void addTerritory(Territory t) {
		if (tiles.length != columns() || (tiles.length > 0 && tiles[0].length != ground.length)) {
			tiles = new Territory[columns()][ground.length];
		}
		territories.addElement(t);
		tiles[t.tileX][t.tileY] = t;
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

	/** The visible part of the map in tiles: {first column, first row, columns, rows}. */
	public int[] getViewport() {
		return new int[]{columnAt(offsetX), rowAt(offsetY), (viewWidth + tileWidth - 1) / tileWidth,
				(viewHeight + tileHeight - 1) / tileHeight};
	}

	/** Scrolls so that the point is in the middle of the view, as far as the map reaches (a smaller map is centred). */
	public void centerOn(int x, int y) {
		setOffset(within(x - viewWidth / 2, mapWidth - viewWidth), within(y - viewHeight / 2, mapHeight - viewHeight));
	}

	/** Draws the ground, the places, the units and, while paused, the mask; first the units walk a frame. */
	public void paint(Painter g) {
		if (active) {
			update();
		}
		g.canvas.save();
		g.clipRect(0, 0, viewWidth, viewHeight);
		if (image == null) {
			image = render();
		}
		g.canvas.drawBitmap(image, -offsetX, -offsetY, null);
		Object[] all = units.toArray();
		for (int i = 0; i < all.length; i++) {
			ActorState u = (ActorState) all[i];
			Entity owner = u.getOwner();
			if (owner instanceof Entity && !owner.isVisible()) {
				continue;
			}
			int sx = u.getPixelX() - offsetX;
			int sy = u.getPixelY() - offsetY;
			g.translate(sx, sy);
			boolean noBody = owner instanceof Animated && ((Animated) owner).paint(g);
			if (!noBody && u.getAction() != null) {
				u.getAction().paint(g, 0, 0);
			} else if (!noBody) {
				int[] body = u.bodySize();
				g.setColor(0xFF00FF);
				g.fillRect(-body[0] / 2, -body[1], body[0], body[1]);
			}
			g.translate(-sx, -sy);
		}
		if (!active && (maskColor >>> 24) != 0) {
			g.canvas.drawColor(maskColor);
		}
		g.canvas.restore();
	}

	/** The ground in its colours and the places (a square marker, red for a town, and the name). */
	private Bitmap render() {
		Bitmap b = Bitmap.createBitmap(Math.max(mapWidth, 1), Math.max(mapHeight, 1), Bitmap.Config.ARGB_8888);
		Painter p = new Painter(new Canvas(b));
		for (int r = 0; r < ground.length; r++) {
			for (int c = 0; c < ground[r].length(); c++) {
				p.setColor(MapCache.colourOf(ground[r].charAt(c)));
				p.fillRect(c * tileWidth, r * tileHeight, tileWidth, tileHeight);
			}
		}
		for (int i = 0; i < territories.size(); i++) {
			Territory t = (Territory) territories.elementAt(i);
			int s = Math.min(tileWidth, tileHeight) * 3 / 4;
			p.setColor(0xFFFFFF);
			p.fillRect(t.getX() - s / 2 - 1, t.getY() - s / 2 - 1, s + 2, s + 2);
			p.setColor(t.getType() == 0 ? 0xD02020 : 0xE0B000);
			p.fillRect(t.getX() - s / 2, t.getY() - s / 2, s, s);
			Draw.drawText(p, t.getName(), t.getX(), t.getY() - s / 2 - 2, 33, 0x000000, 0xFFFFFF, 40);
		}
		return b;
	}

	/** The tile {column, row} under a screen point. */
	public int[] screenToTile(int x, int y) {
		return new int[]{columnAt(x + offsetX), rowAt(y + offsetY)};
	}

	/** The screen point {x, y} of a tile (its centre). */
	public int[] tileToScreen(int col, int row) {
		return new int[]{centreX(col) - offsetX, centreY(row) - offsetY};
	}

	/** Column and row of a map pixel. */
	int columnAt(int x) {
		return Math.floorDiv(x, tileWidth);
	}

	int rowAt(int y) {
		return Math.floorDiv(y, tileHeight);
	}

	/** Map pixel of a tile's centre. */
	int centreX(int col) {
		return col * tileWidth + tileWidth / 2;
	}

	int centreY(int row) {
		return row * tileHeight + tileHeight / 2;
	}

	private int columns() {
		return ground.length == 0 ? 0 : ground[0].length();
	}

	/** Whether the tile lies on the map. */
	boolean inside(int col, int row) {
		return row >= 0 && row < ground.length && col >= 0 && col < ground[row].length();
	}

	public boolean isWalkable(int col, int row) {
		return inside(col, row) && MapCache.isWalkable(ground[row].charAt(col));
	}

	/** Whether the unit may stand where it is. */
	public boolean canPlace(ActorState unit) {
		return isWalkable(unit.getTileX(), unit.getTileY());
	}

	/**
	 * The tiles {column, row} to walk from one tile to another over walkable ground, the start left
	 * out (the shortest way, a step to one of the four neighbours at a time). When the goal can't be
	 * reached, the way leads to the reachable tile nearest to it.
	 */
	public Vector findPath(int fromCol, int fromRow, int toCol, int toRow) {
		Vector path = new Vector();
		if (!inside(fromCol, fromRow)) {
			return path;
		}
		int w = columns();
		int[] cameFrom = new int[w * ground.length];
		Arrays.fill(cameFrom, -1);
		int start = fromRow * w + fromCol;
		cameFrom[start] = start;
		int[] queue = new int[cameFrom.length];
		int head = 0;
		int tail = 0;
		queue[tail++] = start;
		int best = start;
		while (head < tail) {
			int at = queue[head++];
			int c = at % w;
			int r = at / w;
			if (distance(c, r, toCol, toRow) < distance(best % w, best / w, toCol, toRow)) {
				best = at;
			}
			if (c == toCol && r == toRow) {
				break;
			}
			int[][] around = {{c, r - 1}, {c, r + 1}, {c - 1, r}, {c + 1, r}};
			for (int i = 0; i < around.length; i++) {
				int nc = around[i][0];
				int nr = around[i][1];
				if (isWalkable(nc, nr) && cameFrom[nr * w + nc] < 0) {
					cameFrom[nr * w + nc] = at;
					queue[tail++] = nr * w + nc;
				}
			}
		}
		for (int at = best; at != start; at = cameFrom[at]) {
			path.insertElementAt(new int[]{at % w, at / w}, 0);
		}
		return path;
	}

	private static int distance(int col, int row, int toCol, int toRow) {
		return Math.abs(col - toCol) + Math.abs(row - toRow);
	}

	/**
	 * The unit under a screen point (its body), or null; the followed one (the local player) is left
	 * out. The unit found is the one last tapped (getPicked).
	 */
	public ActorState pickUnit(int x, int y) {
		int mx = x + offsetX;
		int my = y + offsetY;
		ActorState found = null;
		for (int i = 0; i < units.size(); i++) {
			ActorState u = (ActorState) units.elementAt(i);
			Entity owner = u.getOwner();
			if (u == followed || owner instanceof Entity && !owner.isVisible()) {
				continue;
			}
			int[] body = u.bodySize();
			if (mx >= u.getPixelX() - body[0] / 2 && mx < u.getPixelX() + body[0] / 2
					&& my >= u.getPixelY() - body[1] && my < u.getPixelY() + tileHeight / 2) {
				found = u;
			}
		}
		picked = found;
		return found;
	}

	/** The unit last tapped (pickUnit), or null. */
	public ActorState getPicked() {
		return picked;
	}

	/** The place under a screen point, or null: the nearest one whose marker lies within a tile of it. */
	public Territory pickTerritory(int x, int y) {
		int mx = x + offsetX;
		int my = y + offsetY;
		Territory found = null;
		int near = Math.max(tileWidth, tileHeight);
		for (int i = 0; i < territories.size(); i++) {
			Territory t = (Territory) territories.elementAt(i);
			int d = Math.max(Math.abs(t.getX() - mx), Math.abs(t.getY() - my));
			if (d <= near) {
				found = t;
				near = d;
			}
		}
		return found;
	}

	/** Keeps the view on the unit as it moves. */
	public void follow(ActorState unit) {
		followed = unit;
		keepOnFollowed();
	}

	/** Centres the view on the followed unit. */
	private void keepOnFollowed() {
		if (followed != null) {
			centerOn(followed.getPixelX(), followed.getPixelY());
		}
	}

	private static int within(int offset, int max) {
		return max < 0 ? max / 2 : Math.max(0, Math.min(offset, max));
	}

	/** Scene state: 0 = normal, a fresh view (nothing tapped, no unit followed, at the map's corner). */
	public void setState(int state) {
		if (state == 0) {
			picked = null;
			followed = null;
			setOffset(0, 0);
		}
	}

	/** Paused (false) while a battle runs over the map. */
	public void setActive(boolean active) {
		this.active = active;
	}

	/** Whether the units walk (not paused). */
	public boolean isActive() {
		return active;
	}

	/** ARGB colour laid over the map, e.g. while a battle runs. */
	public void setMaskColor(int argb) {
		maskColor = argb;
	}

	/** Re-sorts the units after one moved (by y, the nearer drawn later) and keeps the view on the followed one. */
	public void refresh() {
		synchronized (units) {
			for (int i = 1; i < units.size(); i++) {
				ActorState u = (ActorState) units.elementAt(i);
				int j = i - 1;
				while (j >= 0 && ((ActorState) units.elementAt(j)).getPixelY() > u.getPixelY()) {
					units.setElementAt(units.elementAt(j), j + 1);
					j--;
				}
				units.setElementAt(u, j + 1);
			}
		}
		keepOnFollowed();
	}

	/** Advances the map animations one frame: every unit walks and animates, then refresh. */
	public void update() {
		Object[] all = units.toArray();
		for (int i = 0; i < all.length; i++) {
			((ActorState) all[i]).tick();
		}
		refresh();
	}

	/** Drops the units. */
	public void clear() {
		Object[] all = units.toArray();
		for (int i = 0; i < all.length; i++) {
			removeObject((ActorState) all[i]);
		}
		units.removeAllElements();
	}

	/** Frees the images of the map. */
	public void release() {
		if (image != null) {
			image.recycle();
			image = null;
		}
	}
}

package unnamed;

import com.ea.product.MainMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Maps sent by the server (packet 776): parsed into a MapBoard and, when caching is on, their
 * bytes saved with the update files, so they survive a restart.
 */
public class MapCache {
	public static final MapCache instance = new MapCache();
	/** True while a map is being received. */
	public static boolean loading;
	/** Whether received maps are saved. */
	public static boolean cacheEnabled = true;

	/** A map starts to arrive (packet 767): the loading screen is shown, unless packet 760 has shown it. */
	public void startLoading() {
		if (MainMIDlet.findScreen("load") == null) {
			RiskScene.openMapWithDescription("");
		}
	}

	/** The map has arrived (packet 762): the loading screen closes. */
	public void finishLoading() {
		Widget load = MainMIDlet.findScreen("load");
		if (load != null) {
			load.close();
		}
	}

	/** Parses a map (".bord" bytes). */
	public MapBoard readMap(DataInputStream in) {
		MapBoard map = new MapBoard();
		read(map, in);
		return map;
	}

	/**
	 * Reads a ".bord" map into the board. The format: UTF-8 text, one item a line.
	 * <pre>
	 *   line 1: the file name, e.g. "Phổ thiên thôn.bord"           (MapBoard.fileName)
	 *   line 2: VERSION TILE_WIDTH TILE_HEIGHT                       (MapBoard.version, tile size in pixels)
	 *   then one line per tile row, one character per tile, all rows the same length:
	 *     '.' grass and ',' road (walkable), '#' wall, 'T' tree, '~' water (blocked)
	 *   place lines, "@ TYPE COL ROW NAME..." : a Territory (type 0 = town); on a field map a place
	 *     named like another map is the exit toward it; its x/y is the centre pixel of its tile
	 * </pre>
	 * Lines starting with '#' and a space are comments (a row never holds a space); blank lines are
	 * skipped. mapWidth/mapHeight = columns/rows times the tile size.
	 */
	static void read(MapBoard map, DataInputStream in) {
		String text;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			text = new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalArgumentException("map: " + e.getMessage(), e);
		}
		String[] lines = DateFormatter.split(text, '\n');
		Vector rows = new Vector();
		Vector places = new Vector();
		int item = 0;
		for (int n = 0; n < lines.length; n++) {
			String line = lines[n].endsWith("\r") ? lines[n].substring(0, lines[n].length() - 1) : lines[n];
			if (line.trim().length() == 0 || line.startsWith("# ")) {
				continue;
			}
			try {
				if (item == 0) {
					map.fileName = line.trim();
				} else if (item == 1) {
					String[] w = line.trim().split("\\s+");
					map.version = Integer.parseInt(w[0]);
					map.tileWidth = Integer.parseInt(w[1]);
					map.tileHeight = Integer.parseInt(w[2]);
				} else if (line.startsWith("@ ")) {
					places.addElement(line.substring(2).trim().split("\\s+", 4));
				} else {
					for (int i = 0; i < line.length(); i++) {
						colourOf(line.charAt(i));
					}
					if (!rows.isEmpty() && line.length() != ((String) rows.elementAt(0)).length()) {
						throw new IllegalArgumentException("rows differ in length");
					}
					rows.addElement(line);
				}
			} catch (RuntimeException e) {
				throw new IllegalArgumentException(map.fileName + " line " + (n + 1) + ": " + line, e);
			}
			item++;
		}
		map.ground = new String[rows.size()];
		rows.copyInto(map.ground);
		map.mapWidth = (rows.isEmpty() ? 0 : map.ground[0].length()) * map.tileWidth;
		map.mapHeight = rows.size() * map.tileHeight;
		for (int i = 0; i < places.size(); i++) {
			String[] w = (String[]) places.elementAt(i);
			int col = Integer.parseInt(w[1]);
			int row = Integer.parseInt(w[2]);
			if (!map.inside(col, row)) {
				throw new IllegalArgumentException(map.fileName + ": place " + w[3] + " lies off the map");
			}
			map.addTerritory(new Territory(w[3], Integer.parseInt(w[0]), map.centreX(col), map.centreY(row), col, row));
		}
	}

	/** Whether a ground character may be walked on. */
	static boolean isWalkable(char ground) {
		return ground == '.' || ground == ',';
	}

	/** The colour a ground character is drawn in. */
	static int colourOf(char ground) {
		switch (ground) {
		case '.':
			return 0x6DAA45;
		case ',':
			return 0xC9A66B;
		case '#':
			return 0x6E6A66;
		case 'T':
			return 0x1E5B2A;
		case '~':
			return 0x2F6DB5;
		default:
			throw new IllegalArgumentException("no ground '" + ground + "'");
		}
	}

	/** Saves a file next to the update files; false when it failed. */
	public boolean save(String name, byte[] data) {
		return ImageLoader.instance.saveFile(name, data);
	}
}

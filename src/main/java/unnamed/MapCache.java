package unnamed;

import java.io.DataInputStream;

/**
 * Maps sent by the server (packet 776): parsed into a MapBoard and, when caching is on, their
 * bytes saved with the update files, so they survive a restart.
 */
public class MapCache {
	public static final MapCache instance = new MapCache();
	/** True while a map is being received. */
	public static boolean loading;
	/** Whether received maps are saved. */
	public static boolean cacheEnabled;

	/** A map starts to arrive. */
	public void startLoading() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** The map has arrived. */
	public void finishLoading() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Parses a map (".bord" bytes). */
	public MapBoard readMap(DataInputStream in) {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Saves a file next to the update files; false when it failed. */
	public boolean save(String name, byte[] data) {
		return ImageLoader.instance.saveFile(name, data);
	}
}

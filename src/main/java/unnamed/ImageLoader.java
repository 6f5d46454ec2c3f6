package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Resource cache for images and animation templates (.cpng, .anmt), packs, map boards and
 * tables. Resources are read from the class path ("/" + name); a .cpng file is a PNG image.
 */
public class ImageLoader {
	public static final ImageLoader instance = new ImageLoader();
	/** True while MainFrameHandler loads the resource packs. */
	public static boolean loading;
	private final Hashtable cache = new Hashtable();

	/** The cached template of that name, loading it first if needed; null if there is no such file. */
	public AnimTemplate load(String name) {
		AnimTemplate t = get(name);
		if (t == null) {
			byte[] data = loadPack(name);
			if (data == null) {
				return null;
			}
			if (name.endsWith(".cpng")) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap == null) {
					return null;
				}
				t = new IconState(name, new GameImage(bitmap));
			} else {
				throw new UnsupportedOperationException("pending: ui");
			}
			cache.put(name, t);
		}
		return t;
	}

	/** The cached template of that name, or null. */
	public AnimTemplate get(String name) {
		return (AnimTemplate) cache.get(name);
	}

	/** A cached template whose name starts with the prefix, or null. */
	public AnimTemplate findTemplate(String prefix) {
		for (Enumeration e = cache.keys(); e.hasMoreElements(); ) {
			String key = (String) e.nextElement();
			if (key.startsWith(prefix)) {
				return (AnimTemplate) cache.get(key);
			}
		}
		return null;
	}

	/** Loads a file of a sprite group (prefix); remote files (other players) may be released first. */
	public AnimTemplate loadFrom(String prefix, String name, boolean remote) {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** Prepares (or releases) the sprite file of a group for a player that left the view. */
	public void preload(String prefix, String name) {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** A template embedded in a record stream. */
	public AnimTemplate readTemplate(DataInputStream in) {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** The bytes of the resource, or null if there is none. */
	public byte[] loadPack(String name) {
		InputStream in = ImageLoader.class.getResourceAsStream("/" + name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			Logger.error("loadPack " + name, e);
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				Logger.error("loadPack " + name, e);
			}
		}
	}

	/** Loads a map board (.bord); the result is a MapBoard. */
	public Object loadBoard(String name, boolean remote) {
		throw new UnsupportedOperationException("pending: map");
	}

	/** A table resource (.bprp); the result is a PropertyTable. */
	public Object getObject(String name) {
		throw new UnsupportedOperationException("pending: data");
	}

	/** Saves a file the update sends, to be read before the class-path copy. */
	public boolean saveFile(String name, byte[] data) {
		throw new UnsupportedOperationException("pending: net");
	}

	/** Deletes the saved files; -1 when the store was cleared. */
	public int clearCache() {
		throw new UnsupportedOperationException("pending: net");
	}

	/** Drops the files waiting to be loaded. */
	public void clearQueue() {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** Forgets the cached template of that name. */
	public void release(String name) {
		cache.remove(name);
	}

	/** Forgets all cached templates. */
	public void clear() {
		cache.clear();
	}

	/** Frees the sprite files loaded for other players. */
	public void releaseAll() {
		throw new UnsupportedOperationException("pending: ui");
	}

	// Names other files call (same members)

	/** RiskScene's name for {@link #load}. */
	public AnimTemplate loadTemplateFile(String name) {
		return load(name);
	}
}

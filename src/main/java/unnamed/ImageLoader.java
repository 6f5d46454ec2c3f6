package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.ea.product.MainMIDlet;

/**
 * Resource cache for images and animation templates (.cpng, .anmt), packs, map boards and
 * tables. A resource is read from the files an update saved (saveFile: the FileSystem STORE,
 * one file per name) before the class path ("/" + name). A .cpng file is a PNG image, a .anmt
 * file the text Action reads. Sprite files loaded for other players (loadFrom with remote) may be
 * released again: preload queues such a file for release, the next remote load or releaseAll
 * frees it.
 */
public class ImageLoader {
	public static final ImageLoader instance = new ImageLoader();
	/** True while MainFrameHandler loads the resource packs. */
	public static boolean loading;
	private final Hashtable cache = new Hashtable();
	/** The FileSystem the update files (and cached maps) are saved in. */
	public static final String STORE = "files";
	/** Files loaded only for other players: name -> group prefix. */
	private final Hashtable remote = new Hashtable();
	/** Names load found no file for (asked again after saveFile or clear). */
	private final Hashtable missing = new Hashtable();
	/** Remote files queued for release. */
	private final Vector queue = new Vector();

	/** The cached template of that name, loading it first if needed; null if there is no such file. */
	public AnimTemplate load(String name) {
		AnimTemplate t = get(name);
		if (t == null) {
			if (missing.containsKey(name)) {
				return null;
			}
			byte[] data = loadPack(name);
			if (data == null) {
				missing.put(name, name);
				return null;
			}
			if (name.endsWith(".cpng")) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap == null) {
					return null;
				}
				t = new IconState(name, new GameImage(bitmap));
			} else if (name.endsWith(".anmt")) {
				t = Action.read(name, data);
			} else {
				Logger.warn("not an image or animation: " + name);
				return null;
			}
			cache.put(name, t);
		}
		return t;
	}

	/**
	 * Loads every file a pack lists into the cache. A ".pack" of images is UTF-8 text: one file
	 * name a line, '#' starts a comment line. A missing pack or file is skipped (logged).
	 */
	public void loadAll(String pack) {
		byte[] data = loadPack(pack);
		if (data == null) {
			Logger.warn("no pack " + pack);
			return;
		}
		String[] lines = DateFormatter.split(new String(data, java.nio.charset.StandardCharsets.UTF_8), '\n');
		for (int i = 0; i < lines.length; i++) {
			String name = lines[i].trim();
			if (name.length() > 0 && !name.startsWith("#") && load(name) == null) {
				Logger.warn(pack + ": no file " + name);
			}
		}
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
	public synchronized AnimTemplate loadFrom(String prefix, String name, boolean remote) {
		if (remote) {
			releaseQueued();
			if (get(name) == null)
				this.remote.put(name, prefix);
		} else {
			this.remote.remove(name);
			queue.removeElement(name);
		}
		return load(name);
	}

	private void releaseQueued() {
		for (int i = 0; i < queue.size(); i++) {
			String name = (String) queue.elementAt(i);
			if (remote.remove(name) != null)
				release(name);
		}
		queue.removeAllElements();
	}

	/** Prepares (or releases) the sprite file of a group for a player that left the view. */
	public synchronized void preload(String prefix, String name) {
		if (remote.containsKey(name) && !queue.contains(name))
			queue.addElement(name);
	}

	/**
	 * A template named in a record stream (a field whose type is ".anmt" or ".cpng"): a UTF file
	 * name. A name with no file gives a template whose data is missing (isReady true).
	 */
	public AnimTemplate readTemplate(DataInputStream in) {
		String name;
		try {
			name = in.readUTF();
		} catch (IOException e) {
			throw new IllegalStateException("template name: " + e.getMessage(), e);
		}
		AnimTemplate t = name.length() == 0 ? null : load(name);
		return t != null ? t : new AnimTemplate(name, null);
	}

	/** The bytes of the resource (the saved file first, then the class path), or null if there is none. */
	public byte[] loadPack(String name) {
		byte[] saved = readSaved(name);
		if (saved != null) {
			return saved;
		}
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

	/** The saved file of that name, or null. */
	private static byte[] readSaved(String name) {
		if (!FileSystem.isFormatted(STORE)) {
			return null;
		}
		try {
			FileSystem fs = FileSystem.mount(STORE);
			try {
				if (!fs.exists("/" + name)) {
					return null;
				}
				DataInputStream in = fs.getFile("/" + name).openInput();
				byte[] data = new byte[in.available()];
				in.readFully(data);
				in.close();
				return data;
			} finally {
				fs.unmount();
			}
		} catch (FileSystemException e) {
			Logger.error("saved " + name, e);
		} catch (IOException e) {
			Logger.error("saved " + name, e);
		}
		return null;
	}

	/** Loads a map board (.bord); the result is a MapBoard, null when there is no such file. */
	public Object loadBoard(String name, boolean remote) {
		byte[] data = loadPack(name);
		return data == null ? null : MapCache.instance.readMap(new DataInputStream(new ByteArrayInputStream(data)));
	}

	/** A table resource (.bprp); the result is a PropertyTable, null when there is no such file. */
	public Object getObject(String name) {
		return PropertyTable.parse(loadPack(name));
	}

	/**
	 * Saves a file the update sends (or a map), to be read before the class-path copy; the cached
	 * template of that name is dropped. False (and a log line) when the store fails.
	 */
	public synchronized boolean saveFile(String name, byte[] data) {
		try {
			FileSystem fs = FileSystem.isFormatted(STORE) ? FileSystem.mount(STORE) : FileSystem.format(STORE);
			try {
				fs.getOrCreateFile("/" + name).write(data);
			} finally {
				fs.unmount();
			}
			release(name);
			missing.remove(name);
			return true;
		} catch (FileSystemException e) {
			Logger.error("saveFile " + name, e);
			return false;
		}
	}

	/**
	 * Deletes the saved files and forgets every cached template. Returns -1 when the files were
	 * deleted, FileSystemException.PATH_NOT_FOUND (9) when none were saved, else the store's error
	 * code. The saved resource version is cleared with them, so the next login asks for the update
	 * again.
	 */
	public synchronized int clearCache() {
		clear();
		remote.clear();
		queue.removeAllElements();
		if (!FileSystem.isFormatted(STORE)) {
			return FileSystemException.PATH_NOT_FOUND;
		}
		try {
			Storage.delete(STORE);
		} catch (StorageException e) {
			Logger.error("clearCache", e);
			return new FileSystemException(e).code;
		}
		MainMIDlet.resVersion = "";
		MainMIDlet.settings.put("rver", null);
		MainMIDlet.saveSettings();
		return -1;
	}

	/** Drops the remote files queued for release (they stay loaded). */
	public synchronized void clearQueue() {
		queue.removeAllElements();
	}

	/** Forgets the cached template of that name. */
	public void release(String name) {
		cache.remove(name);
	}

	/** Forgets all cached templates. */
	public void clear() {
		cache.clear();
		missing.clear();
	}

	/** Frees the sprite files loaded for other players. */
	public synchronized void releaseAll() {
		for (Enumeration e = remote.keys(); e.hasMoreElements(); ) {
			release((String) e.nextElement());
		}
		remote.clear();
		queue.removeAllElements();
	}
}

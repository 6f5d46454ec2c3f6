package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The app's saved options (MainMIDlet.settings): string keys and values, kept in one file of a
 * FileSystem so they survive a restart. Bytes: short count, then count x (UTF key, UTF value).
 */
public class SettingsStore {

	private final String storeName;

	private final String path;

	private final Hashtable values = new Hashtable();

	public SettingsStore(String storeName, String path) {
		this.storeName = storeName;
		this.path = path;
	}

	public String get(String key) {
		return (String) values.get(key);
	}

	public String getOrDefault(String key, String def) {
		String value = (String) values.get(key);
		return value == null ? def : value;
	}

	public void put(String key, String value) {
		if (value == null)
			values.remove(key);
		else
			values.put(key, value);
	}

	public void putInt(String key, int value) {
		values.put(key, String.valueOf(value));
	}

	/**
	 * Puts the value and writes the whole store at once.
	 */
	public boolean save(String key, int value) {
		putInt(key, value);
		return save();
	}

	/**
	 * Writes the store to its file; false (and a log line) when the file system fails.
	 */
	public boolean save() {
		try {
			FileSystem fs = open();
			try {
				fs.getOrCreateFile(path).write(toBytes());
			} finally {
				fs.unmount();
			}
			return true;
		} catch (FileSystemException e) {
			Logger.error("settings not saved", e);
			return false;
		}
	}

	/**
	 * Replaces the values with the saved ones; a store never saved leaves them as they are.
	 */
	public void load() {
		if (!FileSystem.isFormatted(storeName))
			return;
		try {
			FileSystem fs = FileSystem.mount(storeName);
			try {
				if (fs.exists(path)) {
					DataInputStream in = fs.getFile(path).openInput();
					byte[] data = new byte[in.available()];
					in.readFully(data);
					in.close();
					fromBytes(data);
				}
			} finally {
				fs.unmount();
			}
		} catch (FileSystemException e) {
			Logger.error("settings not loaded", e);
		} catch (IOException e) {
			Logger.error("settings not loaded", e);
		}
	}

	public byte[] toBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeShort(values.size());
			for (Enumeration e = values.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				out.writeUTF(key);
				out.writeUTF((String) values.get(key));
			}
			out.flush();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	public void fromBytes(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
		Hashtable read = new Hashtable();
		for (int n = in.readShort(); n > 0; n--) {
			String key = in.readUTF();
			read.put(key, in.readUTF());
		}
		values.clear();
		values.putAll(read);
	}

	private FileSystem open() throws FileSystemException {
		return FileSystem.isFormatted(storeName) ? FileSystem.mount(storeName) : FileSystem.format(storeName);
	}
}

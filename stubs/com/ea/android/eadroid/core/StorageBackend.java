/*
 * Stand-in for the maker's Android framework: the record store behind unnamed.Storage (RecordStore
 * rules). Each store is one file under the app's files folder, rms/<url-encoded name>:
 *   int nextId, int count, then count times (int id, int length, length bytes)
 * written whole to a temporary file and renamed over the old one on every change.
 * Record ids start at 1 and are never reused. Opening a store that is open already gives the same
 * object; it closes when every open has been closed.
 */
package com.ea.android.eadroid.core;

import android.app.Activity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import unnamed.Channel;
import unnamed.CorruptedException;
import unnamed.FullException;
import unnamed.IoException;
import unnamed.NotFoundException;
import unnamed.Storage;
import unnamed.StorageException;
import unnamed.StreamKey;
import unnamed.StreamListener;
import unnamed.StreamOptions;

public class StorageBackend {

	/** Bumped on every change of any store. */
	private static int version;

	private final File folder;

	private final Map<String, Store> open = new HashMap<String, Store>();

	public StorageBackend(Activity a) {
		folder = new File(a.getFilesDir(), "rms");
		folder.mkdirs();
	}

	public static synchronized String getVersion() {
		return String.valueOf(version);
	}

	private static synchronized void changed() {
		version++;
	}

	private File fileOf(String name) {
		try {
			return new File(folder, URLEncoder.encode(name, "UTF-8"));
		} catch (IOException e) {
			throw new IllegalArgumentException(name);
		}
	}

	public synchronized Storage open(String name, boolean create) throws StorageException {
		Store store = open.get(name);
		if (store == null) {
			File file = fileOf(name);
			if (!file.exists() && !create)
				throw new NotFoundException(name);
			store = new Store(name, file);
			if (file.exists())
				store.load();
			else
				store.save();
			open.put(name, store);
		}
		store.opens++;
		return store;
	}

	public synchronized void delete(String name) throws StorageException {
		if (open.containsKey(name))
			throw new StorageException(name + " is open");
		if (!fileOf(name).delete())
			throw new NotFoundException(name);
	}

	public synchronized String[] list() {
		String[] files = folder.list();
		if (files == null || files.length == 0)
			return null;
		List<String> names = new ArrayList<String>();
		for (String f : files) {
			if (f.endsWith(".tmp"))
				continue;
			try {
				names.add(URLDecoder.decode(f, "UTF-8"));
			} catch (IOException e) {
				names.add(f);
			}
		}
		return names.toArray(new String[names.size()]);
	}

	private final class Store extends Storage {
		final String name;
		final File file;
		final TreeMap<Integer, byte[]> records = new TreeMap<Integer, byte[]>();
		int nextId = 1;
		int opens;
		StreamListener listener;

		Store(String name, File file) {
			this.name = name;
			this.file = file;
		}

		void load() throws IoException {
			try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
				nextId = in.readInt();
				for (int n = in.readInt(); n > 0; n--) {
					int id = in.readInt();
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					records.put(id, data);
				}
			} catch (IOException e) {
				throw new IoException();
			}
		}

		void save() throws StorageException {
			File tmp = new File(file.getPath() + ".tmp");
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
				out.writeInt(nextId);
				out.writeInt(records.size());
				for (Map.Entry<Integer, byte[]> e : records.entrySet()) {
					out.writeInt(e.getKey());
					out.writeInt(e.getValue().length);
					out.write(e.getValue());
				}
			} catch (IOException e) {
				tmp.delete();
				if (listener != null)
					listener.onError();
				if (folder.getUsableSpace() < sizeOf() + 8)
					throw new FullException();
				throw new IoException();
			}
			if (!tmp.renameTo(file))
				throw new IoException();
			changed();
			if (listener != null)
				listener.onReady();
		}

		private int sizeOf() {
			int size = 8;
			for (byte[] data : records.values())
				size += 8 + data.length;
			return size;
		}

		private void checkOpen() throws IoException {
			if (opens <= 0)
				throw new IoException();
		}

		private byte[] find(int recordId) throws CorruptedException, IoException {
			checkOpen();
			byte[] data = records.get(recordId);
			if (data == null)
				throw new CorruptedException();
			return data;
		}

		private byte[] copy(byte[] data, int offset, int numBytes) {
			byte[] result = new byte[numBytes];
			if (numBytes > 0)
				System.arraycopy(data, offset, result, 0, numBytes);
			return result;
		}

		public synchronized int readRecord(int recordId, byte[] buffer, int offset) throws CorruptedException, IoException {
			byte[] data = find(recordId);
			System.arraycopy(data, 0, buffer, offset, data.length);
			return data.length;
		}

		public synchronized int appendRecord(byte[] data, int offset, int numBytes) throws StorageException {
			checkOpen();
			int id = nextId++;
			records.put(id, copy(data, offset, numBytes));
			save();
			return id;
		}

		public synchronized Channel openChannel(StreamKey key, StreamOptions options, boolean create) throws IoException {
			checkOpen();
			final List<Map.Entry<Integer, byte[]>> picked = new ArrayList<Map.Entry<Integer, byte[]>>();
			for (Map.Entry<Integer, byte[]> e : records.entrySet())
				if (key == null || key.matches(e.getValue()))
					picked.add(e);
			if (options != null)
				Collections.sort(picked, (a, b) -> options.compare(a.getValue(), b.getValue()));
			return new Channel() {
				int next;

				public boolean isReady() {
					return next < picked.size();
				}

				public int read() throws CorruptedException {
					if (next >= picked.size())
						throw new CorruptedException();
					return picked.get(next++).getKey();
				}
			};
		}

		public synchronized void deleteRecord(int recordId) throws StorageException {
			find(recordId);
			records.remove(recordId);
			save();
		}

		public synchronized void writeRecord(int recordId, byte[] newData, int offset, int numBytes) throws StorageException {
			find(recordId);
			records.put(recordId, copy(newData, offset, numBytes));
			save();
		}

		public synchronized void setListener(StreamListener listener) {
			this.listener = listener;
		}

		public synchronized int getRecordSize(int recordId) throws CorruptedException, IoException {
			return find(recordId).length;
		}

		public synchronized void close() throws IoException {
			synchronized (StorageBackend.this) {
				checkOpen();
				if (--opens > 0)
					return;
				open.remove(name);
			}
			if (listener != null)
				listener.onClose();
		}

		public synchronized byte[] getRecord(int recordId) throws CorruptedException, IoException {
			byte[] data = find(recordId);
			return data.length == 0 ? null : data.clone();
		}

		public synchronized int getSize() throws IoException {
			checkOpen();
			return sizeOf();
		}

		public synchronized int getNextId() throws IoException {
			checkOpen();
			return nextId;
		}
	}
}

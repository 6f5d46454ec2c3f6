/*
 * Named record storage whose static methods open, delete and list storages through one shared
 * StorageBackend. init must run before any of them, since the backend is null until then. The
 * instance methods declare the record operations by id that FileSystem calls.
 */
package unnamed;

import android.app.Activity;

import com.ea.android.eadroid.core.StorageBackend;

public class Storage {
    /**
     * Set only by init; replacing it affects every later static call.
     */
    private static StorageBackend nativeStorage;
	
	public static Storage openStorage(String storageName, boolean createIfNecessary) throws StorageException {
		return nativeStorage.open(storageName, createIfNecessary);
	}
	
	public static void init(final Activity a){
		nativeStorage=new StorageBackend(a);
	}
	
	public static void delete(String storageName) throws StorageException {
		nativeStorage.delete(storageName);
	}
	
	public static String[] list() {
		return nativeStorage.list();
	}
	
	public int readRecord(int recordId, byte[] buffer, int offset) throws CorruptedException, IoException {
		return -1;
	}
	
	public int appendRecord(byte[] data, int offset, int numBytes) throws StorageException {
		return -1;
	}
	
	public Channel openChannel(StreamKey key, StreamOptions options, boolean create) throws IoException {
		return null;
	}
	
	public void deleteRecord(int recordId) throws StorageException {
		
	}
	
	public void writeRecord(int recordId, byte[] newData, int offset, int numBytes) throws StorageException {
		
	}
	
	public void setListener(StreamListener listener) {
		
	}
	
	public int getRecordSize(int recordId) throws CorruptedException, IoException {
		return -1;
	}
	
	public void close() throws IoException {
		
	}
	
	public String getVersion() throws IoException {
		// Comes from the backend class, not from this instance's records.
		return StorageBackend.getVersion();

	}
	
	public byte[] getRecord(int recordId) throws CorruptedException, IoException {
		return null;
	}
	
	public int getSize() throws IoException {
		return -1;
	}
	
	public int getNextId() throws IoException {
		return -1;
	}

}

/*
 * A store that accepts records and looks them up by a string.
 */
package unnamed;

import java.io.InterruptedIOException;

public interface RecordContainer extends Store {
	
	public void putRecord(Record2 r) throws InterruptedIOException;
	
	public Record2 getRecord(String s);

}

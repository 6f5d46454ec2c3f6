/*
 * A record with a name that can be read and changed.
 */
package unnamed;

public interface NamedRecord extends Record2 {
	
	public void setName(String s);
	
	public String getName();

}

/*
 * Value base that keeps an int of flags set through setFlags.
 */
package unnamed;

public abstract class FlaggedValue extends ValueBase {
	
    private int flags;
    
    public final void setFlags(int f) {
    	flags=f;
    }

}

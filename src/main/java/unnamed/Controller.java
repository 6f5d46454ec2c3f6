/*
 * Base for controllers with start and stop hooks. Each instance builds a ControllerCallback at
 * construction, which clears running and drives onStart and onStop. The static helpers reach the
 * shared Framework instance, and initialize prepares it before starting it.
 */
package unnamed;

import com.ea.android.eadroid.core.Framework;

public abstract class Controller {
	
	boolean running;
	
	private Callback callback = new ControllerCallback(this);
	
	protected Controller(){
	}
	
	protected abstract void onStart();
	
	protected abstract void onStop();
	
	public static void initialize(){
        Framework.getInstance().prepare();

        Framework.getInstance().start();
	}
	
	public static boolean checkExists(String s) throws FileException{
		return Framework.getInstance().exists(s);
	}

	public final Callback getCallback(){
		return this.callback;
	}

	public final String localize( String key){
        return Framework.getInstance().getString(key);
	}
	
}

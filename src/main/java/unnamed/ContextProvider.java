package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

/**
 * The activity the game runs in and a handler that runs tasks on its UI thread (what
 * Framework.getContext gives the glue: EditItem, LabelItem, ButtonAdder, GameScreen).
 */
public class ContextProvider {

	private final Activity activity;

	private final Handler handler = new Handler(Looper.getMainLooper());

	public ContextProvider(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	/** Runs posted tasks on the UI thread. */
	public Handler getHandler() {
		return handler;
	}

	/** A text editor now on screen takes the input focus (on the UI thread). */
	public void attachEditor(final EditText editor) {
		handler.post(new Runnable() {
			public void run() {
				editor.requestFocus();
			}
		});
	}
}

package unnamed;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.ea.android.eadroid.core.Framework;

/**
 * Something the display (ScreenManager) can show: the game canvas, a native form, or a switch to
 * another activity. The display calls launchTarget when it becomes current and returnToMain when
 * it stops being current.
 */
public abstract class MenuScreen {

	/** The Android view this shows, or null when it shows none (ActivitySwitcher). */
	public View getView() {
		return null;
	}

	/** Now current: its view becomes the activity's content (on the UI thread). */
	public void launchTarget() {
		final View view = getView();
		if (view == null)
			return;
		final Activity activity = Framework.getInstance().getContext().getActivity();
		Runnable show = new Runnable() {
			public void run() {
				if (view.getParent() != null)
					((android.view.ViewGroup) view.getParent()).removeView(view);
				activity.setContentView(view);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper())
			show.run();
		else
			Framework.getInstance().getContext().getHandler().post(show);
	}

	/** No longer current. The next screen's launchTarget replaces the content, so nothing is undone here. */
	public void returnToMain() {
	}
}

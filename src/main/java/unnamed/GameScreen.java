package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import com.ea.android.eadroid.core.Framework;

/**
 * A native Android form: a title, its items one under another, and a bar of command buttons.
 */
public class GameScreen extends MenuScreen {

	/** Told when a command button is pressed. */
	public interface MenuListener {
		void onMenuItemSelected(MenuItem item);
	}

	private final Vector items = new Vector();

	private final LinearLayout layout;

	private final LinearLayout content;

	/** The command buttons (ButtonAdder adds them). */
	final ViewGroup buttonBar;

	private MenuListener menuListener;

	public GameScreen(String title) {
		Activity activity = Framework.getInstance().getContext().getActivity();
		layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView titleView = new TextView(activity);
		titleView.setText(title);
		layout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		layout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout bar = new LinearLayout(activity);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		buttonBar = bar;
	}

	/** Adds item below the others (its view is added on the UI thread); returns its index. */
	public int append(final FormItem item) {
		items.addElement(item);
		Framework.getInstance().getContext().getHandler().post(new Runnable() {
			public void run() {
				content.addView(item.getView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		});
		return items.size() - 1;
	}

	public FormItem getItem(int index) {
		return (FormItem) items.elementAt(index);
	}

	/** Adds a button for item to the button bar (on the UI thread). */
	public void addCommand(MenuItem item) {
		ContextProvider context = Framework.getInstance().getContext();
		context.getHandler().post(new ButtonAdder(this, context, item));
	}

	public void setMenuListener(MenuListener listener) {
		menuListener = listener;
	}

	public MenuListener getMenuListener() {
		return menuListener;
	}

	@Override
	public View getView() {
		return layout;
	}
}

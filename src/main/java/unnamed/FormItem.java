package unnamed;

import android.view.View;

/**
 * An item of a native form (GameScreen): a label and an Android view.
 */
public abstract class FormItem {

	/** Told when the item is clicked. */
	public interface ClickListener {
		void onItemClicked(FormItem item);
	}

	private String label;

	ClickListener listener;

	/** Does not call setLabel: subclasses build their label view after this constructor. */
	protected FormItem(String label) {
		this.label = label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public abstract View getView();

	/** The item's state changed: its view is redrawn. */
	public void refresh() {
		getView().postInvalidate();
	}
}

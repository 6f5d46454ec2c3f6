/*
 * Refreshes its edit item on every key event on the layout and returns false so the event is not
 * consumed.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

final class EditKeyListener implements View.OnKeyListener {
	
	private EditItem editor;
	
	EditKeyListener(EditItem editItem){
		editor=editItem;
	}

	@Override
	public final boolean onKey(View v, int keyCode, KeyEvent event) {
		editor.refresh();
		return false;
	}

}

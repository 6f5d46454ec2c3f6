/*
 * Refreshes its label item whenever the item's layout is clicked.
 */
package unnamed;

import android.view.View;

final class LabelRefreshListener implements View.OnClickListener {
	
	private LabelItem item;
	
	LabelRefreshListener(LabelItem labelItem){
		item=labelItem;
	}
	
	@Override
	public final void onClick(View v) {
		item.refresh();
	}

}

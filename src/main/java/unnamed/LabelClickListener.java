/*
 * Passes a click on a label item's description to the item's listener, but only when both its
 * style and listener are set.
 */
package unnamed;

import android.view.View;

final class LabelClickListener implements View.OnClickListener {
	
	private LabelItem item;
	
	LabelClickListener(LabelItem labelItem){
		item=labelItem;
	}

	@Override
	public final void onClick(View v) {
		if(item.style!=null&&item.listener!=null)item.listener.onItemClicked(item);
	}

}

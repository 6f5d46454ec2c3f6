/*
 * Forwards a button click to the screen's menu listener, passing the menu item the button was
 * built for.
 */
package unnamed;

import android.view.View;

final class ButtonClickListener implements View.OnClickListener {
	
	private ButtonAdder adder;
	
	ButtonClickListener(ButtonAdder buttonAdder){
		adder=buttonAdder;
	}
	
	@Override
	public final void onClick(View v) {
		// The listener is fetched at click time, so one set after the button was added still
		// receives the click.
		adder.screen.getMenuListener().onMenuItemSelected(adder.item);
	}

}

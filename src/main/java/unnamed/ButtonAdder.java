/*
 * Builds one button for a menu item and adds it to the game screen's button bar. The click
 * listener it attaches reads the item and the screen back through this object.
 */
package unnamed;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

final class ButtonAdder implements Runnable {
	private ContextProvider context;
	final MenuItem item;
	final GameScreen screen;
    
    ButtonAdder(final GameScreen parentScreen, ContextProvider contextProvider, MenuItem menuItem){
		screen=parentScreen;
    	context=contextProvider;
    	item=menuItem;
    }

	@Override
	public final void run() {
		Button button=new Button(context.getActivity());
		button.setText(item.getLabel());
		// Zero width with weight 1 makes each such button take an equal share of the bar's width.
		button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		button.setOnClickListener(new ButtonClickListener(this));
		screen.buttonBar.addView(button);
	}
	
}

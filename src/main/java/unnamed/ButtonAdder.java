package unnamed;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Adds one button for item to the screen's button bar. Weight 1 on every button shares the bar's
 * width equally between them.
 */
final class ButtonAdder implements Runnable {
	private ContextProvider context;
	final MenuItem item;
	final GameScreen screen;
    
    ButtonAdder(final GameScreen parentScreen, ContextProvider c, MenuItem i){
		screen=parentScreen;
    	context=c;
    	item=i;
    }

	@Override
	public final void run() {
		Button b=new Button(context.getActivity());
		b.setText(item.getLabel());
		b.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		b.setOnClickListener(new ButtonClickListener(this));
		screen.buttonBar.addView(b);
	}
	
}

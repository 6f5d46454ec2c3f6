package unnamed;

import com.ea.engine.core.ScreenHandler;

/** Canvas widget: a screen handler (map, battle) draws it in a mode and gets its input. */
public class BattleWidget extends Widget {
	protected int mode;
	protected ScreenHandler handler;

	/** The handler now draws this widget in that mode. */
	public void notify(int mode, ScreenHandler handler) {
		this.mode = mode;
		this.handler = handler;
	}

	public void paint(Painter g) {
		if (handler != null) {
			handler.paint(mode, g, width, height);
		}
		super.paint(g);
	}
}

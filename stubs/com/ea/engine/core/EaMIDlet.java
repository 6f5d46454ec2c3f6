/*
 * Stand-in for the maker's engine: the MIDlet base of com.ea.product.MainMIDlet on the Android glue
 * (unnamed.Controller: the host starts it through getCallback().start() and ends it through
 * getCallback().onFinish).
 */
package com.ea.engine.core;

import com.ea.android.eadroid.core.Framework;

import unnamed.ContextProvider;
import unnamed.Controller;
import unnamed.GameCanvas;
import unnamed.ScreenManager;

/**
 * The running MIDlet: its display, app properties and exit.
 */
public abstract class EaMIDlet extends Controller {

	private static EaMIDlet instance;

	private final ScreenManager display = new ScreenManager();

	protected EaMIDlet() {
		instance = this;
	}

	public static EaMIDlet getInstance() {
		return instance;
	}

	public ScreenManager getDisplay() {
		return display;
	}

	/** An app property (Framework settings), or null. */
	public String getProperty(String key) {
		return localize(key);
	}

	/** Ends the MIDlet and closes its activity. */
	public void exit() {
		getCallback().onFinish(true);
		final ContextProvider context = Framework.getInstance().getContext();
		context.getHandler().post(new Runnable() {
			public void run() {
				context.getActivity().finish();
			}
		});
	}

	/** The game canvas. */
	public static GameCanvas getCanvas() {
		return GameCanvas.instance;
	}

	public static Platform checkPlatform() {
		return Platform.current;
	}
}

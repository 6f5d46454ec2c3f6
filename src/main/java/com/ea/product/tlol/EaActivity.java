/*
 * Starts the game when Android creates this activity: storage, framework and controller are
 * initialised, then a new GameCanvas becomes current on a new MainMIDlet's display, the MIDlet is
 * started and the canvas runs. Key presses and releases go to the canvas as events 10 and 11, and
 * reach Android only when the canvas does not take them. onDestroy stops the canvas, cancels every
 * scheduled task and finishes the MIDlet.
 */
package com.ea.product.tlol;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ea.android.eadroid.core.Framework;
import com.ea.product.MainMIDlet;

import unnamed.Controller;
import unnamed.GameCanvas;
import unnamed.Scheduler;
import unnamed.Storage;

/**
 * The launcher activity: starts the framework, the game canvas and MainMIDlet, and shows the
 * game view full size.
 */
public class EaActivity extends Activity {

	private static Activity instance;

	private MainMIDlet midlet;

	private GameCanvas canvas;

	public static Activity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		instance = this;
		Storage.init(this);
		Framework.init(this);
		Controller.initialize();
		canvas = new GameCanvas(this);
		midlet = new MainMIDlet();
		midlet.getDisplay().setCurrent(canvas);
		canvas.getView().requestFocus();
		midlet.getCallback().start();
		canvas.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return canvas.keyEvent((byte) 10, keyCode) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return canvas.keyEvent((byte) 11, keyCode) || super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		canvas.stop();
		Scheduler.instance.cancelAll();
		midlet.getCallback().onFinish(true);
		// The static is cleared only while it still points here, so a newer activity stored since
		// keeps its reference.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}
}

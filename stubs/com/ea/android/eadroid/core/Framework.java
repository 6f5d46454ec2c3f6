/*
 * Stand-in for the maker's Android framework: start-up of the host activity, app settings and
 * opening URLs. App settings come from the class-path resource /framework.properties (key=value,
 * UTF-8), the way a MIDlet reads its descriptor; a system property "framework.<key>" overrides one.
 */
package com.ea.android.eadroid.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import unnamed.ContextProvider;
import unnamed.FileException;

/**
 * The framework of the running activity (init, then prepare and start).
 */
public class Framework {

	private static Framework instance;

	private final ContextProvider context;

	private Properties settings;

	private Framework(Activity activity) {
		context = new ContextProvider(activity);
	}

	/** Binds the framework to the activity that hosts the game; call first. */
	public static void init(Activity activity) {
		instance = new Framework(activity);
	}

	public static Framework getInstance() {
		return instance;
	}

	/** Reads the app settings. */
	public void prepare() {
		Properties p = new Properties();
		InputStream in = Framework.class.getResourceAsStream("/framework.properties");
		if (in != null) {
			try {
				p.load(new InputStreamReader(in, "UTF-8"));
				in.close();
			} catch (IOException e) {
				throw new IllegalStateException("framework.properties: " + e.getMessage(), e);
			}
		}
		settings = p;
	}

	/** Sets up the activity's window for the game: no title, full screen, screen kept on. */
	public void start() {
		Window window = context.getActivity().getWindow();
		context.getActivity().requestWindowFeature(Window.FEATURE_NO_TITLE);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Opens url in the app that views it (a browser). Returns whether the game must exit first:
	 * never on Android. Throws FileException when no app can open it.
	 */
	public boolean exists(String url) throws FileException {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.getActivity().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			throw new FileException("cannot open " + url);
		}
		return false;
	}

	/** The app setting key, or null; the system property "framework.<key>" overrides the file. */
	public String getString(String key) {
		String override = System.getProperty("framework." + key);
		if (override != null)
			return override;
		if (settings == null)
			prepare();
		return settings.getProperty(key);
	}

	/** Sets an app setting for this run, null removes it (a system property "framework.<key>" still wins). */
	public void put(String key, String value) {
		if (settings == null)
			prepare();
		if (value == null)
			settings.remove(key);
		else
			settings.setProperty(key, value);
	}

	public ContextProvider getContext() {
		return context;
	}
}

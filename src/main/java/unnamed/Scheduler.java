package unnamed;

import java.util.Vector;

/**
 * The game's timers, fired on the game thread once a frame (GameCanvas calls tick).
 * A timer calls listener.onTimer(id) after its delay, then every period if it has one; it ends
 * when onTimer returns true, after its count of firings, or after its one firing if it has no
 * period, and then listener.stopTask(id) is called once. cancel ends a timer without stopTask.
 */
public class Scheduler {

	public static final Scheduler instance = new Scheduler();

	/** Frame counter (bit 3 gives an 8-frame blink phase). */
	public int flags;

	private final Vector timers = new Vector();

	private boolean running;

	private static final class Timer {
		final Listener listener;
		final int id;
		long due;
		final long period;
		int count;
		/** Due at every tick, whatever the time between ticks. */
		boolean everyFrame;

		Timer(Listener listener, int id, long due, long period, int count) {
			this.listener = listener;
			this.id = id;
			this.due = due;
			this.period = period;
			this.count = count;
		}
	}

	/** The frame period in milliseconds. */
	public static int getFrameTime() {
		return 50;
	}

	/** One firing after delay ms. */
	public void schedule(Listener l, int id, long delay) {
		add(new Timer(l, id, System.currentTimeMillis() + delay, 0, 1));
	}

	/** Fires after delay ms, then every period ms until onTimer returns true. */
	public void schedule(Listener l, int id, long delay, long period) {
		add(new Timer(l, id, System.currentTimeMillis() + delay, period, 0));
	}

	/** Like schedule(l, id, delay, period), at most count firings. */
	public void schedule(Listener l, int id, long delay, long period, int count) {
		add(new Timer(l, id, System.currentTimeMillis() + delay, period, count));
	}

	/** Fires every frame (each tick) until onTimer returns true. */
	public void startTimer(Listener l, int id) {
		Timer t = new Timer(l, id, System.currentTimeMillis(), getFrameTime(), 0);
		t.everyFrame = true;
		add(t);
	}

	/** Scheduling a listener and id again replaces the old timer. */
	private synchronized void add(Timer t) {
		remove(t.listener, t.id);
		timers.addElement(t);
	}

	private void remove(Listener l, int id) {
		for (int i = timers.size() - 1; i >= 0; i--) {
			Timer t = (Timer) timers.elementAt(i);
			if (t.listener == l && t.id == id)
				timers.removeElementAt(i);
		}
	}

	public synchronized void cancel(Listener l, int id) {
		remove(l, id);
	}

	/** Cancels every timer of l. */
	public synchronized void cancel(Listener l) {
		for (int i = timers.size() - 1; i >= 0; i--) {
			if (((Timer) timers.elementAt(i)).listener == l)
				timers.removeElementAt(i);
		}
	}

	/** Drops every timer (the game ended); no stopTask is called. */
	public synchronized void cancelAll() {
		timers.removeAllElements();
	}

	public synchronized boolean isScheduled(Listener l, int id) {
		for (int i = 0; i < timers.size(); i++) {
			Timer t = (Timer) timers.elementAt(i);
			if (t.listener == l && t.id == id)
				return true;
		}
		return false;
	}

	/** Timers fire from now on (the game loop calls tick each frame). */
	public synchronized void start() {
		running = true;
	}

	/** One frame: counts it and fires the timers that are due. */
	public void tick() {
		Vector due = new Vector();
		long now = System.currentTimeMillis();
		synchronized (this) {
			if (!running)
				return;
			flags++;
			for (int i = 0; i < timers.size(); i++) {
				Timer t = (Timer) timers.elementAt(i);
				if (t.due <= now)
					due.addElement(t);
			}
		}
		for (int i = 0; i < due.size(); i++) {
			Timer t = (Timer) due.elementAt(i);
			synchronized (this) {
				if (!timers.contains(t))
					continue;
			}
			boolean finished = t.listener.onTimer(t.id);
			boolean ended;
			synchronized (this) {
				if (!timers.contains(t))
					continue;
				ended = finished || t.period <= 0 || (t.count > 0 && --t.count == 0);
				if (ended)
					timers.removeElement(t);
				else
					t.due = t.everyFrame ? now : now + t.period;
			}
			if (ended)
				t.listener.stopTask(t.id);
		}
	}
}

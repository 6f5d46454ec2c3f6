/*
 * Drives the engine's game thread through the AppFixture rule in two ways. One test schedules
 * one-shot, counted, cancelled and per-frame timers against a single recording listener, then
 * checks the order and number of firings and end calls. The other installs a screen handler that
 * paints, reads the rendered view back as a bitmap and sends a touch through the view to the
 * handler. Work is queued onto the game thread, and the test thread polls with waitUntil before it
 * asserts.
 */
package unnamed;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.ea.engine.core.ScreenHandler;

/** The game thread: timers of the Scheduler, then the frame painted into the view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineLoopTest {

	@Rule
	public AppFixture app = new AppFixture();

	/** Records "id" per firing and "end id" per stopTask; onTimer is true at the firing in finishAt. */
	private static final class Log implements Listener {
		/**
		 * Firings come from the game thread and are read from the test thread, so every access
		 * goes through the synchronized methods.
		 */
		final Vector seen = new Vector();
		int finishAt;

		public synchronized boolean onTimer(int id) {
			seen.addElement(String.valueOf(id));
			// Timer 4 only ends once the log already holds at least finishAt entries; with
			// finishAt 6 its first firing is entry three ("1", "end 1", "4"), which returns false,
			// so it must fire at least twice.
			return id == 4 && seen.size() >= finishAt;
		}

		public synchronized void stopTask(int id) {
			seen.addElement("end " + id);
		}

		public String getTaskName() {
			return "log";
		}

		synchronized String text() {
			return seen.toString();
		}
	}

	@Test
	public void timersFireInOrderAndEnd() {
		final Log log = new Log();
		log.finishAt = 6;
		app.onGameThread(() -> {
			Scheduler.instance.schedule(log, 1, 0L);             // one-shot, due now
			Scheduler.instance.schedule(log, 2, 120L, 100L, 2);  // counted: twice
			Scheduler.instance.schedule(log, 3, 10000L);         // cancelled before it is due
			Scheduler.instance.startTimer(log, 4);               // every frame until onTimer is true
			Scheduler.instance.cancel(log, 3);
		});
		app.waitUntil("timers 2 and 4 ended", () -> log.text().contains("end 2") && log.text().contains("end 4"));
		String seen = log.text();
		// The one-shot timer, due now, fires and ends before the first per-frame firing of timer
		// 4.
		assertTrue(seen, seen.startsWith("[1, end 1, 4, "));
		assertTrue(seen, count(seen, "4") >= 2);
		assertEquals(seen, 2, count(seen, "2"));
		// Ids 1, 2 and 4 contain no '3', so any '3' would mean the cancelled timer fired or ended.
		assertEquals(seen, -1, seen.indexOf('3'));
		assertFalse(Scheduler.instance.isScheduled(log, 4));
	}

	/**
	 * Strips the brackets of Vector.toString and matches whole entries, so "end 2" is not counted
	 * as "2"; for example "[2, end 2, 2]" gives 2.
	 */
	private static int count(String s, String id) {
		int n = 0;
		for (String part : s.substring(1, s.length() - 1).split(", "))
			if (part.equals(id))
				n++;
		return n;
	}

	/** A handler that paints the left half red and takes touches; the view shows the frame and passes a tap on. */
	@Test
	public void framesArePaintedAndTouchesReachTheGameThread() {
		// Single-element arrays let the handler, run on the game thread, hand results back to the
		// test.
		final int[] painted = new int[1];
		final String[] touched = new String[1];
		final ScreenHandler red = new ScreenHandler() {
			public void paint(int mode, Painter g, int w, int h) {
				g.setColor(0xFF0000);
				g.fillRect(0, 0, w / 2, h);
				painted[0]++;
			}

			public boolean onKey(int mode, byte type, int key) {
				return false;
			}

			public boolean onPointer(int mode, byte type, int x, int y) {
				touched[0] = type + " " + x + "," + y + " on " + Thread.currentThread().getName();
				return true;
			}
		};
		// The previous handler is put back in the finally block so later tests see the screen they
		// expect.
		ScreenHandler before = GameCanvas.instance.getHandler();
		GameCanvas.instance.setHandler(red);
		try {
			app.waitUntil("two frames", () -> painted[0] >= 2);
			View view = GameCanvas.instance.getView();
			assertTrue("view laid out", view.getWidth() > 0 && view.getHeight() > 0);
			Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(shot));
			// x = 1 lies in the left half the handler fills red; near the right edge the frame
			// stays opaque black.
			assertEquals(0xFFFF0000, shot.getPixel(1, view.getHeight() / 2));
			assertEquals(0xFF000000, shot.getPixel(view.getWidth() - 2, view.getHeight() / 2));
			long t = android.os.SystemClock.uptimeMillis();
			view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 20, 0));
			app.waitUntil("the tap at the handler", () -> touched[0] != null);
			// The ACTION_DOWN arrives as type 20 with its coordinates unchanged, handled on the
			// thread named "game".
			assertEquals("20 10,20 on game", touched[0]);
		} finally {
			GameCanvas.instance.setHandler(before);
		}
	}
}

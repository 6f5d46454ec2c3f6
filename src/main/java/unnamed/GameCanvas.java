package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Vector;

import com.ea.engine.core.ScreenHandler;

/**
 * The game canvas and the game thread. Once a frame the thread hands queued input to the
 * handler, fires posted events, dispatches received packets, ticks the Scheduler and has the
 * handler paint the frame into a Bitmap, which the Android view then shows.
 * Input reaches the handler in engine codes with mode 0: keys (type 10 pressed, 11 released)
 * as bits UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16, SOFT1 64, SOFT2 128, digit n 512 << n;
 * pointer types 20 press, 22 drag, 21 release.
 */
public class GameCanvas extends MenuScreen implements Runnable {

	public static GameCanvas instance;

	private final View view;

	/** Queued input and posted events (Object[]: {type, a, b} or {Listener, id}). */
	private final Vector events = new Vector();

	private volatile ScreenHandler handler;

	/** The frame being shown; the game thread paints the next one into back. */
	private Bitmap front;

	private Bitmap back;

	private volatile int width;

	private volatile int height;

	private volatile Thread thread;

	/** Frames painted so far (awaitFrame waits for the next). */
	private int frames;

	public GameCanvas(Context context) {
		view = new CanvasView(context);
		instance = this;
	}

	private final class CanvasView extends View {

		CanvasView(Context context) {
			super(context);
			setFocusable(true);
			setFocusableInTouchMode(true);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			width = w;
			height = h;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			synchronized (GameCanvas.this) {
				if (front != null)
					canvas.drawBitmap(front, 0, 0, null);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			byte type;
			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				type = 20;
				break;
			case MotionEvent.ACTION_MOVE:
				type = 22;
				break;
			case MotionEvent.ACTION_UP:
				type = 21;
				break;
			default:
				return false;
			}
			pointerEvent(type, (int) e.getX(), (int) e.getY());
			return true;
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent e) {
			return keyEvent((byte) 10, keyCode) || super.onKeyDown(keyCode, e);
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent e) {
			return keyEvent((byte) 11, keyCode) || super.onKeyUp(keyCode, e);
		}
	}

	@Override
	public View getView() {
		return view;
	}

	/** What the canvas paints and sends input to. */
	public void setHandler(ScreenHandler handler) {
		this.handler = handler;
	}

	public ScreenHandler getHandler() {
		return handler;
	}

	/** Engine key bits of an Android key code, 0 when the game has no such key. */
	private static int keyBits(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			return 1;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return 2;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return 4;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return 8;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return 16;
		case KeyEvent.KEYCODE_SOFT_LEFT:
		case KeyEvent.KEYCODE_MENU:
			return 64;
		case KeyEvent.KEYCODE_SOFT_RIGHT:
		case KeyEvent.KEYCODE_BACK:
			return 128;
		default:
			if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
				return 512 << (keyCode - KeyEvent.KEYCODE_0);
			return 0;
		}
	}

	/** Queues an Android key press (type 10) or release (11); false when the game has no such key. */
	public boolean keyEvent(byte type, int keyCode) {
		int bits = keyBits(keyCode);
		if (bits == 0)
			return false;
		events.addElement(new Object[] { new Byte(type), new Integer(bits), null });
		return true;
	}

	/** Queues a pointer event (type 20 press, 22 drag, 21 release) at view coordinates. */
	public void pointerEvent(byte type, int x, int y) {
		events.addElement(new Object[] { new Byte(type), new Integer(x), new Integer(y) });
	}

	/** l.onTimer(id) runs once on the game thread, in the next frame. */
	public void postEvent(Listener l, int id) {
		events.addElement(new Object[] { l, new Integer(id) });
	}

	/** Waits ms milliseconds on the calling thread. */
	public static void delay(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Starts the game thread and the Scheduler. */
	public synchronized void start() {
		if (thread != null)
			return;
		Scheduler.instance.start();
		thread = new Thread(this, "game");
		thread.start();
	}

	/** Ends the game thread after its current frame. */
	public synchronized void stop() {
		thread = null;
	}

	public void run() {
		while (thread == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			try {
				frame();
			} catch (RuntimeException e) {
				Logger.error("game frame", e);
			}
			long left = Scheduler.getFrameTime() - (System.currentTimeMillis() - start);
			if (left > 0)
				delay(left);
		}
	}

	/**
	 * Waits (at most a second) until the game thread has painted another frame; returns at once on
	 * the game thread itself or while the loop is stopped.
	 */
	public void awaitFrame() {
		if (thread == null || Thread.currentThread() == thread)
			return;
		synchronized (this) {
			int seen = frames;
			long end = System.currentTimeMillis() + 1000;
			try {
				while (frames == seen && thread != null && System.currentTimeMillis() < end)
					wait(Math.max(1, end - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** A copy of the frame the view shows now, or null before the first one. */
	public synchronized Bitmap snapshot() {
		return front == null ? null : front.copy(Bitmap.Config.ARGB_8888, false);
	}

	private void frame() {
		Object[] queued;
		synchronized (events) {
			queued = events.toArray();
			events.removeAllElements();
		}
		ScreenHandler h = handler;
		for (int i = 0; i < queued.length; i++) {
			Object[] e = (Object[]) queued[i];
			if (e[0] instanceof Listener) {
				((Listener) e[0]).onTimer(((Integer) e[1]).intValue());
			} else if (h != null) {
				byte type = ((Byte) e[0]).byteValue();
				if (e[2] == null)
					h.onKey(0, type, ((Integer) e[1]).intValue());
				else
					h.onPointer(0, type, ((Integer) e[1]).intValue(), ((Integer) e[2]).intValue());
			}
		}
		PacketBuilder.dispatchReceived();
		Scheduler.instance.tick();
		paint(h);
		synchronized (this) {
			frames++;
			notifyAll();
		}
	}

	private void paint(ScreenHandler h) {
		int w = width;
		int ht = height;
		if (h == null || w <= 0 || ht <= 0)
			return;
		if (back == null || back.getWidth() != w || back.getHeight() != ht)
			back = Bitmap.createBitmap(w, ht, Bitmap.Config.ARGB_8888);
		back.eraseColor(0xFF000000);
		h.paint(0, new Painter(new Canvas(back)), w, ht);
		synchronized (this) {
			Bitmap shown = front;
			front = back;
			back = shown;
		}
		view.postInvalidate();
	}
}

package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.ea.product.MainMIDlet;
import com.ea.product.tlol.EaActivity;

import server.GameServer;

/**
 * The shared test fixture (a JUnit rule, inside a Robolectric test): the stand-in server on free
 * loopback ports (the login address goes to the app setting "login-server"), then EaActivity as
 * the program starts it (EaActivity → MainMIDlet → handlers, game thread running). Helpers idle
 * the main looper, run code on the game thread and wait, and read the top screen.
 * <pre>
 *   &#64;RunWith(RobolectricTestRunner.class)
 *   public class EngineLoopTest {
 *       &#64;Rule public AppFixture app = new AppFixture();
 *       &#64;Test public void ... { app.waitUntil("login screen", () -&gt; "dlu".equals(app.topScreenKey())); }
 *   }
 * </pre>
 */
public class AppFixture extends ExternalResource {

	/** Default wait of waitUntil and onGameThread, in ms. */
	public static final long TIMEOUT = 10000;

	public GameServer server;

	public ActivityController<EaActivity> controller;

	public EaActivity activity;

	@Override
	protected void before() throws Throwable {
		start();
	}

	@Override
	protected void after() {
		stop();
	}

	/**
	 * Starts the server, then the activity (created, started, resumed, visible) and idles. What a
	 * new process would start without (Robolectric keeps statics between tests): the saved-options
	 * copy, the local player's group of the map, the account name and the server-given addresses
	 * are reset first.
	 */
	public void start() throws Exception {
		MainMIDlet.settings = new SettingsStore("settings", "/settings");
		RiskScene.groupPlayers.clear();
		MainMIDlet.resVersion = "";
		MainMIDlet.resourceUrl = "";
		MainMIDlet.proxyUrl = "";
		MainFrameHandler.userName = "";
		MainFrameHandler.userPass = "";
		server = new GameServer(0, 0, 0).start();
		System.setProperty("framework.login-server", GameServer.HOST + ":" + server.getLoginPort());
		controller = Robolectric.buildActivity(EaActivity.class).setup();
		activity = controller.get();
		idle();
	}

	/** Destroys the activity (game thread ends, settings saved), closes the connections and the server. */
	public void stop() {
		try {
			idle();
			if (controller != null)
				controller.pause().stop().destroy();
			idle();
		} catch (RuntimeException e) {
			Logger.error("fixture: destroy", e);
		}
		MainMIDlet.loginConnection.close();
		MainMIDlet.updateConnection.close();
		MainMIDlet.packetBuilder.close();
		try {
			if (server != null)
				server.close();
		} catch (java.io.IOException e) {
			Logger.error("fixture: server close", e);
		}
		// the connections are statics the next start reuses: what the old server sent goes with it
		PacketBuilder[] connections = { MainMIDlet.loginConnection, MainMIDlet.updateConnection, MainMIDlet.packetBuilder };
		for (int i = 0; i < connections.length; i++)
			while (connections[i].poll() != null)
				continue;
		System.clearProperty("framework.login-server");
	}

	/** Runs what the game thread posted to the UI thread (the main looper is paused under Robolectric). */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs r on the game thread (a posted event of the next frame) and waits until it has run. */
	public void onGameThread(final Runnable r) {
		onGameThread(new Callable<Object>() {
			public Object call() {
				r.run();
				return null;
			}
		});
	}

	/** Calls c on the game thread and returns its result; its exception fails the test. */
	public <T> T onGameThread(final Callable<T> c) {
		final Object[] result = new Object[2];
		final CountDownLatch done = new CountDownLatch(1);
		GameCanvas.instance.postEvent(new Listener() {
			public boolean onTimer(int id) {
				try {
					result[0] = c.call();
				} catch (Throwable e) {
					result[1] = e;
				}
				done.countDown();
				return true;
			}

			public void stopTask(int id) {
			}

			public String getTaskName() {
				return "test";
			}
		}, 0);
		long end = System.currentTimeMillis() + TIMEOUT;
		try {
			while (!done.await(10, TimeUnit.MILLISECONDS)) {
				idle();
				if (System.currentTimeMillis() > end)
					fail("the game thread did not run the task in " + TIMEOUT + " ms");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (result[1] instanceof RuntimeException)
			throw (RuntimeException) result[1];
		if (result[1] instanceof Error)
			throw (Error) result[1];
		if (result[1] != null)
			throw new AssertionError((Throwable) result[1]);
		return (T) result[0];
	}

	/** Hands the game's listeners, on the game thread, a packet as the game server sends one. */
	public void receive(int main, int sub, RecordDataTest.Bytes body) {
		onGameThread(() -> PacketBuilder.dispatch(new Packet(MainMIDlet.packetBuilder, (byte) main, (byte) sub, (byte) 0, 0,
				body.buf.toByteArray())));
	}

	/** Idles the main looper until cond holds; fails with what after timeoutMs. */
	public void waitUntil(String what, long timeoutMs, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			GameCanvas.delay(10);
		}
	}

	public void waitUntil(String what, BooleanSupplier cond) {
		waitUntil(what, TIMEOUT, cond);
	}

	/** The key of the top window (dialogs and menus included), or null when none is open. */
	public String topScreenKey() {
		return onGameThread(new Callable<String>() {
			public String call() {
				Widget top = Game.getCurrentScreen();
				return top == null ? null : top.name;
			}
		});
	}

	/** The widget with that key on the top window, or null. */
	public Widget find(final String key) {
		return onGameThread(new Callable<Widget>() {
			public Widget call() {
				Widget top = Game.getCurrentScreen();
				assertNotNull("no window open", top);
				return key.equals(top.name) ? top : top.getChild(key);
			}
		});
	}
}

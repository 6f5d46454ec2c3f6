package unnamed;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ea.product.MainMIDlet;

/** Packets both ways: the client's request reaches the stand-in server, its reply the handler that claims it. */
@RunWith(RobolectricTestRunner.class)
public class NetDispatchTest {

	@Rule
	public AppFixture app = new AppFixture();

	/** Takes one reply on the game thread and says whether it claims it. */
	private static final class Own implements PacketListener {
		final boolean claims;
		volatile String got;

		Own(boolean claims) {
			this.claims = claims;
		}

		public boolean handlePacket(Packet p) {
			got = p.getCommand() + " " + p.readShort() + " " + p.readInt() + " " + p.readString() + " on "
					+ Thread.currentThread().getName();
			return claims;
		}

		public boolean handleOtherPacket(Packet p) {
			return false;
		}
	}

	/** A request with its own listener gets its reply there first, read from the start of the body. */
	@Test
	public void requestListenerGetsItsReply() {
		final Own own = new Own(true);
		app.onGameThread(() -> {
			MainMIDlet.connect(MainMIDlet.loginConnection);
			MainMIDlet.loginConnection.createPacket((byte) 1, (byte) 5).setListener(own).send();
		});
		app.waitUntil("261 at the request's listener", () -> own.got != null);
		assertEquals("261 1 1 Máy chủ thử on game", own.got);
	}

	/** A request listener that returns false passes the reply on, from the start of its body, to the handlers: MainFrameHandler lists the area. */
	@Test
	public void unclaimedReplyGoesOnToTheHandlers() {
		final Own own = new Own(false);
		app.onGameThread(() -> {
			MainMIDlet.connect(MainMIDlet.loginConnection);
			MainMIDlet.loginConnection.createPacket((byte) 1, (byte) 5).setListener(own).send();
		});
		app.waitUntil("the area list", () -> own.got != null && "arlt".equals(app.topScreenKey()));
		ItemList list = (ItemList) app.find("lt");
		assertEquals("Máy chủ thử", app.onGameThread(() -> ((Record) list.getFirst().getData()).getString("left")));
	}
}

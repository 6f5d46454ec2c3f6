package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.ModuleDefinition;
import unnamed.Packet;
import unnamed.PacketBuilder;
import unnamed.PacketListener;

/** The stand-in server's login part, through the client's own PacketBuilder. */
public class LoginServerTest {

	private GameServer server;

	private PacketBuilder login;

	/** Takes the reply to one request: its command, result and the fields read by the reader. */
	private static final class Reply implements PacketListener {
		Packet packet;
		String fields;

		public boolean handlePacket(Packet p) {
			packet = p;
			if (p.resultCode == -5)
				fields = p.readString() + "|" + p.readString();
			else if (p.getCommand() == 260)
				fields = p.readInt() + "|" + p.readByte() + "|" + p.readByte() + "|" + p.reader.size();
			else if (p.getCommand() == 259)
				fields = p.readInt() + "|" + p.readByte() + "|" + p.readString();
			else if (p.getCommand() == 261)
				fields = p.readShort() + readArea(p);
			return true;
		}

		/** One record read field by field as area.cxml lists them. */
		private static String readArea(Packet p) {
			ModuleDefinition area;
			try (InputStream in = LoginServerTest.class.getResourceAsStream("/area.cxml")) {
				area = new ModuleDefinition("area.cxml", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < area.getFieldCount(); i++) {
				boolean isInt = "int".equals(area.getAttribute(i, "type"));
				b.append('|').append(area.getFieldName(i)).append('=').append(isInt ? (Object) p.readInt() : p.readString());
			}
			return b.toString();
		}

		public boolean handleOtherPacket(Packet p) {
			return false;
		}
	}

	@Before
	public void setUp() throws Exception {
		server = new GameServer(0, 0, 0).start();
		login = new PacketBuilder();
		login.connect("127.0.0.1", server.getLoginPort());
	}

	@After
	public void tearDown() throws Exception {
		login.close();
		server.close();
	}

	/** Sends (1,sub) with the five strings MainFrameHandler writes and waits for its reply. */
	private Reply send(int sub, String name, String password) throws InterruptedException {
		Reply reply = new Reply();
		login.createPacket((byte) 1, (byte) sub).writeString(name).writeString(password).writeString("ua=x|rver=|ver=1.0.0")
				.writeString("").writeString("").setListener(reply).send();
		for (int i = 0; i < 200 && reply.packet == null; i++) {
			Thread.sleep(10);
			PacketBuilder.dispatchReceived();
		}
		assertNotNull("no reply to (1," + sub + ")", reply.packet);
		return reply;
	}

	@Test
	public void registerThenLoginAndTakenName() throws Exception {
		Reply registered = send(3, "an", "123");
		assertEquals(259, registered.packet.getCommand());
		assertEquals("10001|2|an", registered.fields);

		Reply loggedIn = send(4, "an", "123");
		assertEquals(260, loggedIn.packet.getCommand());
		assertEquals(0, loggedIn.packet.resultCode);
		assertEquals("10001|0|2|6", loggedIn.fields);

		Reply areas = send(5, "", "");
		assertEquals("1|id=1|name=Máy chủ thử|adss=127.0.0.1:" + server.getGamePort() + "|rnum=0", areas.fields);
		assertEquals("all of 261 read", 0, areas.packet.reader.stream.available());

		Reply taken = send(3, "an", "456");
		assertEquals(259, taken.packet.getCommand());
		assertEquals(-5, taken.packet.resultCode);
		assertEquals("Tài khoản an đã có người dùng.|tk10002", taken.fields);
	}
}

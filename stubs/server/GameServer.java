/*
 * Stand-in game server: the login, update and game listeners on loopback, a thread per client
 * connection, and the in-memory world the parts answer from. Run alone with main().
 */
package server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

/**
 * Three listeners on 127.0.0.1 (port 0 = a free one). Every request goes to the part of its main
 * number: 1 (login) and 101 (update) to LoginPart; those of the character windows to CharacterPart;
 * 11 (mail) to MailPart; chat lines and the chat log's requests to ChatPart; those of
 * the tasks and the guide to TaskPart; those of the bag and the pet list to ItemPart; 6 (skills) and the
 * skill requests of 2 to SkillPart; those of teams, friends, masters and apprentices and guilds to
 * SocialPart; the pets' (13, the pet keeper's 7,7 and 7,8) to PetPart; those of stalls, rankings,
 * activities and rewards and 20 (recharge) to TradePart; the battles' (9) to BattlePart;
 * the other 2 (roles) and 3 (map) to RolePart.
 */
public final class GameServer {

	/** System properties of main(): the ports (0 = a free port). */
	public static final String LOGIN_PORT = "server.login.port", UPDATE_PORT = "server.update.port",
			GAME_PORT = "server.game.port";

	public static final String HOST = "127.0.0.1";

	private final ServerSocket login, update, game;

	private final Vector clients = new Vector();

	/** Accounts, areas and the update files. */
	public final LoginPart loginPart = new LoginPart(this);

	/** Roles and maps. */
	public final World world = new World();

	private final RolePart rolePart = new RolePart(world);

	private final CharacterPart characterPart = new CharacterPart(world);

	/** Mailboxes (a test's second player sends through it). */
	public final MailPart mailPart = new MailPart(world);
	/** Chat lines; a test's second player speaks through it. */
	public final ChatPart chatPart = new ChatPart(world);
	private final TaskPart taskPart = new TaskPart(world);
	/** The bags and worn equipment; a test gives a role items through it. */
	public final ItemPart itemPart = new ItemPart(world);
	/** Skills, life skills, crafting and gathering; a test gives a role materials through it. */
	public final SkillPart skillPart = new SkillPart(world);
	/** Teams, friends, masters and apprentices, guilds; a test's second player answers through it. */
	public final SocialPart socialPart = new SocialPart(world, rolePart);
	private final PetPart petPart = new PetPart(world);
	/** Stalls, rankings, activities, rewards, recharge; a test's second player sets up a stall and buys through it. */
	public final TradePart tradePart = new TradePart(world);
	/** Battles: encounters, challenges, rounds, watching; a test puts its second player in a fight through it. */
	public final BattlePart battlePart = new BattlePart(world);

	public GameServer(int loginPort, int updatePort, int gamePort) throws IOException {
		InetAddress host = InetAddress.getByName(HOST);
		login = new ServerSocket(loginPort, 50, host);
		update = new ServerSocket(updatePort, 50, host);
		game = new ServerSocket(gamePort, 50, host);
	}

	public int getLoginPort() {
		return login.getLocalPort();
	}

	public int getUpdatePort() {
		return update.getLocalPort();
	}

	public int getGamePort() {
		return game.getLocalPort();
	}

	/** Starts accepting on the three listeners. */
	public GameServer start() {
		accept(login, "login");
		accept(update, "update");
		accept(game, "game");
		return this;
	}

	/** Closes the listeners and every client connection. */
	public void close() throws IOException {
		login.close();
		update.close();
		game.close();
		Object[] all = clients.toArray();
		for (int i = 0; i < all.length; i++)
			((Client) all[i]).socket.close();
	}

	private void accept(final ServerSocket listener, final String name) {
		daemon(new Runnable() {
			public void run() {
				try {
					while (true)
						new Client(listener.accept(), name);
				} catch (IOException e) {
					if (!listener.isClosed())
						System.err.println("server: " + name + " listener: " + e);
				}
			}
		}, "server " + name);
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	/** Gives a request to the part of its main number. */
	void handle(Client c, Frame f) throws IOException {
		if (f.main == 1 || f.main == 101)
			loginPart.handle(c, f);
		else if (characterPart.answers(f.command()))
			characterPart.handle(c, f);
		else if (f.main == 11)
			mailPart.handle(c, f);
		else if (chatPart.answers(f.command()))
			chatPart.handle(c, f);
		else if (taskPart.answers(f.command()))
			taskPart.handle(c, f);
		else if (itemPart.answers(f.command()))
			itemPart.handle(c, f);
		else if (skillPart.answers(f.command()))
			skillPart.handle(c, f);
		else if (socialPart.answers(f.command()))
			socialPart.handle(c, f);
		else if (petPart.answers(f.command()))
			petPart.handle(c, f);
		else if (tradePart.answers(f.command()))
			tradePart.handle(c, f);
		else if (battlePart.answers(f.command()))
			battlePart.handle(c, f);
		else if (f.main == 2 || f.main == 3)
			rolePart.handle(c, f);
		else
			System.err.println("server: no part answers " + f.command() + " (" + f.main + "," + f.sub + ")");
	}

	/** One client connection: its reader thread handles each request in turn. */
	final class Client implements Runnable {

		final Socket socket;

		private final DataOutputStream out;

		/** The account (sent in (2,1)) and the role in play on a game connection. */
		int account;

		World.Role role;

		Client(Socket socket, String listener) throws IOException {
			this.socket = socket;
			socket.setTcpNoDelay(true);
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			clients.addElement(this);
			daemon(this, "server " + listener + " client " + socket.getPort());
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				while (true)
					handle(this, Frame.read(in));
			} catch (EOFException e) {
				// the client closed the connection
			} catch (SocketException e) {
				// closed
			} catch (IOException e) {
				System.err.println("server: client " + socket.getPort() + ": " + e);
			} finally {
				clients.removeElement(this);
				try {
					socket.close();
				} catch (IOException e) {
					System.err.println("server: close: " + e);
				}
			}
		}

		synchronized void send(Frame f) throws IOException {
			f.write(out);
		}
	}

	/** Runs the server alone, on the ports of the system properties (defaults 17001-17003). */
	public static void main(String[] args) throws Exception {
		GameServer s = new GameServer(Integer.getInteger(LOGIN_PORT, 17001), Integer.getInteger(UPDATE_PORT, 17002),
				Integer.getInteger(GAME_PORT, 17003)).start();
		System.out.println("server: login " + HOST + ":" + s.getLoginPort() + ", update " + s.getUpdatePort()
				+ ", game " + s.getGamePort());
		Thread.currentThread().join();
	}
}

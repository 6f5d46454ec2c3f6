/*
 * Stand-in game server: the login part (main 1: register, login, area list, password, quick
 * register, device account) and the update part (101,1), answered from the accounts it keeps;
 * also the server notices (248, 251-254) it pushes on the client's login connection.
 */
package server;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

/**
 * Replies in the field order of the client's MainFrameHandler. A refused request gets an alert
 * (result -100: String title, String text, short 0 buttons) as (1,0), a command no handler reads.
 */
public final class LoginPart {

	/** Update mode of 259/260: update files are offered with 0, or 1 (forced, with popup); 2 = none. */
	static final int UPDATE = 0, UPDATE_POPUP = 1, NO_UPDATE = 2;

	/** One account. */
	static final class Account {
		final int id;
		final String name;
		String password;
		/** The device an automatic account (1,8) belongs to, or null. */
		String device;
		/** Roles made on the area (shown as "rnum" in the area list). */
		int roles;

		Account(int id, String name, String password) {
			this.id = id;
			this.name = name;
			this.password = password;
		}
	}

	private final GameServer server;

	private final Hashtable accounts = new Hashtable();

	private int nextId = 10001;

	private final Random random = new Random();

	/** Files (name -> bytes) a client whose resource version is not resourceVersion gets in 25857. */
	private final Hashtable updateFiles = new Hashtable();

	private String resourceVersion = "";

	/** Offer updates with the popup (mode 1) instead of mode 0. */
	public volatile boolean updateWithPopup;

	/** The connection of the last login request: where notices go. */
	private volatile GameServer.Client client;

	/** The body of the last alert answer (1,ALERT_ANSWER) a "sendpt" button sent back, or null. */
	public volatile byte[] alertAnswer;

	/** Sub of the request an alert's "sendpt(1,1,9)" button sends: command 265. */
	public static final int ALERT_ANSWER = 9;

	LoginPart(GameServer server) {
		this.server = server;
	}

	/** Makes an account (a world that already has players: tests, the start command's script). */
	public synchronized void addAccount(String name, String password) {
		if (!accounts.containsKey(name))
			add(name, password);
	}

	/** Adds a file to the update and makes a new resource version. */
	public synchronized void addUpdateFile(String name, byte[] data) {
		updateFiles.put(name, data);
		resourceVersion = String.valueOf(Integer.parseInt("0" + resourceVersion) + 1);
	}

	void handle(GameServer.Client c, Frame f) throws IOException {
		if (f.main == 1)
			client = c;
		switch (f.command()) {
		case 259:
			register(c, f);
			break;
		case 260:
			login(c, f);
			break;
		case 261:
			c.send(areas(f.reply(1, 5), null));
			break;
		case 262:
			changePassword(c, f);
			break;
		case 263:
			c.send(f.reply(1, 7).writeString(freeName()).writeString(newPassword()));
			break;
		case 264:
			deviceAccount(c, f);
			break;
		case 25857:
			update(c, f);
			break;
		case 256 + ALERT_ANSWER:
			answerAlert(c, f);
			break;
		default:
			System.err.println("server: no answer to " + f.command());
		}
	}

	/** (1,3) name, password, client info, 2 extra strings -> 259 id, update mode, name; a taken name -> -5. */
	private void register(GameServer.Client c, Frame f) throws IOException {
		String name = f.readString();
		String password = f.readString();
		String info = f.readString();
		Account a;
		synchronized (this) {
			a = accounts.containsKey(name) ? null : add(name, password);
		}
		if (a == null) {
			Frame refused = f.reply(1, 3);
			refused.result = -5;
			c.send(refused.writeString("Tài khoản " + name + " đã có người dùng.").writeString(freeName()));
			return;
		}
		int mode = updateMode(info);
		sendResourceUrl(c);
		c.send(f.reply(1, 3).writeInt(a.id).writeByte(mode).writeString(a.name));
	}

	/** (1,4) name, password, client info, 2 extra strings -> 250, 260 id, user type, update mode; then 261 if no update. */
	private void login(GameServer.Client c, Frame f) throws IOException {
		String name = f.readString();
		String password = f.readString();
		String info = f.readString();
		Account a = find(name, password);
		if (a == null) {
			c.send(refusal(f, "Sai tài khoản hoặc mật khẩu."));
			return;
		}
		int mode = updateMode(info);
		sendResourceUrl(c);
		c.send(f.reply(1, 4).writeInt(a.id).writeByte(0).writeByte(mode));
		if (mode == NO_UPDATE)
			c.send(areas(Frame.push(1, 5), a));
	}

	/** 261: short n, n area records in the fields of area.cxml: int id, string name, string adss, int rnum. */
	private Frame areas(Frame f, Account a) throws IOException {
		return f.writeShort(1).writeInt(1).writeString("Máy chủ thử").writeString(GameServer.HOST + ":" + server.getGamePort())
				.writeInt(a == null ? 0 : a.roles);
	}

	/** (1,6) name, old password, new password -> 262 (empty). */
	private void changePassword(GameServer.Client c, Frame f) throws IOException {
		Account a = find(f.readString(), f.readString());
		String password = f.readString();
		if (a == null) {
			c.send(refusal(f, "Sai tài khoản hoặc mật khẩu cũ."));
			return;
		}
		synchronized (this) {
			a.password = password;
		}
		c.send(f.reply(1, 6));
	}

	/** (1,8) device id, channel -> 264 name, password of the device's account (made the first time). */
	private void deviceAccount(GameServer.Client c, Frame f) throws IOException {
		String device = f.readString();
		Account a = null;
		synchronized (this) {
			for (Enumeration e = accounts.elements(); e.hasMoreElements() && a == null;) {
				Account x = (Account) e.nextElement();
				if (device.equals(x.device))
					a = x;
			}
			if (a == null) {
				a = add(freeName(), newPassword());
				a.device = device;
			}
		}
		c.send(f.reply(1, 8).writeString(a.name).writeString(a.password));
	}

	/** (101,1) client info, popup -> 25857 version, resource version, short n, n x (name, int length, bytes). */
	private void update(GameServer.Client c, Frame f) throws IOException {
		String version = field(f.readString(), "ver");
		Frame r = f.reply(101, 1);
		synchronized (this) {
			r.writeString(version).writeString(resourceVersion).writeShort(updateFiles.size());
			for (Enumeration e = updateFiles.keys(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				byte[] data = (byte[]) updateFiles.get(name);
				r.writeString(name).writeInt(data.length).writeBytes(data);
			}
		}
		c.send(r);
	}

	/** (1,9) with the bytes an alert left for its "sendpt" buttons -> toast 248 naming what was answered. */
	private void answerAlert(GameServer.Client c, Frame f) throws IOException {
		String what = f.readString();
		alertAnswer = what.getBytes("UTF-8");
		c.send(Frame.push(1, -8).writeString("").writeString("Đã nhận: " + what));
	}

	// ---- notices, pushed on the connection of the last login request (247..254 = (1,-9..-2))

	/** 248 (1,-8): a toast. */
	public void toast(String text) throws IOException {
		notice(Frame.push(1, -8).writeString("").writeString(text));
	}

	/**
	 * 251 (1,-5): an alert; title "small" makes it small. Buttons: label, command; a command
	 * "sendpt(code,1,9)" sends what back with result code, and the server answers with a toast.
	 */
	public void alert(String title, String text, String[] labels, String[] commands, String what) throws IOException {
		Frame f = Frame.push(1, -5).writeString(title).writeString(text).writeShort(labels.length);
		for (int i = 0; i < labels.length; i++)
			f.writeString(labels[i]).writeString(commands[i]);
		notice(f.writeString(what));
	}

	/** 253 (1,-3): back to the main menu with a message. */
	public void kick(String text) throws IOException {
		notice(Frame.push(1, -3).writeString(text));
	}

	/** 254 (1,-2): a command the client runs. */
	public void runCommand(String command) throws IOException {
		notice(Frame.push(1, -2).writeString(command));
	}

	/** 252 (1,-4): the client exits. */
	public void exitClient() throws IOException {
		notice(Frame.push(1, -4));
	}

	private void notice(Frame f) throws IOException {
		GameServer.Client c = client;
		if (c == null)
			throw new IOException("no client has logged in");
		c.send(f);
	}

	/** 250 = (1,-6), a push: the update server's address. */
	private void sendResourceUrl(GameServer.Client c) throws IOException {
		c.send(Frame.push(1, -6).writeString("resurl=" + GameServer.HOST + ":" + server.getUpdatePort()));
	}

	private synchronized int updateMode(String clientInfo) {
		if (updateFiles.isEmpty() || resourceVersion.equals(field(clientInfo, "rver")))
			return NO_UPDATE;
		return updateWithPopup ? UPDATE_POPUP : UPDATE;
	}

	static Frame refusal(Frame request, String text) throws IOException {
		Frame f = request.reply(request.main, 0);
		f.result = -100;
		return f.writeString("").writeString(text).writeShort(0);
	}

	/** The value of key in the client info "k=v|k=v...", or "". */
	private static String field(String info, String key) {
		String[] parts = info.split("\\|");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].startsWith(key + "="))
				return parts[i].substring(key.length() + 1);
		}
		return "";
	}

	private synchronized Account find(String name, String password) {
		Account a = (Account) accounts.get(name);
		return a != null && a.password.equals(password) ? a : null;
	}

	private synchronized Account add(String name, String password) {
		Account a = new Account(nextId++, name, password);
		accounts.put(name, a);
		return a;
	}

	/** A name no account has. */
	private synchronized String freeName() {
		for (int n = nextId;; n++) {
			if (!accounts.containsKey("tk" + n))
				return "tk" + n;
		}
	}

	private String newPassword() {
		return String.valueOf(100000 + random.nextInt(900000));
	}
}

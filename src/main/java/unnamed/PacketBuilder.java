package unnamed;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One TCP connection to a server: makes the packets to send (createPacket), writes them, and
 * queues the packets it receives (a reader thread) until the game thread dispatches them
 * (dispatchReceived) to the request's own listener, then to the registered PacketListeners in
 * the order they were added, until one returns true.
 *
 * Frame, both directions (big-endian, java.io.DataOutputStream):
 * <pre>
 *   int  length   bytes after this field: 11 + body length
 *   byte main     module number
 *   byte sub      signed; server pushes use negative subs (command = main*256 + sub)
 *   byte result   0 = ok; a reply may carry an error status (-5, -100, -101, ...)
 *   int  seq      client: the request's number (1, 2, ... per connection); server: the number of
 *                 the request this replies to, 0 for a push
 *   int  user     client: the user id set by setUserId (0 before); server: 0
 *   ...  body     ints/shorts/longs big-endian, strings as writeUTF (u16 length + modified UTF-8)
 * </pre>
 */
public class PacketBuilder {

	private static final Vector listeners = new Vector();

	private static final Vector connections = new Vector();

	private static final int HEADER = 11;

	/** When set, each frame sent prints "send <command>" and each one received "recv <command>" (with " result r" when r is not 0). */
	public static java.io.PrintStream trace;

	/** Sent frames waiting for the writer (Packet). */
	private final Vector outgoing = new Vector();

	/** Received packets waiting for the game thread. */
	private final Vector received = new Vector();

	/** Requests with a listener or params, by seq, until their reply comes. */
	private final Hashtable pending = new Hashtable();

	private Socket socket;

	private int userId;

	private int sessionId;

	private int nextSeq;

	public PacketBuilder() {
		connections.addElement(this);
	}

	/** Adds a receiver of every packet (in dispatch order). */
	public static void addListener(PacketListener l) {
		if (!listeners.contains(l))
			listeners.addElement(l);
	}

	public Packet createPacket(byte main, byte sub) {
		return new Packet(this, main, sub);
	}

	/** The user id written into every frame this connection sends. */
	public void setUserId(int id) {
		userId = id;
	}

	/** Binds the connection to id (the server key, then the role); getSessionId returns it. */
	public void bind(int id) {
		sessionId = id;
	}

	public int getSessionId() {
		return sessionId;
	}

	/** Opens the connection (closing an open one) and starts its reader and writer threads. */
	public void connect(String host, int port) throws IOException {
		close();
		final Socket s = new Socket();
		s.connect(new InetSocketAddress(host, port), 15000);
		s.setTcpNoDelay(true);
		synchronized (this) {
			socket = s;
		}
		Thread reader = new Thread(new Runnable() {
			public void run() {
				readLoop(s);
			}
		}, "net-read " + host + ":" + port);
		reader.setDaemon(true);
		reader.start();
		Thread writer = new Thread(new Runnable() {
			public void run() {
				writeLoop(s);
			}
		}, "net-write " + host + ":" + port);
		writer.setDaemon(true);
		writer.start();
		synchronized (outgoing) {
			outgoing.notifyAll();
		}
	}

	/**
	 * Opens the connection to a server address "host:port" (a scheme before and a path after are
	 * allowed, as in "socket://host:port/x"); a bad address or a failed connect is logged, the
	 * connection then stays closed.
	 */
	public void connect(String address) {
		String hostPort = address == null ? "" : address;
		int scheme = hostPort.indexOf("://");
		if (scheme >= 0)
			hostPort = hostPort.substring(scheme + 3);
		int slash = hostPort.indexOf('/');
		if (slash >= 0)
			hostPort = hostPort.substring(0, slash);
		int colon = hostPort.lastIndexOf(':');
		try {
			if (colon < 0)
				throw new IOException("no port in server address");
			connect(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
		} catch (IOException e) {
			Logger.error("connect " + address, e);
		} catch (NumberFormatException e) {
			Logger.error("connect " + address, e);
		}
	}

	public synchronized boolean isConnected() {
		return socket != null && !socket.isClosed();
	}

	/** Closes the connection; unreliable packets still waiting are dropped. */
	public void close() {
		Socket s;
		synchronized (this) {
			s = socket;
			socket = null;
		}
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				Logger.warn("close", e);
			}
		}
		dropUnreliable();
		synchronized (outgoing) {
			outgoing.notifyAll();
		}
	}

	private void dropUnreliable() {
		synchronized (outgoing) {
			for (int i = outgoing.size() - 1; i >= 0; i--) {
				if (!((Packet) outgoing.elementAt(i)).reliable)
					outgoing.removeElementAt(i);
			}
		}
	}

	/** Queues p for the writer: urgent ones first; unreliable ones are dropped while closed. */
	void send(Packet p) {
		synchronized (this) {
			p.seq = ++nextSeq;
			if (p.listener != null || p.params != null)
				pending.put(new Integer(p.seq), p);
		}
		synchronized (outgoing) {
			if (!p.reliable && !isConnected())
				return;
			if (p.urgent) {
				int i = 0;
				while (i < outgoing.size() && ((Packet) outgoing.elementAt(i)).urgent)
					i++;
				outgoing.insertElementAt(p, i);
			} else {
				outgoing.addElement(p);
			}
			outgoing.notifyAll();
		}
	}

	private byte[] frame(Packet p) throws IOException {
		byte[] body = p.reader.toByteArray();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(4 + HEADER + body.length);
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(HEADER + body.length);
		out.writeByte(p.module);
		out.writeByte(p.sub);
		out.writeByte(p.resultCode);
		out.writeInt(p.seq);
		out.writeInt(userId);
		out.write(body);
		return bytes.toByteArray();
	}

	private void writeLoop(Socket s) {
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			while (true) {
				Packet p;
				synchronized (outgoing) {
					while (outgoing.isEmpty() && isCurrent(s))
						outgoing.wait();
					if (!isCurrent(s))
						return;
					p = (Packet) outgoing.elementAt(0);
					outgoing.removeElementAt(0);
				}
				trace("send", p.module, p.sub, p.resultCode);
				out.write(frame(p));
				out.flush();
			}
		} catch (IOException e) {
			lost(s, e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void readLoop(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				int length = in.readInt();
				if (length < HEADER)
					throw new IOException("bad frame length " + length);
				byte main = in.readByte();
				byte sub = in.readByte();
				byte result = in.readByte();
				int seq = in.readInt();
				in.readInt();
				byte[] body = new byte[length - HEADER];
				in.readFully(body);
				Packet p = new Packet(this, main, sub, result, seq, body);
				trace("recv", main, sub, result);
				synchronized (this) {
					Packet request = seq == 0 ? null : (Packet) pending.remove(new Integer(seq));
					if (request != null) {
						p.listener = request.listener;
						p.params = request.params;
					}
				}
				received.addElement(p);
			}
		} catch (IOException e) {
			lost(s, e);
		}
	}

	private static void trace(String what, byte main, byte sub, byte result) {
		java.io.PrintStream out = trace;
		if (out != null)
			out.println(what + " " + (main * 256 + sub) + (result != 0 ? " result " + result : ""));
	}

	private synchronized boolean isCurrent(Socket s) {
		return socket == s;
	}

	private void lost(Socket s, IOException e) {
		if (isCurrent(s)) {
			Logger.warn("connection lost", e);
			close();
		}
	}

	/** The next received packet, or null. */
	Packet poll() {
		synchronized (received) {
			if (received.isEmpty())
				return null;
			Packet p = (Packet) received.elementAt(0);
			received.removeElementAt(0);
			return p;
		}
	}

	/** Game thread: hands every packet received so far, on every connection, to its listeners. */
	public static void dispatchReceived() {
		for (int i = 0; i < connections.size(); i++) {
			PacketBuilder c = (PacketBuilder) connections.elementAt(i);
			Packet p;
			while ((p = c.poll()) != null)
				dispatch(p);
		}
	}

	/** Each listener is asked handleOtherPacket, then handlePacket, each time from the start of the body. */
	static void dispatch(Packet p) {
		if (p.listener != null && offer(p.listener, p))
			return;
		Object[] all;
		synchronized (listeners) {
			all = listeners.toArray();
		}
		for (int i = 0; i < all.length; i++) {
			PacketListener l = (PacketListener) all[i];
			if (l != p.listener && offer(l, p))
				return;
		}
		Logger.debug("packet " + p.getCommand() + " not handled");
	}

	private static boolean offer(PacketListener l, Packet p) {
		p.rewind();
		if (l.handleOtherPacket(p))
			return true;
		p.rewind();
		return l.handlePacket(p);
	}
}

package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * One network packet, received (read*) or being written (write*, then send). Its command number
 * is main*256 + (byte)sub. The frame around it is PacketBuilder's.
 */
public class Packet {

	/** A packet's body: stream reads a received one (reset goes back to the start), out writes one being built. */
	public static final class Body {

		private final byte[] data;

		private final ByteArrayOutputStream buffer;

		public final DataInputStream stream;

		public final DataOutputStream out;

		Body(byte[] data) {
			this.data = data;
			buffer = null;
			stream = new DataInputStream(new ByteArrayInputStream(data));
			out = null;
		}

		Body() {
			data = null;
			buffer = new ByteArrayOutputStream();
			stream = null;
			out = new DataOutputStream(buffer);
		}

		/** Length of the body in bytes. */
		public int size() {
			return data != null ? data.length : buffer.size();
		}

		byte[] toByteArray() {
			return data != null ? data : buffer.toByteArray();
		}
	}

	/** The main (module) number. */
	public final byte module;

	/** The sub number (negative in server pushes). */
	public final byte sub;

	/** Status of a reply: 0 ok, else an error status (-5, -100, -101, ...). */
	public byte resultCode;

	public final Body reader;

	/** Told first about the reply to this request (and the reply carries it too). */
	public PacketListener listener;

	/** Sent before the packets waiting in the queue. */
	public boolean urgent;

	boolean reliable = true;

	/** The request number in the frame; a reply carries its request's. */
	int seq;

	/** Context of a request, handed to its reply (putParam / getParam). */
	Hashtable params;

	private final PacketBuilder connection;

	/** A packet to send over connection. */
	Packet(PacketBuilder connection, byte module, byte sub) {
		this.connection = connection;
		this.module = module;
		this.sub = sub;
		reader = new Body();
	}

	/** A received packet. */
	Packet(PacketBuilder connection, byte module, byte sub, byte resultCode, int seq, byte[] body) {
		this.connection = connection;
		this.module = module;
		this.sub = sub;
		this.resultCode = resultCode;
		this.seq = seq;
		reader = new Body(body);
	}

	public int getCommand() {
		return module * 256 + sub;
	}

	private IllegalStateException failed(IOException e) {
		return new IllegalStateException("packet " + getCommand() + ": " + e.getMessage(), e);
	}

	public byte readByte() {
		try {
			return reader.stream.readByte();
		} catch (IOException e) {
			throw failed(e);
		}
	}

	public short readShort() {
		try {
			return reader.stream.readShort();
		} catch (IOException e) {
			throw failed(e);
		}
	}

	public int readInt() {
		try {
			return reader.stream.readInt();
		} catch (IOException e) {
			throw failed(e);
		}
	}

	public long readLong() {
		try {
			return reader.stream.readLong();
		} catch (IOException e) {
			throw failed(e);
		}
	}

	/** A string: unsigned 16-bit length, then modified UTF-8 (DataInput.readUTF). */
	public String readString() {
		try {
			return reader.stream.readUTF();
		} catch (IOException e) {
			throw failed(e);
		}
	}

	/** A map coordinate (tile column or row): 16-bit signed. */
	public int readCoordinate() {
		return readShort();
	}

	public void readFully(byte[] buffer) {
		try {
			reader.stream.readFully(buffer);
		} catch (IOException e) {
			throw failed(e);
		}
	}

	public Packet writeByte(int v) {
		try {
			reader.out.writeByte(v);
		} catch (IOException e) {
			throw failed(e);
		}
		return this;
	}

	public Packet writeBoolean(boolean v) {
		try {
			reader.out.writeBoolean(v);
		} catch (IOException e) {
			throw failed(e);
		}
		return this;
	}

	public Packet writeShort(int v) {
		try {
			reader.out.writeShort(v);
		} catch (IOException e) {
			throw failed(e);
		}
		return this;
	}

	public Packet writeInt(int v) {
		try {
			reader.out.writeInt(v);
		} catch (IOException e) {
			throw failed(e);
		}
		return this;
	}

	public Packet writeLong(long v) {
		try {
			reader.out.writeLong(v);
		} catch (IOException e) {
			throw failed(e);
		}
		return this;
	}

	/** Written as readString reads it; null is written as "". */
	public Packet writeString(String v) {
		try {
			reader.out.writeUTF(v == null ? "" : v);
		} catch (IOException e) {
			throw failed(e);
		}
		return this;
	}

	public Packet writeBytes(byte[] v) {
		try {
			reader.out.write(v);
		} catch (IOException e) {
			throw failed(e);
		}
		return this;
	}

	/** Writes the id of the object the request is about (an int, first in the body). */
	public Packet forId(int id) {
		return writeInt(id);
	}

	public Packet setListener(PacketListener listener) {
		this.listener = listener;
		return this;
	}

	/** Keeps a value with the request; its reply returns it from getParam. */
	public Packet putParam(String key, Object value) {
		if (params == null)
			params = new Hashtable();
		params.put(key, value);
		return this;
	}

	/** A value put on the request this packet replies to, or null. */
	public Object getParam(Object key) {
		return params == null ? null : params.get(key);
	}

	/** An unreliable packet is dropped when its connection is not open; a reliable one waits. */
	public Packet setReliable(boolean reliable) {
		this.reliable = reliable;
		return this;
	}

	public void send() {
		connection.send(this);
	}

	/** Reading starts again at the beginning of the body (before each listener sees it). */
	void rewind() {
		try {
			reader.stream.reset();
		} catch (IOException e) {
			throw failed(e);
		}
	}
}
